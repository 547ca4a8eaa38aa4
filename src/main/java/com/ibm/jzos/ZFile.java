package com.ibm.jzos;

import com.ibm.os390.security.PlatformThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ZFile serves as a bridge from Java code to the z/OS C Runtime Library
 * I/O routines.  It wraps the appropriate C Runtime functions
 * so that they may be called from Java.
 * <p>
 * In general the semantics of each method are identical to those
 * available from the native C runtime.
 * <p> 
 * Example:
 * <pre><code>
 * ZFile f = null;
 * byte[] b = new byte[80];
 * try {
 *     f = new ZFile("//DD:TEST1","rb,noseek,type=record");
 *     while (f.read(b) >= 0) ; // do something
 *     f.close(); f = null;
 *     f = new ZFile("//TEST2","wb,noseek,type=record,recsize(80)");
 *     f.write(b);
 * } finally {
 *     if (f != null) f.close();
 * }
 * </code></pre>
 */
public class ZFile implements ZFileConstants {

    private String name;
    private String options;
    /**
     * Native file-info handle returned by fopen; 0 means not open or already closed, and
     * getHFileInfo refuses to pass 0 on to native code.
     */
    private long   hFileInfo;
    
    /**
     * Largest unsigned 32-bit value (4294967295); long keys for locate must fall in
     * 0..MAX_UNSIGNED_INT.
     */
    private static final long MAX_UNSIGNED_INT = 0xFFFFFFFFL;
    
    static private final boolean IS_64_BIT = 
        "64".equals(System.getProperty("com.ibm.vm.bitmode"));
    
    /**
     * Width of the key array built by locate(long,int): 8 bytes when com.ibm.vm.bitmode is "64",
     * otherwise 4.
     */
    static private final int LOCATE_LONG_LEN = IS_64_BIT ? 8 : 4;

    static {
        // Forces ZUtil's static initialization before any native method of this class can run.
        ZUtil.touch();  // ensure the native support is initialized
    }

    /**
     * <p>Allocates a temporary DD name which can be used in a BPXWDYN
     * allocation statement and then used as a native C fopen(dd:ddname) file
     * specification.
     * <p>Example:
     * <pre><code>
     * ZFile.bpxwdyn("alloc fi("+tmpName+") sp(1) dummy reu");
     * ZFile f = new ZFile("dd:"+tmpName, "rb");
     * ...
     * f.close();
     *  . . .
     * // now free it
     * ZFile.bpxwdyn("free fi("+tmpName+") resetpgm");
     * </code></pre>
     * @return The allocated ddname
     * @throws RcException Thrown if there is an error during allocation
     * or if no names are available.
     */    
    public static native String allocDummyDDName()
        throws RcException;

    /**
     * <p> A convenience method for making a call to the 
     * BPXWDYN dynamic allocation service from Java code.
     * @param cmd a String having the bpxwdyn command
     * @throws RcException Thrown if the service returns a non-zero
     * return code.
     */

    public static native void bpxwdyn(String cmd)
        throws RcException;   

    /**
     * Indicates whether the DDNAME exists in the current environment.
     * @param ddName DDNAME, optionally prefixed with DD:, *DD:, //DD: or //*DD:
     * @return true if the DD NAME exists in the current environment
     * @throws ZFileException If an error occurs checking the DDNAME
     * @throws IllegalArgumentException If a DDNAME(MEMBER) form is supplied
     */
    public static boolean ddExists(String ddName) throws ZFileException {

        // Upper-casing lets "dd:", "//dd:" etc. match isDDFilename, which compares
        // case-sensitively.
        ddName = ddName.toUpperCase().trim();

          //strip off the leading "dd:" or "//dd:" if supplied.
        if (isDDFilename(ddName)) {
            ddName = ddName.substring( ddName.indexOf(':')+1 );
        }

        // the DDNAME(member) form is not supported
        if (ddName.indexOf('(') > 0) {
            throw new IllegalArgumentException("DDNAME(MEMBER) exists not supported");
        }

        return basicDDExists(ddName);
    }

