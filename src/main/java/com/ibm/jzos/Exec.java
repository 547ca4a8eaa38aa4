package com.ibm.jzos;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Create an external process and connect to its standard output (stdout)
 * and standard error (stderr) streams.
 * Note that standard error is handled on a separate thread, consumed into
 * a List of strings to prevent stderr buffer filling from blocking the
 * process.
 * Use getOutputReader() to get a reader connected to the stdout stream.
 * The process timeout is implemented by a TimerTask that is updated when a line is read,
 * and will destroy the process if reading so much as one line takes longer
 * than timeout milliseconds.
 */
public class Exec {

    /**
     * This private class is used to consume stderr asynchronously.
     * A fixed number of lines can be retained.
     */
    private class StdErrConsumer implements Runnable {
        private volatile boolean stopRequested = false;
        private int maxLines = 50;
        private List/*<String>*/ errorLines = new ArrayList/*<String>*/();
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(
                    getEncodedInputStreamReader(process.getErrorStream()));
                String line;
                int lineNum = 0;
                // The stop flag is only checked between lines. A readLine that is already blocked
                // ends only when the stream ends or fails.
                while (!stopRequested && (line = reader.readLine()) != null) {
                    // Lines past the limit are still read and dropped, which keeps the pipe
                    // draining. A limit of zero or less keeps no lines.
                    if (maxLines > 0 && lineNum < maxLines) {
                        errorLines.add(line);
                        lineNum++;
                    }
                    // Activity on stderr also resets the timer, so a process that writes only to
                    // stderr is not treated as hung.
                    updateHealthTimer();
                }
            } catch (InterruptedIOException e) {
                System.out.println(Messages.getString("Exec.StdErrorThreadInterrupted"));
            }
            catch (IOException e) {
                System.out.println(Messages.getString("Exec.ExternalProcessException") + e.toString());
            }
        }
        public int getMaxLines() {
            return maxLines;
        }
        public void setMaxLines(int maxLines) {
            this.maxLines = maxLines;
        }
        public boolean isStopRequested() {
            return stopRequested;
        }
        public void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }
        public List/*<String>*/ getErrorLines() {
            return errorLines;
        }
    }

    /**
     * This private class is used to detect process failure
     * when the process does not write anything for a protracted period,
     * and kills the apparently hung process.
     */
    private class ProcessHealthTimerTask extends TimerTask {
        private volatile long lastResponseTime = 0;
        private int timeout = 10000;
        void setTimeout(int timeout) {
            this.timeout = timeout;
        }
        void update() {
            lastResponseTime = System.currentTimeMillis();
        }
        public void run() {
            synchronized(this) {
                // A timeout of zero or less turns off the kill. A process that has already exited
                // is never destroyed here.
                if (timeout > 0 && process.isAlive()) {
                    // The timer checks once a second, so a kill comes between timeout and timeout
                    // plus about one second after the last activity. With a 10000 ms timeout and
                    // the last line read at t=0, the first tick past t=10000 (by t≈11000) destroys
                    // the process.
                    if ((lastResponseTime + timeout) < System.currentTimeMillis()) {
                        System.out.println(Messages.getString("Exec.TimerTaskTimeout"));
                        timedOut = true;
                        // This runs on the Timer thread and blocks it until the stderr thread has
                        // been joined.
                        destroy();
                    }
                }
            }
        }
    }


    /**
     * Consume stderr to prevent the child from hanging while waiting for room in the kernel
     * pipe buffer. Keeps the first lines, up to the maximum, and runs on an independent thread.
     */
    StdErrConsumer stdErrConsumer = new StdErrConsumer();

    /** thread to consume stderr */
    Thread stdErrConsumerThread;

    /** TimerTask that destroys the process when it stays silent past the timeout */
    ProcessHealthTimerTask healthTimerTask = new ProcessHealthTimerTask();

    /** Timer to fire timer task */
    Timer healthTimer = new Timer(true);

    /* instance vars */
    private String command;
    private String[] cmdargs;
    private String[] envp;
    private File dir;
    private Process process;
    /**
     * These flags are written by the timer thread and read by callers.
     */
    boolean completed;
    boolean timedOut;
    boolean destroyed;
    BufferedReader outputReader;

    /**
     * Create an external process, using Runtime.exec(String, ...).
     * Note that standard error is handled on a separate thread, consumed into
     * a List of strings to prevent stderr buffer filling from blocking the
     * process.
     * Use getOutputReader() to get a reader connected to the stdout stream.
     *
     * @param command Command to execute
     */
    public Exec(String command) {
        // cmdargs stays null, so run() takes the single-string branch.
        this(command, null, null);
    }

    /**
     * Create an external process, using Runtime.exec(String, ...).
     * Note that standard error is handled on a separate thread, consumed into
     * a List of strings to prevent stderr buffer filling from blocking the
     * process.
     * Use getOutputReader() to get a reader connected to the stdout stream.
     *
     * @param command Command to execute
     * @param envp    array of environment variables to be added to the environment for the new process
     */
    public Exec(String command, String [] envp) {
        this(command, envp, null);
    }

    /**
     * Create an external process, using Runtime.exec(String, ...)
     * Note that standard error is handled on a separate thread, consumed into
     * a List of strings to prevent stderr buffer filling from blocking the
     * process.
     * Use getOutputReader() to get a reader connected to the stdout stream.
     *
     * @param command Command to execute
     * @param envp    array of environment variables to be added to the environment for the new process
     *                or null to inherit environment
     * @param dir     the subprocess current directory, or null to inherit current directory
     */
    public Exec(String command, String [] envp, File dir) {
        this.command = command;
        this.envp = envp;
        this.dir = dir;
    }

    /**
     * Create an external process, using Runtime.exec(String[], ...).
     * Note that standard error is handled on a separate thread, consumed into
     * a List of strings to prevent stderr buffer filling from blocking the
     * process.
     * Use getOutputReader() to get a reader connected to the stdout stream.
     *
     * @param commands Command and arguments to execute
     */
    public Exec(String [] commands) {
        // command stays null, so run() takes the array branch.
        this(commands, null, null);
    }

    /**
     * Create an external process, using Runtime.exec(String[], ...).
     * Note that standard error is handled on a separate thread, consumed into
     * a List of strings to prevent stderr buffer filling from blocking the
     * process.
     * Use getOutputReader() to get a reader connected to the stdout stream.
     *
     * @param commands Command and arguments to execute
     * @param envp    array of environment variables to be added to the environment for the new process
     */
    public Exec(String [] commands, String [] envp) {
        this(commands, envp, null);
    }

    /**
     * Create an external process, using Runtime.exec(String[], ...)
     * Note that standard error is handled on a separate thread, consumed into
     * a List of strings to prevent stderr buffer filling from blocking the
     * process.
     * Use getOutputReader() to get a reader connected to the stdout stream.
     *
     * @param commands Command and arguments to execute
     * @param envp    array of environment variables to be added to the environment for the new process
     *                 or null to inherit environment
     * @param dir     the subprocess current directory, or null to inherit current directory
     */
    public Exec(String [] commands, String [] envp, File dir) {
        this.cmdargs = commands;
        this.envp = envp;
        this.dir = dir;
    }

    /** Main program */
    public static void main(String [] args) throws IOException {
        Exec exec;

        if (args.length == 0) {
            // Prompt for a command
            BufferedReader rdr = new BufferedReader(
                    new InputStreamReader(System.in));
            System.out.println(Messages.getString("Exec.EnterCommandPrompt")); //$NON-NLS-1$
            exec = new Exec(rdr.readLine());
        } else {
            exec = new Exec(args);
        }

        exec.run();
        String l;
        // stdout is drained before the return code is asked for, so the child never blocks on a
        // full stdout pipe while this thread waits for it.
        while ((l = exec.readLine()) != null) {
            System.out.println(l);
        }
        System.out.println(Messages.getString("Exec.ReturnCode") + exec.getReturnCode()); //$NON-NLS-1$
        // getReturnCode has already joined the stderr thread, so this list is complete.
        for (Iterator it = exec.getErrorLines().iterator(); it.hasNext();) {
            System.err.println(it.next());
        }
    }

    /**
     * Get a List of Strings consumed from standard error of the process after it completes.
     */
    public List/*<String>*/ getErrorLines() {
        // This is the live list that the stderr thread fills. It is complete only after
        // getReturnCode has returned.
        return stdErrConsumer.getErrorLines();
    }

    /**
     * Set the maximum number of lines saved from standard error. Default is 50.
     */
    public void setMaxErrorLines(int maxErrorLines) {
        // Set this before run() so the limit applies from the first stderr line.
        stdErrConsumer.setMaxLines(maxErrorLines);
    }

    /**
     * Get the current value for the maximum number of lines saved from standard error.
     * Default is 50.
     */
    public int getMaxErrorLines() {
        return stdErrConsumer.getMaxLines();
    }

    /**
     * Get the return code from the process, waiting if necessary for
     * process completion.
     */
    public int getReturnCode() {
        // A destroyed process yields -1 without waiting. Once completed, later calls read
        // exitValue directly.
        int rc = completed ? process.exitValue() : -1;
        if (!completed && !destroyed) {
            // Interrupts are swallowed and the wait is retried, so this always waits for the
            // process to exit.
            for (;;) {
                try {
                    rc = process.waitFor();
                    break;
                } catch (InterruptedException e) {
                }
            }
            // Joining the stderr thread before marking completion means getErrorLines holds every
            // kept line once this method returns.
            healthTimer.cancel();
            try {
                stdErrConsumerThread.join();
            } catch (InterruptedException e) {
            }
            completed = true;
        }
        return rc;
    }

    public OutputStream getStdinStream() {
        return process.getOutputStream();
    }

    /**
     * Set the timeout for the process. If the process fails
     * to write anything within the specified number of milliseconds,
     * the process will be destroyed.
     * Default is 10 seconds.
     * @param timeout  milliseconds
     */
    public void setTimeout(int timeout) {
        // Set this before run(). Zero or a negative value disables the kill.
        healthTimerTask.setTimeout(timeout);
    }

    /**
     * Read the process stdout until EOF and append to the specified
     * StringBuffer.
     *
     * @throws IOException
     */
    public void consumeOutput(StringBuffer buf)
            throws IOException {
        String l;
        BufferedReader rdr = getOutputReader();
        while ((l = rdr.readLine()) != null) {
            buf.append(l);
            buf.append('\n');
            updateHealthTimer();
        }
    }

    /**
     * Read the process stdout until EOF.
     *
     * @throws IOException
     */
    public void consumeOutput()
            throws IOException {
        BufferedReader rdr = getOutputReader();
        while (rdr.readLine() != null) {
            // Consume lines until EOF or timeout exception
            updateHealthTimer();
        }
    }

    /**
     * Read a line from the process stdout and return it as a String.
     *
     * @return  the line as a String
     * @throws IOException
     */
    public String readLine() throws IOException {
        // The timer is updated even when EOF returns null.
        String line = getOutputReader().readLine();
        updateHealthTimer();
        return line;
    }

    /**
     * Return a BufferedReader connected to the process stdout stream.
     * @return Reader connected to the process output
     */
    public BufferedReader getOutputReader() {
        // The reader is created on first use, and process is assigned only by run(), so run() must
        // come first. Reusing one reader keeps lines buffered by earlier reads.
        if (outputReader == null) {
            outputReader = new BufferedReader(
               getEncodedInputStreamReader(process.getInputStream()));
        }
        return outputReader;
    }

    /**
     * Returns true if the process has been destroyed after a timeout.
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    /** Returns true if the process has been killed because it did not
     *  write within the allotted time.
     */
    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * Start the external process using Runtime.exec(...).
     * Note that standard error is handled on a separate thread, consumed into
     * a List of strings to prevent stderr buffer filling from blocking the
     * process.
     * Use getOutputReader() to get a reader connected to the stdout stream.
     *
     * @throws IOException
     */
    public void run() throws IOException {
        if (command != null) {
            // The String form goes to Runtime.exec(String, ...), which splits the command on
            // whitespace. There is no shell quoting.
            process= Runtime.getRuntime().exec(command,envp,dir);
        } else {
            process = Runtime.getRuntime().exec(cmdargs,envp,dir);
        }
        // create an initial health timer task to force process kill if
        // it does not write (even a newline) within the timeout
        updateHealthTimer();
        // The first check is one second after start, then every second. The Timer was built as a
        // daemon, so it never keeps the JVM alive on its own.
        healthTimer.schedule(healthTimerTask, 1000, 1000);

        // Run stderr on an independent thread
        stdErrConsumerThread = new Thread(stdErrConsumer);
        // The stderr thread starts only after the process exists, since it reads
        // process.getErrorStream().
        stdErrConsumerThread.start();
    }

    /** Update health timer to record activity.
     */
    public void updateHealthTimer() {
        healthTimerTask.update();
    }

    /** Destroy the running process.
     * Note that this method is called when the process health
     * TimerTask times out, in case the process is hung.
     */
    private void destroy() {
        synchronized(this) {
            process.destroy();
            destroyed = true;
        }
        // A cancelled Timer cannot be scheduled again, so an Exec instance can be run only once.
        healthTimer.cancel();
        // The flag is set before the interrupt so the loop exits at its next check, even if the
        // interrupt does not end a blocked read.
        stdErrConsumer.setStopRequested(true);
        stdErrConsumerThread.interrupt();
        try {
            stdErrConsumerThread.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Get a reader for the process input stream with the underlying
     * character encoding set to the code page of the current locale.
     * @return the stream wrapped to use that encoding
     */
    private Reader getEncodedInputStreamReader(InputStream in) {
        try {
            // stdout and stderr are decoded with the same charset. An unsupported charset becomes
            // an unchecked exception.
            return new InputStreamReader(in, ZUtil.getCodePageCurrentLocale());
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Unsupported encoding", uee);
        }
    }

}
