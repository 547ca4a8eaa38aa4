/*
 * Tests ZUtil's job, encoding, memory, version and logging helpers. The job tests run this class's
 * main in a child JVM through ExecTest.runJava with chosen JZOS_* variables, then check its output
 * lines and the data set file it leaves in the JZOS_DATASETS folder. The other tests call ZUtil
 * directly in this JVM. denied installs a process-wide SecurityManager and always clears it again,
 * so other tests are not left running under it.
 */
package com.ibm.jzos;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

public class ZUtilTest {

    /** The child JVM of the job information tests: prints what ZUtil says of the job. */
    public static void main(String[] args) throws Exception {
        // The seven fields are joined by "|" in a fixed order; the tests split this line and read
        // it by index, so the order must stay in step with job[0] to job[6].
        System.out.println(ZUtil.getCurrentJobname() + "|" + ZUtil.getCurrentStepname() + "|"
            + ZUtil.getCurrentProcStepname() + "|" + ZUtil.getCurrentJobId() + "|"
            + ZUtil.getCurrentTsoPrefix() + "|" + ZUtil.getCurrentUser() + "|" + ZFile.getDefaultHLQ());
        System.out.println(ZUtil.getCodePageCurrentLocale() + "|" + ZUtil.getDefaultPlatformEncoding());
        // Creating and closing "//MY.DATA" leaves a file named with the default HLQ in front,
        // which both job tests look for on disk.
        new ZFile("//MY.DATA", "w").close();
        // With the level at LOG_ERR, the warning below is expected to be filtered out and only the
        // error to reach the output.
        ZUtil.setLoggingLevel(ZUtil.LOG_ERR);
        ZUtil.logDiagnostic(ZUtil.LOG_WARN, "hidden warning");
        ZUtil.logDiagnostic(ZUtil.LOG_ERR, "shown error");
    }

    /**
     * Upper-cased so it compares equal to the user and HLQ that the child reports.
     */
    private static final String USER = System.getProperty("user.name").toUpperCase();
    /**
     * Hands the parent's folder to the child so both look at the same files; if the variable is
     * unset, the child gets the text "null".
     */
    private static final String DATASETS = "JZOS_DATASETS=" + System.getenv("JZOS_DATASETS");

    @Test
    public void batchJobInformationComesFromTheSettings() throws Exception {
        // "payroll" is expected back upper-cased as PAYROLL; with no TSO prefix set, the user name
        // serves as the HLQ.
        List<String> out = ExecTest.runJava(new String[] {DATASETS, "JZOS_JOBNAME=payroll",
            "JZOS_JOBID=JOB01234", "JZOS_PROCSTEPNAME=PSTEP"}, null, "com.ibm.jzos.ZUtilTest");
        // only the proc step is set: it moves into the step name's place
        assertEquals("PAYROLL|PSTEP||JOB01234|null|" + USER + "|" + USER, out.get(0));
        // No locale variable is passed here, and the expected code page for both fields is
        // ANSI_X3.4-1968.
        assertEquals("ANSI_X3.4-1968|ANSI_X3.4-1968", out.get(1));
        // After the two printed lines, only "rc=0" and the error message are expected; the
        // filtered warning must not appear.
        assertEquals(Arrays.asList("rc=0", "shown error"), out.subList(2, out.size()));
        assertTrue(new File(System.getenv("JZOS_DATASETS"), USER + ".MY.DATA").exists());
    }

    @Test
    public void tsoSessionGivesPrefixAsHlqAndDefaultsGiveUserAndProcessId() throws Exception {
        List<String> out = ExecTest.runJava(new String[] {DATASETS, "JZOS_TSOPREFIX=tsopfx",
            "JZOS_STEPNAME=STEP1", "JZOS_PROCSTEPNAME=PROC1", "LC_ALL=C.UTF-8"}, null,
            "-Djzos.logging=d", "com.ibm.jzos.ZUtilTest");
        String[] job = out.get(0).split("\\|");
        // The default job name is the user cut to eight characters, e.g. "ADMINISTRATOR" gives
        // "ADMINIST".
        assertEquals(USER.substring(0, Math.min(8, USER.length())), job[0]);
        assertEquals(Arrays.asList("STEP1", "PROC1"), Arrays.asList(job[1], job[2]));
        // The default job id must be "J" followed by exactly seven digits.
        assertTrue(job[3], job[3].matches("J\\d{7}"));
        // The prefix "tsopfx" comes back upper-cased and takes the HLQ's place, while the user
        // stays the login name.
        assertEquals(Arrays.asList("TSOPFX", USER, "TSOPFX"), Arrays.asList(job[4], job[5], job[6]));
        assertEquals("UTF-8|UTF-8", out.get(1));
        assertTrue(new File(System.getenv("JZOS_DATASETS"), "TSOPFX.MY.DATA").exists());
        // -Djzos.logging=d reports the versions at DEBUG
        assertTrue(out.toString(), out.contains("jzos.jar build version = " + ZUtil.getJzosJarVersion()));
    }