    /**
     * Indicates whether the dataset or PDS member exists
     * @param dataset The dataset name; unless quoted, the default HLQ is prepended
     * @return boolean true if the dataset or PDS member exists
     * @throws ZFileException If there is an error checking the dataset
     */
    public static boolean dsExists(String dataset) throws ZFileException {
        // The name is fully qualified first, so an unquoted name is looked up under the default
        // HLQ.
        return JrioInterface.datasetOrMemberExists( getFullyQualifiedDSN(dataset) );
    }

    /**
     * Indicates whether the filename exists.
     * @param filename A DD filename (DD:, *DD:, //DD: or //*DD:) or a
     * dataset name starting with "//".  If the dataset name is not quoted
     * with the single quote ', a HLQ is added based on the current TSO
     * Prefix (or the userid if no prefix).
     * @return true if the DD NAME exists in the current environment or if the
     * dataset exists
     * @throws ZFileException If the filename is invalid or an error occurs
     * checking it
     */
    public static boolean exists(String filename) throws ZFileException {
        // perform a case insensitive test for dd filename
        String upperName = filename.toUpperCase().trim();
        // The DD test uses the upper-cased copy, but the dataset tests below use the name as
        // passed; getFullyQualifiedDSN upper-cases it again.
        if (isDDFilename(upperName)) {
            return ddExists(upperName);
        } else if (filename.startsWith("//") && !filename.startsWith("///") ) {
            // Exactly two leading slashes mean a dataset; three or more fall through to the
            // invalid-name error.
            return dsExists(filename);
        } else {
            throw new ZFileException(filename,
                    Messages.getString("ZFile.InvalidFilename"),0);
        }
    }

    /**
     * Returns a fully qualified dataset name.
     * A leading // is removed.  If the name is quoted, the quotes are
     * removed and the name is returned as is.
     * Otherwise it will prepend the TSO prefix or USERID to make
     * a fully qualified name.
     * @param dsn The dataset name (not a DDNAME)
     * @return The fully qualified dataset name, upper case and unquoted
     * @throws NullPointerException if dsn is null
     */
    public static String getFullyQualifiedDSN(String dsn) {
        // Explicit check so a null name fails with a message instead of a bare dereference on
        // toUpperCase.
        if (dsn == null)
            throw new NullPointerException(
                    Messages.getString("ZFile.NullDatasetName"));
        // Upper-case and trim before anything else, so the quote test below sees the first
        // non-blank character.
        dsn = dsn.toUpperCase().trim();
        if (dsn.startsWith("//")) {
            // The "//" prefix is dropped; callers needing it add it back, as
            // getSlashSlashQuotedDSN and checkSecurityManager do.
            dsn = dsn.substring(2);
        }
        // Unquoted names get the HLQ prepended: with HLQ "ABC", "//my.data" becomes "ABC.MY.DATA".
        // A name that is empty after stripping "//" makes charAt(0) throw
        // StringIndexOutOfBoundsException.
        if ( dsn.charAt(0) != '\'' ) {
            String hlq = getDefaultHLQ();
            // With no HLQ available the unquoted name is returned unqualified.
            if (hlq != null && hlq.length()>0) { 
                dsn = hlq + "." + dsn;
            }
        }
        else {
            int i=dsn.length();
            // The closing quote is optional: "'A.B'" and "'A.B" both yield "A.B".
            if (dsn.charAt(i-1)=='\'') --i;
            dsn = dsn.substring(1,i);
        }
        return dsn;
    }


    /**
     * Returns a fully qualified and quoted // dataset name,
     * as built by {@link #getFullyQualifiedDSN(String)}.
     * @param dsn The dataset name (not a DDNAME)
     * @return The fully qualified and quoted dataset name in the //'...' form
     * @throws NullPointerException if dsn is null
     */
    public static String getSlashSlashQuotedDSN(String dsn) {
        // Always returns the quoted form, e.g. "//x.y" with HLQ "ABC" becomes "//'ABC.X.Y'".
        return "//'" + getFullyQualifiedDSN(dsn) + '\'';
    }


