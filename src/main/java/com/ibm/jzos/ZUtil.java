package com.ibm.jzos;

import com.ibm.os390.security.PlatformThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

/**
 * Package level utilities
 */
public class ZUtil
{

    // Logging levels mimic syslog
    /** Error logging level. */
    public static final int LOG_ERR    = 0;
    /** Warning logging level. */
    public static final int LOG_WARN   = 1;
    /** Notice logging level. */
    public static final int LOG_NOTICE = 2; 
    /** Informational logging level. */
    public static final int LOG_INFO   = 3;
    /** Debug logging level. */
    public static final int LOG_DEBUG  = 4;
    /** Trace logging level. */
    public static final int LOG_TRACE  = 5;
    // Used to transform the users logging system property into a log level
    private static final String   loggingLevels     = "EWNIDT";
    private static final String   BUILD_PROPERTIES_NAME = "build_version.properties";
    private static final String   BUILD_VERSION_KEY     = "BUILD_VERSION";
    
    static {
        // The library has to load first, because each later step calls native methods. loadLibrary
        // never throws, so class initialization still completes when no library is found; later
        // native calls then raise UnsatisfiedLinkError, which those steps catch.
        loadLibrary();
        // Sets the logging level before the steps below log anything, so their diagnostics are
        // filtered at the chosen level.
        initializeLoggingLevel();
        initializeDefaultPlatformEncoding();
        reportVersion();
    }
    
    /**
     * Not instantiable; all members are static.
     */
    private ZUtil() { }

