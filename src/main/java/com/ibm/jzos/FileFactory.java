package com.ibm.jzos;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Factory methods for input and output streams, readers and writers,
 * opened on either
 * Java <code>FileInputStream</code>
 * /<code>FileOutputStream</code>,
 * or z/OS dataset <code>ZFile</code> streams.
 * <p>The appropriate mechanism is chosen based on whether the passed
 * file name is specified in "//" dataset format.</p>
 *
 * <dl class="seealso">
 * <dt>See also:</dt>
 * <dd><code>com.ibm.jzos.ZFile</code></dd>
 * </dl>
 */
public class FileFactory {

    private FileFactory() {}

    /**
     * Return a InputStream for the specified file.
     * @param filename
     * @return InputStream
     * @throws IOException
     */
    public static InputStream newInputStream(String filename) throws IOException {
        if ( filename == null ) throw
            new IllegalArgumentException(Messages.getString("FileFactory.FilenameNullError")); //$NON-NLS-1$
        if ( filename.startsWith("//") ) {
            return makeZFileInputStream(filename);
        } else {
            return makeJavaIoInputStream(filename);
        }
    }

    /**
     * Return a buffered InputStream for the specified file.
     * @param filename
     * @param bufSize
     * @return BufferedInputStream
     * @throws IOException
     */
    public static BufferedInputStream newBufferedInputStream(String filename, int bufSize) throws IOException {
        return new BufferedInputStream(newInputStream(filename), bufSize);
    }

    /**
     * Return a buffered InputStream for the specified file.
     * @param filename
     * @return BufferedInputStream
     * @throws IOException
     */
    public static BufferedInputStream newBufferedInputStream(String filename) throws IOException {
        return new BufferedInputStream(newInputStream(filename));
    }

    /**
     * Return a OutputStream for the specified file.
     * @param filename
     * @return OutputStream
     * @throws IOException
     */
    public static OutputStream newOutputStream(String filename) throws IOException {
        if ( filename == null ) throw
            new IllegalArgumentException(Messages.getString("FileFactory.FilenameNullError")); //$NON-NLS-1$
        if ( filename.startsWith("//") ) {
            return makeZFileOutputStream(filename);
        } else {
            return makeJavaIoOutputStream(filename);
        }
    }

    /**
     * Return a buffered OutputStream for the specified file.
     * @param filename
     * @param bufSize
     * @return BufferedOutputStream
     * @throws IOException
     */
    public static BufferedOutputStream newBufferedOutputStream(String filename, int bufSize) throws IOException {
        return new BufferedOutputStream(newOutputStream(filename), bufSize);
    }

    /**
     * Return a buffered OutputStream for the specified file.
     * @param filename
     * @return BufferedOutputStream
     * @throws IOException
     */
    public static BufferedOutputStream newBufferedOutputStream(String filename) throws IOException {
        return new BufferedOutputStream(newOutputStream(filename));
    }

    /**
     * Return a BufferedReader for the specified file.
     * @param filename
     * @param encoding charset name, or null for the default
     * @param bufSize buffer size in characters
     * @return BufferedReader
     * @throws IOException
     */
    public static BufferedReader newBufferedReader(String filename, String encoding, int bufSize) throws IOException {
        if ( filename == null ) throw
            new IllegalArgumentException(Messages.getString("FileFactory.FilenameNullError")); //$NON-NLS-1$

        if ( filename.startsWith("//") ) {
            return makeZFileReader(filename, encoding, bufSize);
        } else {
            return makeJavaIoReader(filename, encoding, bufSize);
        }
    }

    /**
     * Return a BufferedReader for the specified file.
     * @param filename path or DSN
     * @param encoding charset name, or null for the default
     * @return BufferedReader
     * @throws IOException
     */
    public static BufferedReader newBufferedReader(String filename, String encoding) throws IOException {
        return newBufferedReader(filename, encoding, -1);
    }

    /**
     * Return a BufferedReader for the specified file.
     * @param filename path or DSN
     * @return BufferedReader
     * @throws IOException
     */
    public static BufferedReader newBufferedReader(String filename) throws IOException {
        return newBufferedReader(filename, null, -1);
    }

    /**
     * Return a BufferedWriter for the specified file.
     * @param filename path or DSN
     * @param encoding charset name, or null for the default
     * @param bufSize buffer size in characters
     * @return BufferedWriter
     * @throws IOException
     */
    public static BufferedWriter newBufferedWriter(String filename, String encoding, int bufSize) throws IOException {
        if ( filename == null ) throw
            new IllegalArgumentException(Messages.getString("FileFactory.FilenameNullError")); //$NON-NLS-1$

        if ( filename.startsWith("//") ) {
            return makeZFileWriter(filename, encoding, bufSize);
        } else {
            return makeJavaIoWriter(filename, encoding, bufSize);
        }
    }