    /**
     * Get the default High Level Qualifier for this user. If the TSO profile has a current 
     * prefix defined then this will be returned, otherwise the user id will be returned so 
     * we simulate the standard TSO behavior.
     * 
     * @return The current TSO prefix or defaults to the USERID
     */
    public static String getDefaultHLQ() {
        // Empty and null prefixes are treated alike, so both fall back to the user name.
        String hlq = ZUtil.getCurrentTsoPrefix();
        if (hlq == null || hlq.length()==0) {
            hlq = PlatformThread.getUserName();
        }
        return hlq;
    }

    /**
     * Instantiates a new ZFile Object by opening a file based on
     * the filename and options supplied.
     * @param filename The name of the file to be opened: a DD filename or
     * a dataset name starting with "//"
     * @param options An options string based on the options supported by
     * the native fopen C runtime function i.e. "rb,noseek,type=record"
     * @throws ZFileException If the filename is invalid or an I/O error has occurred
     * @throws SecurityException If there is a security manager and it denies
     * the requested operation
     * @throws NullPointerException if filename is null
     */
    public ZFile(String filename, String options) throws ZFileException {
        // Name and options are stored before the open, but if either the security check or fopen
        // throws, the constructor fails and no ZFile exists.
        this.name = filename;
        this.options = options;
        // The name is validated, and checked against any installed security manager, before the
        // native open, so a denied or malformed name never reaches fopen.
        checkSecurityManager(filename,options);
        this.hFileInfo = fopen(filename,options);
    }

    /** 
     * Gets the block size of the current file
     * @return the block size of the current file
     * @throws ZFileException for any errors
     */
    public int getBlksize() throws ZFileException {
        return getBlksize(getHFileInfo());
    }

    /** 
     * Gets the cumulative byte count of read and write operations.
     * @return the cumulative byte count of reads and writes
     * @throws ZFileException for any errors
     */
    public long getByteCount() throws ZFileException {
        return getByteCount(getHFileInfo());
    }

    /**
     * Gets the dataset organization of the current file.
     * @return The dataset organization flags
     * @throws ZFileException for any errors
     */
    public int getDsorg() throws  ZFileException {
        return getDsorg(getHFileInfo());
    }

    /**
     * The current position in the file.
     * @return The current position in the file
     * @throws ZFileException Any errors doing the fgetpos
     */
    public byte[] getPos() throws ZFileException {
        // The returned bytes are an opaque native position, meant only to be handed back to setPos
        // on this file.
        return fgetpos(getHFileInfo());
    }

    /**
     * The actual name of the file that was opened.
     * @return The actual name for the file opened
     * @throws ZFileException If an error occurs performing this function
     */
    public String getActualFilename() throws ZFileException {
        return getActualFilename(getHFileInfo());
    }

    /**
     * The name of the file passed to the constructor.
     * @return The name of the file
     */
    public String getFilename() {
        return this.name;
    }

    /**
     * The current options string, as passed to the constructor or reopen.
     * @return The options of the file
     */
    public String getOptions() {
        return this.options;
    }

    /**
     * Gets the access mode of the current file.
     * @return the access mode of the current file
     * @throws ZFileException for any errors
     * @see ZFileConstants
     */
    public int getOpenMode() throws ZFileException {
        return getOpenMode(getHFileInfo());
    }

    /**
     * Gets the mode flag bitmap of the current file.
     * @return the mode flags of the current file
     * @throws ZFileException for any errors
     * @see ZFileConstants
     */
    public int getModeFlags() throws ZFileException {
        return getModeFlags(getHFileInfo());
    }

    /**
     * Gets the device type of the current file.
     * @return the device of the current file
     * @throws ZFileException for any errors
     */
    public int getDevice() throws ZFileException {
        return getDevice(getHFileInfo());
    }

    /**
     * Gets an InputStream object to read from the current ZFile
     * <br>Closing the InputStream results in closing the ZFile
     * @return InputStream on the current file
     * @see java.io.InputStream
     */
    public InputStream getInputStream() {
        // The stream does no buffering of its own; every call goes straight to the ZFile methods,
        // and closing it closes this ZFile.
        return new InputStream() {
            public void close() throws IOException {
                ZFile.this.close();
            }
            public int read() throws IOException {
                byte[] buffer = new byte[1];
                // A one-byte buffer is allocated per call, so single-byte reads cost one native
                // fread each.
                int size = ZFile.this.read(buffer);
                // Negative results from read pass through unchanged, marking end of file.
                if (size<0) return size;
                // Masking maps the byte to 0..255, so a data byte 0xFF is not returned as -1 and
                // mistaken for end of file.
                return buffer[0] & 0xFF;
            }
            public int read(byte[] buffer, int offset, int length)
                    throws IOException {
                return ZFile.this.read(buffer,offset,length);
            }
            public int read(byte[] buffer) throws IOException {
                return ZFile.this.read(buffer);
            }
        };
    }

