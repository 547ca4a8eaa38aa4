/*
 * Integration tests for ZFile and FileFactory covering record and stream I/O, data set naming, DD
 * allocation with bpxwdyn, positioning, rename and remove, standard stream redirection,
 * security-manager checks and error reporting. Results are checked through ZFile's getters and
 * through the file each data set is kept in, named after the data set, under the directory in
 * JZOS_DATASETS. Each test uses its own data set and DD names and frees the DDs it allocates.
 */
package com.ibm.jzos;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class ZFileTest implements ZFileConstants {

    /**
     * JZOS_DATASETS must be set; without it, new File(null) throws NullPointerException when the
     * class loads.
     */
    private static final File DATASETS = new File(System.getenv("JZOS_DATASETS"));

    private static byte[] bytes(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        byte[] b = new byte[(int) f.length()];
        // The whole file is read in one call. Math.max turns the -1 that an empty file gives into
        // 0, so an empty file passes the check.
        assertEquals(b.length, Math.max(0, in.read(b)));
        in.close();
        return b;
    }

    private static byte[] record(String text, int lrecl) {
        // Pads with zero bytes, so "ONE" becomes 3 bytes followed by 77 zeros.
        return Arrays.copyOf(text.getBytes(), lrecl);
    }

    @Test
    public void fixedRecordsAreWrittenPaddedAndReadBack() throws Exception {
        ZFile f = new ZFile("//'HLQ.TEST.DATA'", "wb,type=record,recfm=FB,lrecl=80");
        f.write(record("ONE", 80));
        f.write(record("TWO", 80));
        // A short record is accepted; it reads back zero-padded to 80 bytes.
        f.write("THREE".getBytes());
        try {
            // A record longer than lrecl is rejected with errno 22.
            f.write(new byte[81]);
            fail();
        } catch (ZFileException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("errno=22"));
        }
        f.close();
        f = new ZFile("//'HLQ.TEST.DATA'", "rb,type=record,noseek");
        byte[] buf = new byte[100];
        for (String expected : new String[] {"ONE", "TWO", "THREE"}) {
            // Each read returns exactly one 80-byte record, even into a 100-byte buffer.
            assertEquals(80, f.read(buf));
            assertArrayEquals(record(expected, 80), Arrays.copyOf(buf, 80));
        }
        assertEquals(-1, f.read(buf));
        assertEquals("FB", f.getRecfm());
        assertEquals(80, f.getLrecl());
        // The rejected write is not counted.
        assertEquals(3, f.getRecordCount());
        assertEquals(DSORG_PS, f.getDsorg());
        assertEquals(OPEN_MODE_RECORD, f.getOpenMode());
        f.close();
        // 3 × 80 = 240 bytes, with no separators between records.
        assertEquals(240, new File(DATASETS, "HLQ.TEST.DATA").length());
    }

    @Test
    public void variableRecordsAreLinesCutToTheBuffer() throws Exception {
        ZFile f = new ZFile("//'HLQ.TEST.VB'", "wb,type=record,recfm=VB,lrecl=12");
        // For VB, lrecl 12 less the 4-byte record descriptor word leaves 8 data bytes, so 8 fits
        // and 9 below does not. An empty record is allowed.
        f.write("12345678".getBytes());
        f.write(new byte[0]);
        // The file keeps records as lines, so a newline inside a record is refused as well.
        for (byte[] bad : new byte[][] {new byte[9], "A\nB".getBytes()}) {
            try {
                f.write(bad);
                fail();
            } catch (ZFileException expected) {
            }
        }
        f.close();
        assertEquals("12345678\n\n", new String(bytes(new File(DATASETS, "HLQ.TEST.VB"))));
        f = new ZFile("//'HLQ.TEST.VB'", "rb,type=record");
        byte[] buf = new byte[5];
        // A record longer than the buffer is cut to it: "12345" is returned and the rest of that
        // record is dropped. The next read returns the empty record as 0, then -1.
        assertEquals(5, f.read(buf));
        assertEquals("12345", new String(buf));
        assertEquals(0, f.read(buf));
        assertEquals(-1, f.read(buf));
        assertEquals("VB", f.getRecfm());
        f.close();
    }

    @Test
    public void unquotedNameGetsTheUserAsHlq() throws Exception {
        // An unquoted name gets the upper-cased user name as its high-level qualifier.
        new ZFile("//UNQUOTED.DATA", "w").close();
        String hlq = System.getProperty("user.name").toUpperCase();
        assertEquals(hlq, ZFile.getDefaultHLQ());
        assertTrue(new File(DATASETS, hlq + ".UNQUOTED.DATA").exists());
        // The lowercase name finds the same data set.
        assertTrue(ZFile.exists("//unquoted.data"));
    }

    @Test
    public void textRoundTripsThroughFileFactory() throws Exception {
        // Allocating and freeing leaves HLQ.TEXT.FB with FB lrecl 10, while the VB data set gets
        // its attributes on first write.
        ZFile.bpxwdyn("alloc fi(FBTEXT) da('HLQ.TEXT.FB') new recfm(f,b) lrecl(10)");
        ZFile.bpxwdyn("free fi(FBTEXT)");
        for (String dsn : new String[] {"//'HLQ.TEXT.VB'", "//'HLQ.TEXT.FB'"}) {
            BufferedWriter w = FileFactory.newBufferedWriter(dsn);
            w.write("caf\u00e9 au\n\nlait  \n");
            w.close();
            BufferedReader r = FileFactory.newBufferedReader(dsn);
            assertEquals("caf\u00e9 au", r.readLine());
            assertEquals("", r.readLine());
            assertEquals(dsn.endsWith("FB'") ? "lait" : "lait  ", r.readLine());
            assertNull(r.readLine());
            r.close();
        }
        // FB: each line a record padded with blanks
        assertEquals("caf\u00e9 au  " + "          " + "lait      ",
            new String(bytes(new File(DATASETS, "HLQ.TEXT.FB")), "UTF-8"));
        // The byte stream factories on a data set name pass the written bytes through unchanged.
        OutputStream out = FileFactory.newOutputStream("//'HLQ.TEXT.STREAM'");
        out.write("line\n".getBytes());
        out.close();
        InputStream in = FileFactory.newBufferedInputStream("//'HLQ.TEXT.STREAM'");
        assertEquals("line", new BufferedReader(new InputStreamReader(in)).readLine());
        in.close();
    }

    @Test
    public void localPathsGoThroughJavaIo() throws Exception {
        // A path without a leading // goes through java.io, so nothing appears under the data set
        // directory.
        File local = File.createTempFile("jzos", ".txt");
        BufferedWriter w = FileFactory.newBufferedWriter(local.getPath(), "UTF-8");
        w.write("local");
        w.close();
        assertEquals("local", FileFactory.newBufferedReader(local.getPath()).readLine());
        assertFalse(new File(DATASETS, local.getName()).exists());
        local.delete();
        try {
            // A null name is refused before any file is touched.
            FileFactory.newInputStream(null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(Messages.getString("FileFactory.FilenameNullError"), e.getMessage());
        }
    }

    @Test
    public void pdsMembersAndExists() throws Exception {
        ZFile.bpxwdyn("alloc fi(PDS) da('HLQ.PDS') new dsorg(po) recfm(v,b) lrecl(80)");
        // The member is created by writing to the quoted name inside the existing PDS.
        ZFile f = new ZFile("//'HLQ.PDS(MEM1)'", "w");
        f.write("member one\n".getBytes());
        assertEquals(DSORG_PDS_MEM, f.getDsorg());
        f.close();
        // The same member is reachable through the DD name with the member in parentheses.
        assertEquals("member one", FileFactory.newBufferedReader("//DD:PDS(MEM1)").readLine());
        assertTrue(ZFile.exists("//'HLQ.PDS(MEM1)'"));
        // dsExists takes a data set name without the // prefix. A missing member is false even
        // when its PDS exists.
        assertTrue(ZFile.dsExists("'HLQ.PDS'"));
        assertTrue(ZFile.exists("//'HLQ.PDS'"));
        assertFalse(ZFile.exists("//'HLQ.PDS(MEM2)'"));
        assertFalse(ZFile.dsExists("'HLQ.NO.PDS(MEM1)'"));
        assertFalse(ZFile.exists("//'HLQ.NO.SUCH'"));
        ZFile.bpxwdyn("free fi(PDS)");
    }

    @Test
    public void ddNamesOnDataSetsPathsAndDummies() throws Exception {
        ZFile f = new ZFile("//'HLQ.DD.DATA'", "wb,type=record,recfm=F,lrecl=4");
        f.write("ABCD".getBytes());
        f.close();
        ZFile.bpxwdyn("alloc fi(IN) da('HLQ.DD.DATA') shr");
        // ddExists accepts a lowercase name with a //dd: prefix, and also a bare name, as shown
        // after the free.
        assertTrue(ZFile.ddExists("//dd:in"));
        f = new ZFile("//DD:IN", "rb,type=record");
        byte[] buf = new byte[4];
        assertEquals(4, f.read(buf));
        assertEquals("ABCD", new String(buf));
        assertEquals(DEVICE_DISK, f.getDevice());
        f.close();
        ZFile.bpxwdyn("free fi(IN)");
        assertFalse(ZFile.ddExists("IN"));

        File path = new File(DATASETS.getParentFile(), "path.dd");
        path.delete();
        // A PATH allocation creates the file at once; the *DD: form below needs no leading //.
        ZFile.bpxwdyn("ALLOC FI(HFS) PATH('" + path + "')");
        assertTrue(path.exists());
        f = new ZFile("*DD:HFS", "w");
        f.write("hfs\n".getBytes());
        assertEquals(DEVICE_HFS, f.getDevice());
        assertEquals(DSORG_HFS, f.getDsorg());
        f.close();
        assertEquals("hfs\n", new String(bytes(path)));

        // The dummy name is SYS followed by five digits and is not yet allocated. Once it is
        // allocated, the next call gives a different name.
        String dd = ZFile.allocDummyDDName();
        assertTrue(dd.matches("SYS\\d{5}"));
        assertFalse(ZFile.ddExists(dd));
        ZFile.bpxwdyn("alloc fi(" + dd + ") dummy reu");
        assertFalse(dd.equals(ZFile.allocDummyDDName()));
        // On a DUMMY DD, writes are discarded and the first read hits end of file.
        f = new ZFile("//*DD:" + dd, "r+");
        f.write("dropped".getBytes());
        assertEquals(-1, f.read(buf));
        assertEquals(DEVICE_DUMMY, f.getDevice());
        f.close();
        // reu takes a DD name that is in use
        ZFile.bpxwdyn("alloc fi(" + dd + ") path('" + path + "') reu");
        // After reu, the DD name now reads the file written earlier through DD HFS.
        assertEquals("hfs", FileFactory.newBufferedReader("//DD:" + dd).readLine());
        ZFile.bpxwdyn("free fi(" + dd + ") resetpgm");
        ZFile.bpxwdyn("free fi(HFS)");
    }

    @Test
    public void positionsCountsReopenAndNames() throws Exception {
        ZFile f = new ZFile("//'HLQ.POS'", "wb+");
        f.write("0123456789".getBytes());
        // Flushes before tell, so the position reflects the 10 bytes written.
        f.flush();
        assertEquals(10, f.tell());
        assertEquals(MODE_FLAG_WRITE | MODE_FLAG_UPDATE, f.getModeFlags());
        assertEquals(OPEN_MODE_BINARY, f.getOpenMode());
        assertEquals("//'HLQ.POS'", f.getActualFilename());
        // 10 - 4 = 6. getPos saves that position, reading 2 bytes moves to 8, and -5 from the
        // current position gives 3.
        f.seek(-4, SEEK_END);
        byte[] pos = f.getPos();
        byte[] buf = new byte[2];
        assertEquals(2, f.read(buf));
        assertEquals("67", new String(buf));
        f.seek(-5, SEEK_CUR);
        assertEquals(3, f.tell());
        f.setPos(pos);
        assertEquals(6, f.tell());
        f.rewind();
        assertEquals(2, f.read(buf));
        assertEquals("01", new String(buf));
        // 10 bytes written plus two reads of 2 bytes gives 14.
        assertEquals(14, f.getByteCount());
        // Reopening with new options resets the byte count and mode flags; the file still holds
        // its 10 bytes.
        f.reopen("rb");
        assertEquals("rb", f.getOptions());
        assertEquals(MODE_FLAG_READ, f.getModeFlags());
        assertEquals(0, f.getByteCount());
        assertEquals(2, f.read(buf));
        assertEquals("01", new String(buf));
        f.close();
        assertEquals(10, new File(DATASETS, "HLQ.POS").length());
    }

    @Test
    public void removeAndRenameDataSetsAndMembers() throws Exception {
        new ZFile("//'HLQ.OLD'", "w,recfm=FB,lrecl=20").close();
        // Rename keeps the attributes, as lrecl 20 shows after reopening.
        ZFile.rename("//'HLQ.OLD'", "//'HLQ.NEW'");
        assertFalse(ZFile.exists("//'HLQ.OLD'"));
        ZFile f = new ZFile("//'HLQ.NEW'", "r");
        assertEquals(20, f.getLrecl());
        f.close();
        ZFile.remove("//'HLQ.NEW'");
        assertFalse(ZFile.exists("//'HLQ.NEW'"));
        assertFalse(new File(DATASETS, "HLQ.NEW.dcb").exists());

        // Writing through this DD creates member A in the new PDS; renaming and removing the
        // member leave the PDS in place.
        ZFile.bpxwdyn("alloc fi(RPDS) da('HLQ.RPDS(A)') new");
        new ZFile("//DD:RPDS", "w").close();
        ZFile.rename("//'HLQ.RPDS(A)'", "//'HLQ.RPDS(B)'");
        assertTrue(ZFile.exists("//'HLQ.RPDS(B)'"));
        assertFalse(ZFile.exists("//'HLQ.RPDS(A)'"));
        ZFile.remove("//'HLQ.RPDS(B)'");
        assertFalse(ZFile.exists("//'HLQ.RPDS(B)'"));
        assertTrue(ZFile.exists("//'HLQ.RPDS'"));
        ZFile.bpxwdyn("free fi(RPDS)");
        ZFile.remove("//'HLQ.RPDS'");
        assertFalse(ZFile.exists("//'HLQ.RPDS'"));
        try {
            // Removing a data set that is gone fails with errno 2.
            ZFile.remove("//'HLQ.RPDS'");
            fail();
        } catch (ZFileException e) {
            assertEquals(2, e.getErrno());
        }
    }

    @Test
    public void redirectStandardStreamsToDdNames() throws Exception {
        File out = new File(DATASETS.getParentFile(), "stdout.txt");
        File err = new File(DATASETS.getParentFile(), "stderr.txt");
        File in = new File(DATASETS.getParentFile(), "stdin.txt");
        FileOutputStream fill = new FileOutputStream(in);
        fill.write("input\n".getBytes());
        fill.close();
        ZFile.bpxwdyn("alloc fi(STDOUT) path('" + out + "')");
        ZFile.bpxwdyn("alloc fi(STDERR) path('" + err + "')");
        PrintStream sysout = System.out;
        PrintStream syserr = System.err;
        InputStream sysin = System.in;
        try {
            // The first run has no STDIN DD, so System.in is at end at once; the second run reads
            // 'i' from the file.
            for (int run = 0; run < 2; run++) {
                if (run == 1) {
                    ZFile.bpxwdyn("alloc fi(STDIN) path('" + in + "')");
                }
                ZUtil.redirectStandardStreams();
                System.out.println("out \u00e9");
                System.err.print("err");
                assertEquals(run == 0 ? -1 : 'i', System.in.read());
                System.out.close();
                System.err.close();
                System.in.close();
            }
        } finally {
            // Restores the JVM's own streams even when an assertion fails.
            System.setOut(sysout);
            System.setErr(syserr);
            System.setIn(sysin);
            for (String dd : new String[] {"STDOUT", "STDERR", "STDIN"}) {
                ZFile.bpxwdyn("free fi(" + dd + ")");
            }
        }
        // Stdout is written in the platform encoding. Only one copy remains although both runs
        // printed, so the first run's output does not stay in the file.
        assertEquals("out \u00e9\n", new String(bytes(out), ZUtil.getDefaultPlatformEncoding()));
        assertEquals("err", new String(bytes(err)));
    }

    @Test
    public void securityManagerRefusesReadWriteAndRemove() throws Exception {
        new ZFile("//'HLQ.SECURE'", "w").close();
        ZFile.bpxwdyn("alloc fi(SECDD) da('HLQ.SECURE') old");
        // Each expected name is the canonical form of the one the runnable uses: quotes dropped,
        // DD names upper-cased with a //DD: prefix, and an unquoted name given the default HLQ.
        ZUtilTest.denied("//HLQ.SECURE", "read", new Runnable() {
            public void run() {
                open("//'HLQ.SECURE'", "rb");
            }
        });
        ZUtilTest.denied("//DD:SECDD", "write", new Runnable() {
            public void run() {
                open("dd:secdd", "wb");
            }
        });
        String hlq = ZFile.getDefaultHLQ();
        ZUtilTest.denied("//" + hlq + ".SECURE", "delete", new Runnable() {
            public void run() {
                try {
                    ZFile.remove("//SECURE");
                } catch (ZFileException e) {
                    throw new AssertionError(e);
                }
            }
        });
        ZFile.bpxwdyn("free fi(SECDD)");
    }

    /**
     * Wraps the checked ZFileException so the open fits inside Runnable.run.
     */
    private static void open(String name, String mode) {
        try {
            new ZFile(name, mode).close();
        } catch (ZFileException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void errorPaths() throws Exception {
        try {
            new ZFile("//'HLQ.MISSING'", "rb");
            fail();
        } catch (ZFileException e) {
            assertEquals("//'HLQ.MISSING'", e.getFileName());
            assertEquals(2, e.getErrno());
            // The message is the file name, the failing call, the errno text and errno=2.
            assertTrue(e.getMessage(), e.getMessage().startsWith("//'HLQ.MISSING': ")
                && e.getMessage().contains(" - No such file or directory errno=2"));
        }
        // A single leading slash and three leading slashes are both rejected as file names.
        for (String name : new String[] {"/x", "///x"}) {
            try {
                new ZFile(name, "r");
                fail(name);
            } catch (ZFileException e) {
                assertEquals(name + ": " + Messages.getString("ZFile.InvalidFilename"), e.getMessage());
            }
        }
        // The commands name a missing data set, a DD name that is not allocated, an unclosed
        // parenthesis and an unknown verb; each must fail with a non-zero rc.
        for (String cmd : new String[] {"alloc fi(NONE) da('HLQ.MISSING') shr", "free fi(NONE)",
                "alloc fi(BAD) da('HLQ.X'", "hello", "alloc fi(POS) da('HLQ.POS') new"}) {
            try {
                ZFile.bpxwdyn(cmd);
                fail(cmd);
            } catch (RcException e) {
                assertTrue(cmd, e.getRc() != 0);
            }
        }
        ZFile f = new ZFile("//'HLQ.CLOSED'", "w");
        f.close();
        // A second close passes, but I/O after close throws IllegalStateException.
        f.close();
        try {
            f.write(new byte[1]);
            fail();
        } catch (IllegalStateException e) {
            assertEquals(Messages.getString("ZFile.NoNativeFileInfo"), e.getMessage());
        }
    }
}