    /**
     * Returns the default platform encoding used by ZFile
     * Methods. The null hypothesis is that Java uses the default
     * encoding of the underlying platform.
     * the default is IBM-1047
     * 
     * @return String contains the name of the default platform encoding
     */
    public static String getDefaultPlatformEncoding()
    {
        return defaultPlatformEncoding;
    }
    /**
     * Sets the default platform encoding used by ZFile
     * Methods. 
     * @param defaultPlatformEncoding the default platform encoding
     * 
     * @throws UnsupportedEncodingException
     */
    public static void setDefaultPlatformEncoding(String defaultPlatformEncoding)
    throws UnsupportedEncodingException
    {
        // Verify that we can transcode blank to the desired encoding
        " ".getBytes(defaultPlatformEncoding);
        // Reached only after getBytes accepted the name. An unknown name throws before this line
        // and leaves the previous default in place.
        ZUtil.defaultPlatformEncoding = defaultPlatformEncoding;
    }
    /**
     * Return the value of the named environment variable.
     * @param name name of the environment variable
     * @return String containing the value of the environment variable
     */
    public static native String getEnv(String name);
    /**
     * Return the name for the current batch job, executing step, or TSO user session
     * @return String the job name
     */
    public static String getCurrentJobname() {
        cacheJobInfo();
        return cachedJobname;
    }
    /**
     * Return the tso user prefix from the TSO UPT control block
     * @return the tso prefix or null if this is not a tso job step
     */
    public static String getCurrentTsoPrefix() {
        String prefix = null;
        cacheJobInfo();
        // cachedTsoUptAddr stays 0 unless the job step is a TSO step. So null means not TSO, and
        // "" means TSO with no prefix.
        if (cachedTsoUptAddr != 0) {
            byte[] memory = new byte[8];
            ZUtil.peekOSMemory(cachedTsoUptAddr + 16, memory);
            // The last byte holds the prefix length
            byte len = memory[memory.length - 1 ];
            // The length is a signed byte, so stored values above 127 read as negative and take
            // the empty-prefix path.
            if (len > 0) {
                try {
                    prefix = new String(memory, 0, len, "IBM-1047");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // tso session, but no prefix
                prefix = "";
            }
        }
        return prefix;
    }
    /**
     * Return the name for the current executing step within the batch job
     * @return String the step name
     */
    public static String getCurrentStepname() {
        cacheJobInfo();
        return cachedStepname;
    }
    /**
     * Return the name for the current executing procstep within the batch job
     * @return String the proc step name
     */
    public static String getCurrentProcStepname() {
        cacheJobInfo();
        return cachedProcStepname;
    }
    
    /**
     * Return the job id for the current batch job
     * @return String the job id
     */
    public static String getCurrentJobId() {
        cacheJobInfo();
        return cachedJobid;
    }
    
    /**
     * Return currently signed on user
     * @return the name from the access control environment element
     * @throws RcException - if there is an error determining the user
     */
    public static String getCurrentUser() throws RcException {
        // Will throw RcException if there is not runAs user defined
        return PlatformThread.getUserName();
    }


    /**
     * Returns information about the current Java version
     */
    public static String getJavaVersionInfo() {
        // The result has three lines: the Java version in quotes, the runtime name with its build,
        // and the VM name with its build and info.
        StringBuffer sb = new StringBuffer();
        sb.append(Messages.getString("ZUtil.JavaVersion"));
        sb.append(" \"");
        sb.append(System.getProperty("java.version"));
        sb.append("\"\n");
        sb.append(System.getProperty("java.runtime.name"));
        sb.append(" (");
            sb.append(Messages.getString("ZUtil.Build"));
            sb.append(" ");
            sb.append(System.getProperty("java.runtime.version"));
            sb.append(")\n");
        sb.append(System.getProperty("java.vm.name"));
        sb.append(" (");
            sb.append(Messages.getString("ZUtil.Build"));
            sb.append(" ");
            sb.append(System.getProperty("java.vm.version"));            
            sb.append(", ");
            sb.append(System.getProperty("java.vm.info"));
            sb.append(")");
        return sb.toString();
    }

    /**
     * Retrieves the JZOS jar build version
     */
    public static String getJzosJarVersion() {

        String buildVersion = null;
        
        // A relative resource name resolves against this class's package directory. A missing
        // resource gives null and no warning here.
        InputStream is = ZUtil.class.getResourceAsStream(BUILD_PROPERTIES_NAME);
        if (is != null) {
            
            try {
                Properties buildProperties = new Properties();
                buildProperties.load(is);
                buildVersion = buildProperties.getProperty(BUILD_VERSION_KEY);
            } catch (Throwable t) {
                logDiagnostic(LOG_WARN, "Error loading " + BUILD_PROPERTIES_NAME + " - " + t);
            }
        }
        
        return buildVersion;
    }
    
    /**
     * Retrieves the libjzos DLL build version
     */
    public static String getJzosDllVersion() {
        String buildVersion = null;
        try {
            // UnsatisfiedLinkError also arises when no native library loaded at all, so a null
            // result does not prove the DLL is old.
            buildVersion = basicGetJzosDllVersion();
        } catch (UnsatisfiedLinkError e) {
            // Must be an old JZOS DLL that does not support the getJzosDllVersion() native method.
            // buildVersion is already set to null.
        }
        return buildVersion;
    }
    private static native String basicGetJzosDllVersion();
    
    /**
     * Read memory from given address in OS.  Security checks
     * are performed and the use of the service is logged
     * @param addr - address to read
     * @param len - number of bytes to read (must not exceed 8)
     * @return contents of the data indicated by address
     */
    public static long peekOSMemory(long addr, int len) throws RcException 
    { 
        // Eight bytes is the most that fits in the returned long. A negative len fails at the
        // array allocation below.
        if (len > 8) {
            throw new IllegalArgumentException("len > 8");
        }
        byte[] bytes = new byte[len];
        peekOSMemory(addr, bytes);
        // This overload is used for the 4-byte address reads in cacheJobInfo.
        return ByteUtil.bytesAsLong(bytes);
    }
    /**
     * Read memory from given address in OS.  Security checks
     * are performed and use of the  service is logged
     * @param addr - address to read
     * @param bytes to be filled from the given address
     */
    public static void peekOSMemory(long addr, byte[] bytes) throws RcException {
        peekOSMemory(addr, bytes, 0, bytes.length);
    }
    /**
     * Read memory from given address in OS.  Security checks
     * are performed and use of the  service is logged
     * @param addr - address to read
     * @param bytes to be filled from the given address
     * @param off initial offset into byte array 'bytes'
     * @param len size of data to fill
     */
    public static void peekOSMemory(long addr, byte[] bytes, int off, int len) throws RcException 
    {
        if (off < 0 || len < 0) {
            throw new IllegalArgumentException("offset and length must be > 0");
        }
        if (bytes.length < (off + len)) {
            throw new IllegalArgumentException("bytes.length < offset + len");
        }
        // The permission is checked only when a security manager is installed, and it is checked
        // before the native read, so a denied caller gets no memory contents.
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPermission( new JzosPermission("peekOSMemory") );
        }
        basicPeekOSMemory(addr, bytes, off, len);
    }    
    
    
    /** Write a log diagnostic using clibc */
    public static void logDiagnostic(int level, String message) {
        // Any native failure, including an unloaded library, falls back to System.err. In that
        // case the level is ignored.
        try {
            basicLogDiagnostic(level, message);
        } catch (Throwable t) {
            System.err.println(message);
        }
    }
    private static native void basicLogDiagnostic(int level, String message);
    