    /** 
     * Gets the record length of the current file
     * @return the record length of the current file
     * @throws ZFileException for any errors
     */
    public int getLrecl() throws ZFileException {
        return getLrecl(getHFileInfo());
    }

    /**
     * Gets an OutputStream object to write to the current ZFile
     * <br>Closing the OutputStream results in closing the ZFile
     * @return OutputStream on the current file
     * @see java.io.OutputStream
     */
    public OutputStream getOutputStream() {
        return new OutputStream( ) {
            public void close() throws IOException {
                ZFile.this.close();
            }
            public void flush() throws IOException {
                ZFile.this.flush();
            }
            public void write(int value) throws IOException {
                byte[] buffer = new byte[1];
                // Only the low 8 bits of value are written, as OutputStream.write(int) requires.
                buffer[0] = (byte)value;
                ZFile.this.write(buffer);
            }
            public void write(byte[] buffer, int offset, int length)
                    throws IOException {
                ZFile.this.write(buffer,offset,length);
            }
            public void write(byte[] buffer) throws IOException {
                ZFile.this.write(buffer);
            }
        };
    }

    /**
     * Gets the record format for the current file
     * @return the record format for the current file
     * i.e. FB, VB etc., or an empty string if no format bit is set
     * @throws ZFileException for any errors
     */
    public String getRecfm() throws ZFileException {
        // Exactly one base letter is chosen, with F taking precedence over V and V over U;
        // modifiers follow in the fixed order B, S, M, A. For example F|B gives "FB" and V|B|A
        // gives "VBA".
        int i = this.getRecfmBits();
        StringBuffer sb = new StringBuffer(4);
        if (( i & RECFM_F ) != 0)
            sb.append ("F");
        else if (( i & RECFM_V ) != 0)
            sb.append ("V");
        else if (( i & RECFM_U ) != 0)
            sb.append ("U");
        else return "";
        // Reached only when a base bit is set; modifier bits alone produce "" from the branch
        // above.
        if (( i & RECFM_B ) != 0)
            sb.append ("B");
        if (( i & RECFM_S ) != 0)
            sb.append ("S");
        if (( i & RECFM_M ) != 0)
            sb.append ("M");
        if (( i & RECFM_A ) != 0)
            sb.append ("A");
        return sb.toString();
    }

    /**
     * Gets the record format for the current file as an integer bitmap.
     * @return the record format for the current file
     * @throws ZFileException for any errors
     * @see ZFileConstants
     */
    public int getRecfmBits() throws ZFileException {
        return getRecfm(getHFileInfo());
    }

    /**
     * Gets the record count of the current file
     * @return the record count of the current file
     * @throws ZFileException for any errors
     */
    public long getRecordCount() throws ZFileException {
        return getRecordCount(getHFileInfo());
    }

    /**
     * Gets the VSAM Key Length of the current file
     * @return the VSAM Key Length of the current file
     * @throws ZFileException for any errors
     */
    public int getVsamKeyLength() throws ZFileException {
        return getVsamKeyLength(getHFileInfo());
    }

    /**
     * Gets the VSAM type of the current file.
     * @return the VSAM type (KSDS etc) of the current file
     * @throws ZFileException If an error occurs getting the file VSAM info
     * @see ZFileConstants
     */
    public int getVsamType() throws ZFileException {
        return getVsamType(getHFileInfo());
    }

    /**
     * Returns the VSAM Relative Byte Address (RBA) of the current
     * file position.
     * @return The VSAM RBA address
     * @throws ZFileException If an error occurs getting the RBA
     */
    public long getVsamRBA() throws ZFileException {
        return getVsamRBA(getHFileInfo());
    }