    /**
     * Return a BufferedWriter for the specified file.
     * @param filename path or DSN
     * @param encoding charset name, or null for the default
     * @return BufferedWriter
     * @throws IOException
     */
    public static BufferedWriter newBufferedWriter(String filename, String encoding) throws IOException {
        if ( filename == null ) throw
            new IllegalArgumentException(Messages.getString("FileFactory.FilenameNullError")); //$NON-NLS-1$

        if ( filename.startsWith("//") ) {
            return makeZFileWriter(filename, encoding, -1);
        } else {
            return makeJavaIoWriter(filename, encoding, -1);
        }
    }

    /**
     * Return a BufferedWriter for the specified file.
     * @param filename path or DSN
     * @return BufferedWriter
     * @throws IOException
     */
    public static BufferedWriter newBufferedWriter(String filename) throws IOException {
        if ( filename == null ) throw
            new IllegalArgumentException(Messages.getString("FileFactory.FilenameNullError")); //$NON-NLS-1$

        if ( filename.startsWith("//") ) {
            return makeZFileWriter(filename, null, -1);
        } else {
            return makeJavaIoWriter(filename, null, -1);
        }
    }

    /**
     * Get the default character encoding for the platform (ZFile or java.io)
     * for a given filename.
     * @return the encoding name
     */
    public static String getDefaultEncoding(String filename) {
        if ( filename.startsWith("//") ) {
            return getDefaultZFileEncoding();
        } else {
            return getDefaultJavaIoEncoding();
        }
    }

    /**
     * Get the default character encoding for the platform for
     * ZFiles - the z/OS default character set.
     * @return the encoding name
     */
    public static String getDefaultZFileEncoding() {
        return ZUtil.getDefaultPlatformEncoding();
    }

    /**
     * Get the default character encoding for the java.io system
     * @return the encoding name
     */
    public static String getDefaultJavaIoEncoding() {
        return System.getProperty("file.encoding", "ISO-8859-1"); // $NON-NLS-1$ $NON-NLS-2$
    }

    private static BufferedReader makeJavaIoReader(String filename, String encoding, int bufSize) throws IOException {
        FileInputStream fis = new FileInputStream(filename);
        if ( encoding == null ) {
            if ( bufSize <= 0 ) {
                return new BufferedReader(new InputStreamReader(fis));
            } else {
                return new BufferedReader(new InputStreamReader(fis), bufSize);
            }
        } else {
            if ( bufSize <= 0 ) {
                return new BufferedReader(new InputStreamReader(fis, encoding));
            } else {
                return new BufferedReader(new InputStreamReader(fis, encoding), bufSize);
            }
        }
    }

    private static BufferedWriter makeJavaIoWriter(String filename, String encoding, int bufSize) throws IOException {
        FileOutputStream fos = new FileOutputStream(filename);
        if ( encoding == null ) {
            if ( bufSize <= 0 ) {
                return new BufferedWriter(new OutputStreamWriter(fos));
            } else {
                return new BufferedWriter(new OutputStreamWriter(fos), bufSize);
            }
        } else {
            if ( bufSize <= 0 ) {
                return new BufferedWriter(new OutputStreamWriter(fos, encoding));
            } else {
                return new BufferedWriter(new OutputStreamWriter(fos, encoding), bufSize);
            }
        }
    }

    private static BufferedReader makeZFileReader(String filename, String encoding, int bufSize) throws IOException {
        InputStream is = new ZFile(filename, "rt").getInputStream();
        if ( encoding == null ) {
            encoding = getDefaultZFileEncoding();
        }
        if ( bufSize <= 0 ) {
            return new BufferedReader(new InputStreamReader(is, encoding));
        } else {
            return new BufferedReader(new InputStreamReader(is, encoding), bufSize);
        }
    }

    private static BufferedWriter makeZFileWriter(String filename, String encoding, int bufSize) throws IOException {
        OutputStream os = new ZFile(filename, "wt").getOutputStream();
        if ( encoding == null ) {
            encoding = getDefaultZFileEncoding();
        }
        if ( bufSize <= 0 ) {
            return new BufferedWriter(new OutputStreamWriter(os, encoding));
        } else {
            return new BufferedWriter(new OutputStreamWriter(os, encoding), bufSize);
        }
    }

    private static InputStream makeZFileInputStream(String filename) throws IOException {
        return new ZFile(filename, "rt").getInputStream();
    }

    private static OutputStream makeZFileOutputStream(String filename) throws IOException {
        return new ZFile(filename, "wt").getOutputStream();
    }

    private static InputStream makeJavaIoInputStream(String filename) throws IOException {
        return new FileInputStream(filename);
    }

    private static OutputStream makeJavaIoOutputStream(String filename) throws IOException {
        return new FileOutputStream(filename);
    }

}