    // Encoding used for platform text; set during class initialization
    private static String defaultPlatformEncoding;

    
    /**
     * This method will override the default stdout/stderr/stdin streams
     * with the mvs dd statements DD:STDOUT/DD:STDERR/DD:STDIN.
     * The method getDefaultPlatformEncoding()
     * returns the character set data use when data are transcoded.
     * 
     * @throws Exception (see FileNotFoundException) if there is a problem opening resources
     */
    public static void redirectStandardStreams() throws Exception
    {
        redirectStandardStreams(getDefaultPlatformEncoding(), true);
    }
    
    /**
     * This method will override the default stdout/stderr/stdin streams
     * with the mvs dd statements DD:STDOUT/DD:STDERR/DD:STDIN.  Optionally
     * if the <code>platformEncoding</code> paramenter is not IBM-1047, then
     * ascii->ebcdic translation will occur on OutputStreams.
     * InputStreams are not transcoded.
     * redirectStandardStreams() calls this method with
     * <code>getDefaultPlatformEncoding()</code> as the value of 
     * <code>platformEncoding</code>, and true for <code>enableTranscoding</code> 
     * @param platformEncoding encoding used for the output streams
     * @return true if the given encoding was used, false if a default encoding was used
     * @param enableTranscoding attempt transcoding (no-op if not zOS)
     * @throws Exception (see FileNotFoundException) if there is a problem opening resources
     */
    public static boolean redirectStandardStreams(String platformEncoding, boolean enableTranscoding) 
    throws Exception
    { 
        // fall back to the current default if the requested encoding is unsupported
        String goodPlatformEncoding = platformEncoding;
        try {
            // Besides validating the name, a successful call changes the process-wide default
            // encoding returned by getDefaultPlatformEncoding.
            ZUtil.setDefaultPlatformEncoding(platformEncoding);
        } catch (UnsupportedEncodingException e) {
            goodPlatformEncoding = getDefaultPlatformEncoding();
        }
        final String encoding = goodPlatformEncoding;
        try {
            AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws ZFileException, UnsupportedEncodingException 
                    {       
                        PrintStream newStdout = null;
                        PrintStream newStderr = null;
                        ZFile outputDataset = new ZFile("DD:STDOUT", "w");
                        ZFile errorDataset  = new ZFile("DD:STDERR", "w");
                        try {
                            newStdout = new TranscodingPrintStream(outputDataset.getOutputStream(),
                                false, encoding, enableTranscoding);
                            newStderr = new TranscodingPrintStream(errorDataset.getOutputStream(),
                                false, encoding, enableTranscoding);
                            logDiagnostic(LOG_INFO, "Output encoding '" + encoding + "' will be used.");
                        }
                        catch (UnsupportedCharsetException e) {
                            logDiagnostic(LOG_ERR, "Unsupported charset, transcoding disabled: " + e);
                            // This fallback writes without transcoding and uses the JVM default
                            // encoding.
                            newStdout = new PrintStream(outputDataset.getOutputStream());
                            newStderr = new PrintStream(errorDataset.getOutputStream());
                        }
                        // Both streams are built before either is installed, so an exception while
                        // opening them leaves System.out and System.err unchanged.
                        System.setOut(newStdout);
                        System.setErr(newStderr);
                        
                        // Redirect STDIN without any attempt to transcode
                        try {
                            ZFile inputDataset = new ZFile("DD:STDIN", "r");
                            System.setIn(inputDataset.getInputStream());
                        }
                        catch (Exception e) {
                            // if we cannot open stdin, bind the stream to an
                            // EOF returning inputStream
                            System.setIn(new InputStream() {
                                public int read()
                                throws IOException {
                                    // Every read reports end of stream, so readers of System.in
                                    // see empty input instead of an error.
                                    return -1;
                                }
                            });
                        }
                        return null; 
                    }
                }
            );
        }
        catch (PrivilegedActionException e) {
            // doPrivileged wraps the checked exceptions thrown by run. Unwrapping lets callers see
            // the ZFileException or UnsupportedEncodingException itself.
            throw e.getException();
        }
        // Returns true only when the requested encoding was accepted. Otherwise the streams used
        // the previous default.
        return goodPlatformEncoding.equals(platformEncoding);
    }

    /**
     * Returns a PrintStream that transcodes from the default platform encoding to the Java
     * encoding and then writes the bytes to the given OutputStream
     * Invokes newEncodedPrintStream(outputStream, autoFlush, ZUtil.getDefaultPlatformEncoding());
     * 
     * @param outputStream - OutputStream to write bytes to
     * @param autoFlush - if true, the output buffer will be flushed whenever a byte array is written,
     * one of the println methods is invoked, or a newline character or byte ('\n') is written.
     * @return the newly created PrintStream
     * @throws UnsupportedEncodingException - if the specified encoding is not supported
     */
    public static PrintStream newEncodedPrintStream(OutputStream outputStream, boolean autoFlush)
        throws UnsupportedEncodingException 
    {
        // The default is read once at call time. Later changes to the default do not affect the
        // returned stream.
        return newEncodedPrintStream(outputStream, autoFlush, getDefaultPlatformEncoding());
    }

    /**
     * Returns a PrintStream that transcodes from the given platform encoding to the Java
     * encoding and then writes the bytes to the given OutputStream
     * 
     * @param outputStream - OutputStream to write bytes to
     * @param autoFlush - if true, the output buffer will be flushed whenever a byte array is written,
     * one of the println methods is invoked, or a newline character or byte ('\n') is written.
     * @param platformEncoding - encoding that bytes are to transcoded into
     * @return the newly created PrintStream
     * @throws UnsupportedEncodingException - if the specified encoding is not supported
     */
    public static PrintStream newEncodedPrintStream(OutputStream outputStream, boolean autoFlush, String platformEncoding)
        throws UnsupportedEncodingException 
    {
        return newEncodedPrintStream(outputStream, autoFlush, platformEncoding, true);
    }
    /**
     * Returns a PrintStream that transcodes from the given platform encoding to the Java
     * encoding and then writes the bytes to the given OutputStream
     * 
     * @param outputStream - OutputStream to write bytes to
     * @param autoFlush - if true, the output buffer will be flushed whenever a byte array is written,
     * one of the println methods is invoked, or a newline character or byte ('\n') is written.
     * @param platformEncoding - encoding that bytes are written in
     * @param enableTranscode - attempt to convert the output, only impacts zOS
     * @return the newly created PrintStream
     * @throws UnsupportedEncodingException - if the specified encoding is not supported
     */
    public static PrintStream newEncodedPrintStream(OutputStream outputStream, 
        boolean autoFlush, String platformEncoding, boolean enableTranscode)
        throws UnsupportedEncodingException 
    {
        return new TranscodingPrintStream(outputStream, autoFlush, platformEncoding, enableTranscode);
    }
    
    /** Update the logging level */
    public static native void setLoggingLevel(int level);
    
    /** Query the code page of the current locale */
    public static native String getCodePageCurrentLocale();

    
    private static String  cachedJobname;
    private static String  cachedStepname;
    private static String  cachedProcStepname;
    private static String  cachedJobid;
    private static long    cachedTsoUptAddr;
    
    private static synchronized void cacheJobInfo() {
        // A non-null job name marks the cache as filled. Because the finally block below always
        // sets it, a failed lookup is never retried and the other cached fields keep whatever
        // values they had reached.
        if (cachedJobname != null) return;
        // RcException from peekOSMemory is not caught here. It propagates to the first caller, and
        // later callers get "UNKNOWN" and possibly null step names or job id.
        try {
            // Query the psa's address of the TCB addr (PSATOLD)
            final int PSATOLD = 16;
            long tcb = peekOSMemory(PSATOLD, 4);
            // Query the tcb's address of the tcb extension (TCBPIRB) 
            final int TCBPIRB = 0;
            long tcbx = peekOSMemory(tcb + TCBPIRB, 4);
            // Query the jobname block control block address (snt/srm control block) (TXBJBNB) 
            final int TCBJBNB = 4;
            long txb = peekOSMemory(tcbx + TCBJBNB, 4);
            // Query the jobname block control block address (snt/srm control block) (JBNSJSCB) 
            final int JBNSJSCB = 12;
            long jbn = peekOSMemory(txb + JBNSJSCB, 4);
            // Job name, proc step name and step name, 8 bytes each
            byte[] b = new byte[24];
            peekOSMemory(jbn, b);
            // The 24 bytes hold three 8-byte blank-padded EBCDIC fields, read at offsets 0, 8 and
            // 16; trim drops the padding.
            cachedJobname      = new String(b,  0, 8, "IBM-1047").trim();
            cachedProcStepname = new String(b,  8, 8, "IBM-1047").trim();
            cachedStepname     = new String(b, 16, 8, "IBM-1047").trim();
            // Some platforms use the STEPNAME as the PROCSTEPNAME
            if (cachedStepname.length() == 0) {
                cachedStepname = cachedProcStepname;
                cachedProcStepname = "";
            }
            // Query job entry address from the job step (SRSJQE)
            final int SRSJQE   = 180;
            long jobe = peekOSMemory(txb + SRSJQE, 4);
            // Query the job identification block (SJQEJQE)
            final int SJQEJQE = 316;
            long jib = peekOSMemory(jobe  + SJQEJQE, 4);
            // Query the jobname block control block address (snt/srm control block) (JQEXTEID)
            final int JQEXTEID = 12;
            // The job id is 8 bytes over 1+1+6 chars only first or part is used
            byte[] jobbytes = new byte[8];
            peekOSMemory(jib + JQEXTEID, jobbytes);
            cachedJobid = new String(jobbytes, "IBM-1047").trim();
            // Query the TSO entry address from the job step
            final int SJSTOTAB = 264;
            long ste = peekOSMemory(jobe + SJSTOTAB, 4);
            if (ste != 0) {
                // is a tso job step, query the UPT
                final int STPUPT = 52;
                cachedTsoUptAddr = peekOSMemory(ste + STPUPT, 4);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } finally {
            // Guarantees a non-null job name even when a peek fails partway, so getCurrentJobname
            // never returns null.
            if (cachedJobname == null) {
                cachedJobname = "UNKNOWN";
            }
        }
    }
    
    /**
     * Set the default logging level based on the jzos.logging system property
     * valid values are E, W, N, I, D, T respectively ERROR WARNING NOTICE
     * INFORMATIONAL DEBUG TRACE; the values are case-insensitive.
     */
    private static void initializeLoggingLevel() {
        // Determine logging level based on system property (if any)
        try {
            String logging = System.getProperty("jzos.logging");
            if (logging != null  &&  logging.length() > 0) {
                // Only the first character is used, and its index in "EWNIDT" is the level. For
                // example, "debug" gives 'D' at index 4, which is LOG_DEBUG. The letter order must
                // stay in step with the LOG_ constants. An absent or empty property leaves the
                // native level unchanged.
                int level = loggingLevels.indexOf(logging.toUpperCase().charAt(0));
                // Default to info when no valid property is set
                if (level == -1) level = LOG_INFO;
                setLoggingLevel(level);
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace(System.err);
        } catch (Throwable t) {
            // Suppress all other odd errors during initialization 
            logDiagnostic(LOG_WARN, "Unexpected exception in ZUtil.initializeLoggingLevel: " + t);
        }
    }
    /**
     * Set the initial default platform encoding to IBM-1047 unless other setting is in effect
     */
    private static void initializeDefaultPlatformEncoding() {
        // Assigned before the native query so the field is never null, even when the code page
        // query throws or names an encoding Java does not support.
        defaultPlatformEncoding = "IBM-1047";
        String encoding = defaultPlatformEncoding; // assume EBCDIC if not OS390
        try {
            encoding = getCodePageCurrentLocale();
        }
        // Not on an os390 platform or a native library error
        catch (Throwable t) {
            // No codepage support available, keep IBM-1047
            return;
        }
        try {
            // If the locale code page is not a Java encoding, the field keeps IBM-1047 and the
            // failure is logged.
            ZUtil.setDefaultPlatformEncoding(encoding);
        } catch (UnsupportedEncodingException e) {
            logDiagnostic(LOG_ERR, "initializeDefaultPlatformEncoding to " + encoding + " failed: " + e);
        }
    }
    
    /**
     * Report on versions of the JZOS jar and native library
     */
    private static void reportVersion() {
        String jzosJarVersion = getJzosJarVersion();
        String jzosDllVersion = getJzosDllVersion();
        if (jzosJarVersion == null) {
            logDiagnostic(LOG_WARN, "Could not determine JZOS Jar version.");
        }
        if (jzosDllVersion == null) {
            logDiagnostic(LOG_WARN, "Could not determine JZOS DLL version.");
        }
        // A null jar version always counts as a mismatch, and so does a null DLL version. The
        // debug lines are logged only when both versions are non-null and equal.
        if (jzosJarVersion == null || !jzosJarVersion.equals(jzosDllVersion)) {
            logDiagnostic(LOG_WARN, "jzos.jar build version '" + jzosJarVersion + 
                "' does not match libjzos DLL build version '" + jzosDllVersion + "'");
        } else {
            logDiagnostic(LOG_DEBUG, "jzos.jar build version = " + jzosJarVersion);
            logDiagnostic(LOG_DEBUG, "libjzos DLL build version = " + jzosDllVersion);
        }
    }

    /**
     * Load native library.  If the default library cannot be loaded,
     * a library name chosen by Java version and VM bit mode is tried;
     * failures are reported on System.err rather than thrown.
     */
    private static void loadLibrary() {
        try {
            System.loadLibrary("jzos");
        } catch (Throwable t1) {
            // fall back to version specific library names
            try {
                if (System.getProperty("java.version").startsWith("1.3")) {
                    System.loadLibrary("jzos13");
                } else if (System.getProperty("java.version").startsWith("1.4")) {
                    System.loadLibrary("jzos14");
                } else {
                    // Only the exact value "64" selects the 64-bit library name. Any other value
                    // or an absent property selects the 31-bit name.
                    if ("64".equals(System.getProperty("com.ibm.vm.bitmode")))
                        System.loadLibrary("jzos56");
                        else System.loadLibrary("jzos50");  
                }
            } catch (Throwable t2) {
                // The stack trace printed is from the first, default-name attempt.
                System.err.println(Messages.getString("ZUtil.ErrorLoadingNativeLibrary"));
                t1.printStackTrace(System.err);
            }
        }
    }
    
    /** 
     * Calling this method forces class initialization
     */
    static void touch() {
        // This is a deliberate nop
    }
    
    static native void setObjectField(Object o, Object value, String fid, String fsig); 
    private static native void basicPeekOSMemory(long addr, byte[] bytes, int off, int len)
        throws RcException;
    
    public static String formatStackTrace( Throwable e ) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		e.printStackTrace( pw );
		// Flushes before reading so nothing still held by the PrintWriter is missing from the
		// returned text.
		pw.flush();
		return sw.toString();
	}
   
}