    /**
     * Closes this ZFile and releases any system resources associated with
     * it.  Does nothing if already closed.
     * @throws ZFileException If an I/O has occurred
     */
    public synchronized void close() throws ZFileException {
        // A second close, or a close after a failed close, is a no-op because the handle is
        // already 0.
        if (hFileInfo != 0) {
            try {
                // Synchronized so two threads closing at once cannot both call fclose on the same
                // handle.
                fclose(getHFileInfo());
            } finally {
                // Cleared in finally so a handle whose fclose threw is never passed to fclose
                // again; later calls then get IllegalStateException.
                hFileInfo = 0;
            }
        }
    }

    /**
     * Flushes any changes made to the file.
     * @throws ZFileException If the file is not opened or an I/O error occurs
     */
    public void flush() throws ZFileException {
        fflush(getHFileInfo());
    }

    /**
     * Moves the read/write file's position to the record whose key is 
     * given by the unsigned int key value.
     * @param longKey The key, which must be in the unsigned int range
     * @param opt The locate option passed to the native flocate function
     * @return true if record found with matching key, false otherwise
     * @throws ZFileException If an error occurs performing the search
     * @throws IllegalArgumentException If longKey is not an unsigned int value
     * @see #locate(byte[], int, int, int)
     */
    public boolean locate(long longKey, int opt)
            throws ZFileException {
        // Rejects keys outside the unsigned 32-bit range, e.g. -1 or 4294967296, before any bytes
        // are built.
        if (longKey < 0 || longKey > MAX_UNSIGNED_INT)
            throw new IllegalArgumentException(
                    Messages.getString("ZFile.InvalidUnsignedInt")); // $NON-NLS-1$
        // The key array is sized to LOCATE_LONG_LEN, 4 or 8 bytes depending on the JVM bit mode.
        byte[] key = new byte[LOCATE_LONG_LEN];
        ByteUtil.putLong(longKey, key, 0, LOCATE_LONG_LEN);
        // The whole array is used as the key, offset 0 and length LOCATE_LONG_LEN.
        return locate(key,0,key.length,opt);
    }

    /**
     * Moves the read/write file's position to the record whose key is specified
     * by the keyStr parameter.  The whole array is used as the key.
     * @param keyStr The search key
     * @param opt The locate option passed to the native flocate function
     * @return true if a record was found with the specified key, false otherwise
     * @throws ZFileException If an error occurs performing the search
     */
    public boolean locate(byte[] keyStr, int opt)
            throws ZFileException {
        // keyStr must be non-null, since its length is read here before the native call.
        return flocate(getHFileInfo(),keyStr,0,keyStr.length,opt);
    }

    /**
     * Moves the read/write file's position to the record whose key is specified
     * by the keyStr parameter.
     * @param keyStr The search key
     * @param offset The byte offset to the start of the key string
     * @param length The length of the search key
     * @param opt The locate option passed to the native flocate function
     * @return true if a record was found with the specified key, false otherwise
     * @throws ZFileException If an error occurs performing the search
     */
    public boolean locate(byte[] keyStr, int offset, int length, int opt)
            throws ZFileException {
        return flocate(getHFileInfo(),keyStr,offset,length, opt);
    }

    /**
     * Reads from the file into the whole buffer.
     * @param buffer The byte array to receive the data
     * @return The number of bytes read, or a negative value at end of file
     * @throws ZFileException for read errors
     */
    public int read(byte[] buffer) throws ZFileException {
        return fread(getHFileInfo(),buffer,0,buffer.length);
    }

    /**
     * Reads from the file into part of the buffer.
     * @param buffer The byte array to receive the data
     * @param offset The start offset in buffer to return the data
     * @param length The maximum number of bytes to read
     * @return The number of bytes read, or a negative value at end of file
     * @throws ZFileException for read errors
     */
    public int read(byte[] buffer, int offset, int length)
            throws ZFileException {
        return fread(getHFileInfo(),buffer,offset,length);
    }

    /**
     * Reopens this ZFile with the new options.
     * @param options The new open options
     * @throws ZFileException If an error occurs performing the reopen
     */
    public void reopen(String options) throws ZFileException {
        // options is updated only after freopen returns normally, so a failed reopen leaves
        // getOptions reporting the previous string.
        freopen(getHFileInfo(),options);
        this.options = options;
    }