    @Test
    public void getEnvAndVersions() {
        assertEquals(System.getenv("JZOS_DATASETS"), ZUtil.getEnv("JZOS_DATASETS"));
        assertNull(ZUtil.getEnv("JZOS_NOT_SET_ANYWHERE"));
        assertNotNull(ZUtil.getJzosJarVersion());
        assertEquals(ZUtil.getJzosJarVersion(), ZUtil.getJzosDllVersion());
    }

    @Test
    public void peekOutsideTheAddressSpaceThrowsRcException() {
        try {
            // 1L << 30 is 1,073,741,824; peeking there must throw an RcException with a nonzero
            // rc.
            ZUtil.peekOSMemory(1L << 30, 4);
            fail();
        } catch (RcException e) {
            assertTrue(e.getRc() != 0);
        }
        assertEquals(0x100, ZUtil.peekOSMemory(16, 4));   // PSATOLD points at the TCB
    }

    @Test
    public void peekDeniedBySecurityManager() {
        denied("peekOSMemory", "", new Runnable() {
            public void run() {
                ZUtil.peekOSMemory(16, 4);
            }
        });
    }

    /** Runs the job under a SecurityManager that denies the permission and expects a SecurityException. */
    static void denied(final String name, final String actions, Runnable job) {
        try {
            System.setSecurityManager(new SecurityManager() {
                public void checkPermission(Permission p) {
                    // Both the name and the actions must match exactly; peekOSMemory's permission
                    // is expected to carry empty actions.
                    if (p.getName().equals(name) && p.getActions().equals(actions)) {
                        throw new SecurityException("denied " + p);
                    }
                }
            });
        } catch (UnsupportedOperationException e) {
            // JVMs that refuse to install a SecurityManager skip the test instead of failing it.
            Assume.assumeNoException("this JVM has no SecurityManager", e);
        }
        try {
            job.run();
            fail("not denied");
        } catch (SecurityException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(name));
        } finally {
            // Runs even when the assertion fails, so no later test inherits the denying manager.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void encodedPrintStreamWritesTextAndRawBytesInTheEncoding() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = ZUtil.newEncodedPrintStream(out, true, "IBM-1047");
        // raw uses the default charset; writing all but its last byte and then that byte checks
        // that a sequence split across two writes is still joined.
        byte[] raw = "B\u00e9".getBytes();
        ps.print("A1 ");
        ps.write(raw, 0, raw.length - 1);   // a sequence split across writes
        ps.write(raw, raw.length - 1, 1);
        ps.println();
        assertArrayEquals(new byte[] {(byte) 0xC1, (byte) 0xF1, 0x40, (byte) 0xC2, 0x51, 0x15},
            out.toByteArray());
        out.reset();
        // With the last argument false, raw bytes pass through unchanged: 'B' is written as is,
        // while the text "A" is still encoded.
        ps = ZUtil.newEncodedPrintStream(out, true, "IBM-1047", false);
        ps.print("A");
        ps.write(raw, 0, 1);
        assertArrayEquals(new byte[] {(byte) 0xC1, 'B'}, out.toByteArray());
    }

    @Test
    public void unknownEncodingIsRefused() {
        // Both settings of the flag must refuse an unknown code page with
        // UnsupportedEncodingException.
        for (boolean enable : new boolean[] {true, false}) {
            try {
                ZUtil.newEncodedPrintStream(new ByteArrayOutputStream(), true, "NO-SUCH-CODEPAGE", enable);
                fail();
            } catch (UnsupportedEncodingException expected) {
            }
        }
    }

    @Test
    public void javaVersionInfoStackTraceAndMissingMessage() {
        String info = ZUtil.getJavaVersionInfo();
        assertTrue(info, info.startsWith("java version \"" + System.getProperty("java.version") + "\"\n"));
        assertTrue(info, info.contains("(build " + System.getProperty("java.vm.version") + ", "));
        String trace = ZUtil.formatStackTrace(new IllegalStateException("boom"));
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(trace, trace.contains("at com.ibm.jzos.ZUtilTest.javaVersionInfoStackTraceAndMissingMessage"));
        // A missing key is returned framed in "!" rather than throwing.
        assertEquals("!No.Such.Key!", Messages.getString("No.Such.Key"));
    }
}
