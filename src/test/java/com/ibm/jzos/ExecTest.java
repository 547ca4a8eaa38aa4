/*
 * Tests for Exec, which starts an OS process, feeds its stdin, reads its stdout by line, keeps a
 * bounded list of stderr lines and destroys the process once it has been silent longer than a
 * timeout. runJava starts Exec's own main in a child JVM, itself driven by an Exec, so main's
 * printed output can be checked. The other tests drive Exec directly in the order run, then stdin,
 * then readLine or consumeOutput, then getReturnCode. The timeout tests show that each output line
 * restarts the silence count and that an ended process keeps its return code.
 */
package com.ibm.jzos;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import org.junit.Test;

public class ExecTest {

    /** Runs a Java class in a new JVM through Exec: its output lines, then "rc=", then its error lines. */
    static List<String> runJava(String[] envp, String stdin, String... args) throws Exception {
        // The child JVM uses this JVM's java binary and native library path, and a classpath of
        // wherever ZUtil and this test class were loaded from.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp",
            path(ZUtil.class) + File.pathSeparator + path(ExecTest.class)));
        cmd.addAll(Arrays.asList(args));
        Exec exec = new Exec(cmd.toArray(new String[0]), envp);
        // Bounds a child that hangs to 30 seconds of silence.
        exec.setTimeout(30000);
        exec.run();
        // Stdin is written only after run has started the process; closing it ends the input that
        // main's prompt reads.
        if (stdin != null) {
            OutputStream in = exec.getStdinStream();
            in.write(stdin.getBytes());
            in.close();
        }
        List<String> lines = new ArrayList<String>();
        for (String l; (l = exec.readLine()) != null;) {
            lines.add(l);
        }
        // The return code goes after all stdout lines and before the error lines, so one list
        // captures the whole run in order.
        lines.add("rc=" + exec.getReturnCode());
        lines.addAll(exec.getErrorLines());
        return lines;
    }

    private static String path(Class<?> c) throws Exception {
        // Converting through a URI decodes escaped characters such as spaces in the location.
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * PATH is the only entry in the environment handed to the child JVM, so commands it runs by
     * bare name, such as sh, can still be looked up.
     */
    private static final String[] PATH = {"PATH=" + System.getenv("PATH")};

    @Test
    public void mainRunsTheCommandAndPrintsOutputReturnCodeAndErrors() throws Exception {
        // Main prints the command's stdout and then its return code, and the child JVM itself
        // exits 0. The stderr line comes last because runJava puts error lines after rc.
        assertEquals(Arrays.asList("out", "Return code: 3", "rc=0", "err"), runJava(PATH, null,
            "com.ibm.jzos.Exec", "sh", "-c", "echo out; echo err >&2; exit 3"));
    }

    @Test
    public void mainWithoutArgumentsPromptsForTheCommand() throws Exception {
        // With no arguments, main prints a prompt, reads one command line from stdin and runs it.
        assertEquals(Arrays.asList("Enter a command:", "hello world", "Return code: 0", "rc=0"),
            runJava(PATH, "echo hello world\n", "com.ibm.jzos.Exec"));
    }

    @Test
    public void mainEndsWhenTheCommandCannotBeStarted() throws Exception {
        // No stdout line comes before rc=1, so the startup failure text is among the error lines.
        List<String> lines = runJava(PATH, null, "com.ibm.jzos.Exec", "no-such-cmd");
        assertEquals("rc=1", lines.get(0));   // not -1: destroyed by the timeout
        assertTrue(lines.toString(), lines.toString().contains("Cannot run program \"no-such-cmd\""));
    }

    @Test
    public void silentCommandIsDestroyedAfterTheTimeout() throws Exception {
        // sleep prints nothing, so the 200 ms timeout destroys it. readLine then returns null well
        // before the 20 seconds are up.
        Exec exec = new Exec("sleep 20");
        exec.setTimeout(200);
        long start = System.currentTimeMillis();
        exec.run();
        assertNull(exec.readLine());
        assertTrue(System.currentTimeMillis() - start < 10000);
        synchronized (exec) {   // the timer's destroy() has left its lock on exec
            assertTrue(exec.isTimedOut());
            assertTrue(exec.isDestroyed());
        }
        // A destroyed process reports -1.
        assertEquals(-1, exec.getReturnCode());
    }

    @Test(timeout = 10000)
    public void timeoutWhileTheErrorThreadRecordsALineEnds() throws Exception {
        // exec makes sleep replace the shell, so the process that gets destroyed is the one still
        // running.
        Exec exec = new Exec(new String[] {"sh", "-c", "echo a >&2; echo b >&2; exec sleep 20"});
        exec.setTimeout(60000);
        exec.run();
        TimerTask timer = exec.healthTimerTask;
        synchronized (timer) {   // the timer fires while the stderr thread is recording a line
            // Waits until the stderr thread has recorded at least one line.
            while (exec.getErrorLines().isEmpty()) {
                Thread.sleep(10);
            }
            // A 1 ms timeout followed by a 20 ms sleep makes the silence exceed it, so the direct
            // run below must destroy the process. The 10-second test limit catches a deadlock.
            exec.setTimeout(1);
            Thread.sleep(20);
            timer.run();
        }
        assertTrue(exec.isDestroyed());
    }

    @Test
    public void steadyOutputKeepsTheProcessPastTheTimeout() throws Exception {
        String[] cmd = {"sh", "-c", "for i in 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15; do echo $i; sleep 0.1; done"};
        Exec exec = new Exec(cmd);
        exec.setTimeout(500);
        exec.run();
        StringBuffer out = new StringBuffer();
        exec.consumeOutput(out);
        // The last lines must not be lost.
        assertTrue(out.toString(), out.toString().endsWith("\n14\n15\n"));
        assertEquals(0, exec.getReturnCode());
        exec = new Exec(cmd);
        exec.setTimeout(500);
        exec.run();
        // The overload without a buffer drops the lines but still lets the process finish
        // normally.
        exec.consumeOutput();
        assertEquals(0, exec.getReturnCode());
    }

    @Test
    public void returnCodeOfAnEndedProcessIsKeptPastTheTimeout() throws Exception {
        Exec exec = new Exec(new String[] {"sh", "-c", "echo done; exit 3"});
        exec.setTimeout(200);
        exec.run();
        exec.consumeOutput();
        // After 1.5 s the process has ended and the timer has had its chance to fire. Asking twice
        // checks that the code stays 3 and is not replaced by -1.
        Thread.sleep(1500);   // the timer has fired after the process ended
        assertEquals(3, exec.getReturnCode());
        assertEquals(3, exec.getReturnCode());
        assertFalse(exec.isTimedOut());
    }

    @Test
    public void stdinReachesTheProcess() throws Exception {
        // cat echoes its input; closing stdin ends cat, so "fed" is followed by end of output and
        // rc 0.
        Exec exec = new Exec(new String[] {"cat"});
        exec.run();
        exec.getStdinStream().write("fed\n".getBytes());
        exec.getStdinStream().close();
        assertEquals("fed", exec.readLine());
        assertNull(exec.readLine());
        assertEquals(0, exec.getReturnCode());
    }

    @Test
    public void errorLinesAreBoundedByMaxErrorLines() throws Exception {
        // Five stderr lines against a limit of 2: only the first two are kept, and the rc is still
        // 0.
        Exec exec = new Exec(new String[] {"sh", "-c", "for i in 1 2 3 4 5; do echo e$i >&2; done"});
        exec.setMaxErrorLines(2);
        exec.run();
        exec.consumeOutput();
        assertEquals(0, exec.getReturnCode());
        assertEquals(Arrays.asList("e1", "e2"), exec.getErrorLines());
    }

    @Test
    public void envpAndDirReachTheProcessAndOutputIsGathered() throws Exception {
        // getCanonicalFile resolves links in the temp path, so it can match the directory that pwd
        // reports.
        File dir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // The environment and working directory both reach the shell, as its output shows.
        Exec exec = new Exec(new String[] {"sh", "-c", "pwd; echo $JZOS_X"},
            new String[] {"JZOS_X=set"}, dir);
        exec.run();
        StringBuffer out = new StringBuffer();
        exec.consumeOutput(out);
        assertEquals(dir.getPath() + "\nset\n", out.toString());
        assertEquals(0, exec.getReturnCode());
    }
}