    /**
     * Deletes the file specified by the name parameter.
     * @param name The name of the file.
     * @throws ZFileException If the name is invalid or the remove fails
     */
    public static void remove(String name) throws ZFileException {
        // Deletion is authorized with the "d" permission; the same name validation as for open
        // applies.
        checkSecurityManager(name,"d");
        fremove(name);
    }

    /**
     * Renames the file specified by the oldname parameter.
     * @param oldname The old name of the file.
     * @param newname The new name of the file.
     * @throws ZFileException If a name is invalid or the rename fails
     */
    public static void rename(String oldname, String newname) 
    throws ZFileException {
        // Renaming needs delete permission on the old name and write permission on the new one;
        // both are checked before frename runs.
        checkSecurityManager(oldname,"d");
        checkSecurityManager(newname,"w");
        frename(oldname,newname);
    }

    /**
     * Sets the read/write file's position to the beginning of the file
     * @throws ZFileException For noseek or other errors
     */
    public void rewind() throws ZFileException {
        rewind(getHFileInfo());
    }

    /**
     * Seeks to a specified offset relative to the origin
     * @param offset The number of bytes to seek
     * @param origin The origin (one of SEEK_SET, SEEK_CUR, or SEEK_END)
     * @throws ZFileException If the seek operation cannot
     * be performed or if some other error occurs
     */
    public void seek(long offset, int origin) throws ZFileException {
        fseeko(getHFileInfo(),offset,origin);
    }

    /**
     * Restores a file position previously returned by getPos
     * @param pos a file position as returned by getPos
     * @throws ZFileException For noseek or other errors 
     * @see #getPos()
     */
    public void setPos(byte[] pos) throws ZFileException {
        fsetpos(getHFileInfo(),pos);
    }

    /**
     * Gets the file position
     * @return The result of the call to ftello
     * @throws ZFileException If an I/O error occurs
     */
    public long tell() throws ZFileException {
        return ftello(getHFileInfo());
    }

    /**
     * Rewrites or modifies an existing record.
     * The number of bytes to update is determined by the byte[] array length.
     * @param buffer The byte[] buffer to write
     * @return The number of bytes updated successfully.
     * @throws ZFileException for any fupdate errors
     */
    public int update(byte[] buffer) throws ZFileException {
        return fupdate(getHFileInfo(),buffer,0,buffer.length);
    }

    /**
     * Rewrites or modifies an existing record.
     * The number of bytes to update is given by length.
     * @param buffer The byte[] buffer to write
     * @param offset The offset into the byte array to write
     * @param length The number of bytes to write
     * @return The number of bytes updated successfully.
     * @throws ZFileException for any fupdate errors
     */
    public int update(byte[] buffer, int offset, int length)
            throws ZFileException {
        return fupdate(getHFileInfo(),buffer,offset,length);
    }

    /**
     * Deletes the current record from a VSAM dataset.
     * @throws ZFileException If the delete operation fails
     */
    public void delrec() throws ZFileException {
        fdelrec(getHFileInfo());
    }

    /**
     * Writes the supplied byte array to the file or dataset.
     * @param buffer The byte[] buffer to write
     * @throws ZFileException for any fwrite errors
     */
    public void write(byte[] buffer) 
    throws ZFileException {
        fwrite(getHFileInfo(),buffer,0,buffer.length);
    }

    /**
     * Writes part of the supplied byte array to the file or dataset.
     * @param buffer The byte[] buffer to write
     * @param offset The offset into the byte array to write
     * @param length The number of bytes to write
     * @throws ZFileException for any fwrite errors
     */
    public void write(byte[] buffer, int offset, int length) 
    throws ZFileException {
        fwrite(getHFileInfo(),buffer,offset,length);
    }
    
    /**
     * Every instance operation goes through here, so use after close fails with
     * IllegalStateException instead of handing a zero handle to native code.
     */
    private long getHFileInfo() throws IllegalStateException {
        if (hFileInfo==0) 
            throw new IllegalStateException(
                    Messages.getString("ZFile.NoNativeFileInfo"));
        return hFileInfo;
    }

    /**
     * Validates the filename and, if a security manager is installed,
     * checks the permission requested for it.
     * <p>"r..." uses checkRead
     * <p>"d..." uses checkDelete
     * <p>anything else uses checkWrite
     * @param fileName
     * @param permission
     */
    private static void checkSecurityManager(String fileName, 
            String permission) throws ZFileException {
        // Upper-cased so the DD prefixes match isDDFilename and the resource name built below is
        // upper case.
        String ref = fileName.toUpperCase();
        // All DD forms are normalized to one resource name, e.g. "*dd:sysin" becomes "//DD:SYSIN".
        if (isDDFilename(ref)) {
            // normalize to the "//DD:name" resource name
            ref = "//DD:" + ref.substring( ref.indexOf(':')+1 );
        }
        else if (ref.startsWith("//") && !fileName.startsWith("///") ) {
            // Datasets are checked under their fully qualified name with "//" restored, e.g.
            // "//x.y" with HLQ "ABC" becomes "//ABC.X.Y".
            ref = "//" + getFullyQualifiedDSN(ref);
        } else {
            // Validation runs even when no security manager is installed, so an invalid name is
            // always rejected here.
            throw new ZFileException(fileName,
                    Messages.getString("ZFile.InvalidFilename"),99);
        }

        // only perform checks if there is a security manager installed
        if (System.getSecurityManager() == null) return;

        // Only the first character of the permission string is examined: fopen options such as
        // "rb" use checkRead, "d" from remove and rename uses checkDelete, and everything else
        // uses checkWrite.
        if (permission.startsWith("r")) {
            JrioInterface.checkRead(ref);
        } else if (permission.startsWith("d")) {
            JrioInterface.checkDelete(ref);
        } else {
            JrioInterface.checkWrite(ref);
        }
    }


    /**
     * returns true when filename starts with one of 
     * DD:, *DD:, //DD:, or //*DD:
     * @param filename
     * @return boolean
     */
    private static boolean isDDFilename(String filename) {
        // Comparison is case-sensitive; every caller upper-cases the name first.
        return 
            filename.startsWith("//DD:") ||
            filename.startsWith("DD:") || 
            filename.startsWith("//*DD:") || 
            filename.startsWith("*DD:");       
    }

    /*****************************
     *  Native methods
     ******************************/

    /** returns true if the specified ddname exists (allocated) **/
    private static native boolean basicDDExists(String ddName)
        throws ZFileException;

    /**
     * Removes a dataset - used by static remove method
     * @param dsName The dataset name
     * @throws ZFileException if an error occurs
     */
    private static native void fremove(String dsName)
        throws ZFileException;

    /** Renames a dataset - used by the static rename method **/
    private static native void frename(String oldName, String newName)
        throws ZFileException;

    /**
     * Closes the specified file
     * @param hFileInfo The native file info structure
     * @throws ZFileException If an error occurs
     * @see #close()
     */
    private native void fclose(long hFileInfo)
        throws ZFileException;

    /**
     * Calls fflush to save any changes made to the file.
     * @param hFileInfo the native file info structure
     * @throws ZFileException If an error occurs
     */
    private native void fflush(long hFileInfo)
        throws ZFileException;

    /** Calls fgetpos - used by the getPos method
     * @throws ZFileException If an error occurs
     **/
    private native byte[] fgetpos(long hFileInfo)
        throws ZFileException;

    /**
     * Moves the read/write file's position to the record whose key is specified
     * by the keyStr parameter.
     * @param hFileInfo The native file info structure
     * @param keyStr The search key
     * @param offset The byte offset to the start of the key string
     * @param length The length of the search key
     * @param opt The locate option
     * @return true if a record was found with the specified key, false otherwise
     * @throws ZFileException If an error occurs performing the search
     */
    private native boolean flocate(long hFileInfo, byte[] keyStr, int offset,
            int length, int opt)
        throws ZFileException;

    /**
     * Opens the specified filename
     * @param filename The file to open
     * @param options The open options
     * @return a native file info structure 
     * @throws ZFileException If an error occurs
     */
    private native long fopen(String filename, String options)
        throws ZFileException;

    /**
     * Reads from the file
     * @param hFileInfo the native file info structure
     * @param buf The byte array to receive the data
     * @param offset The start offset in buffer to return the data
     * @param max The maximum number of bytes to read
     * @return The number of bytes read, or a negative value at end of file
     * @throws ZFileException for read errors
     */
    private native int fread(long hFileInfo, byte buf[], int offset, int max)
        throws ZFileException;

    /** Calls freopen - used by the reopen method **/
    private native void freopen(long hFileInfo, String mode)
        throws ZFileException;

    /**
     * Calls rewind to set the read/write file's position to the beginning of
     * the file
     **/
    private native void rewind(long hFileInfo)
        throws ZFileException;

    /** Calls fseeko, used by the seek method **/
    private native void fseeko(long hFileInfo, long offset, int whence)
        throws ZFileException;

    /** Calls fsetpos - used by the setPos method **/
    private native void fsetpos(long hFileInfo, byte[] pos)
        throws ZFileException;

    /** returns result of ftello call **/
    private native long ftello(long hFileInfo)
        throws ZFileException;

    /**
     * Rewrites or modifies an existing record.
     * @param hFileInfo the native file info structure
     * @param buf The byte[] buffer to write
     * @param offset The offset into the byte array to write
     * @param length The number of bytes to write
     * @return The number of bytes updated successfully.
     * @throws ZFileException for any fupdate errors
     */
    private native int fupdate(long hFileInfo, byte[] buf,
            int offset, int length) throws ZFileException;

    /**
     * Deletes the current record from a VSAM dataset.
     * @param hFileInfo the native file info structure
     * @throws ZFileException If the delete fails
     */
    private native void fdelrec(long hFileInfo) throws ZFileException;

    /**
     * Writes the supplied byte array to the file or dataset.
     * @param hFileInfo the native file info structure
     * @param buf The byte[] buffer to write
     * @param offset The offset into the byte array to write
     * @param length The number of bytes to write
     * @throws ZFileException for any fwrite errors
     */
    private native void fwrite(long hFileInfo, byte[] buf, int offset, 
            int length) throws ZFileException;

    /**
     * Gets the actual filename corresponding to this file object
     * @param hFileInfo the native file info structure
     * @return the actual filename corresponding to this file object
     * @throws ZFileException for any errors
     */
    private native String getActualFilename(long hFileInfo)
        throws ZFileException;

    /** 
     * Gets the block size of the file
     */
    private native int getBlksize(long hFileInfo)
        throws ZFileException;

    /**
     * Gets the cumulative byte count of the current file
     * @param hFileInfo the native file info structure
     * @return the cumulative byte count of the current file
     * @throws ZFileException for any errors
     * @see ZFile#getByteCount()
     */
    private native long getByteCount(long hFileInfo)
        throws ZFileException;
        
    /** 
     * Gets the dataset organization of the file
     */
    private native int getDsorg(long hFileInfo)
        throws ZFileException;

    /** 
     * Gets the record length of the file
     */
    private native int getLrecl(long hFileInfo)
        throws ZFileException;

    /**
     * Gets the device of the file
     */
    private native int getDevice(long hFileInfo)
        throws ZFileException;

    /**
     * Gets the access mode (open mode) of the file
     */
    private native int getOpenMode(long hFileInfo)
        throws ZFileException;

    /**
     * Gets the mode flags of the file
     */
    private native int getModeFlags(long hFileInfo)
        throws ZFileException;

    /** 
     * Gets the record format
     */
    private native int getRecfm(long hFileInfo)
        throws ZFileException;

    /**  
     * Gets the record count
     */
    private native long getRecordCount(long hFileInfo)
        throws ZFileException;

    /** 
     * Returns the VSAM type (KSDS etc) of the file
     */
    private native int getVsamType(long hFileInfo)
        throws ZFileException;
 
    /**  
     * Returns the VSAM key length of the file
     * @param hFileInfo File information pointer
     * @return The key length
     * @throws ZFileException If an error occurs
     */
    private native int getVsamKeyLength(long hFileInfo)
        throws ZFileException;

    /**  
     * Returns the VSAM relative byte address of the current position
     */
    private native long getVsamRBA(long hFileInfo)
        throws ZFileException;

}
