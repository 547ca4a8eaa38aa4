/*
 * Tests ZFile on VSAM key-sequenced data sets: key order against write order, locate by full key,
 * generic key and relative byte address with forward and backward reads, update, delete and
 * duplicate keys. ksds allocates a KSDS under a DD named for the test, loads it and returns it
 * reopened for record reads and updates. read returns the 8-byte key of the next record, or null
 * at end. Each test frees its DD at the end.
 */
package com.ibm.jzos;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ZFileVsamTest implements ZFileConstants {

    private static ZFile ksds(String dd, String... keys) throws Exception {
        // With keylen 8 and keyoff 0, each record's first 8 bytes are its key, so every record
        // text starts with its key.
        ZFile.bpxwdyn("alloc fi(" + dd + ") da('HLQ.TEST." + dd + "') new recorg(ks) keylen(8) keyoff(0) lrecl(80)");
        ZFile f = new ZFile("//DD:" + dd, "wb,type=record");
        for (String key : keys) {
            f.write((key + " record").getBytes());
        }
        f.close();
        // rb+ allows reads, updates, deletes and inserts on the returned file.
        return new ZFile("//DD:" + dd, "rb+,type=record");
    }

    private static String read(ZFile f) throws Exception {
        byte[] buf = new byte[80];
        int n = f.read(buf);
        // Only the key part of the buffer is returned.
        return n < 0 ? null : new String(buf, 0, 8);
    }

    @Test
    public void recordsWrittenOutOfOrderReadBackInKeyOrder() throws Exception {
        // Written as C, A, D, B; read back sorted.
        ZFile f = ksds("KSORDER", "CCCCCCCC", "AAAAAAAA", "DDDDDDDD", "BBBBBBBB");
        for (String key : new String[] {"AAAAAAAA", "BBBBBBBB", "CCCCCCCC", "DDDDDDDD", null}) {
            assertEquals(key, read(f));
        }
        assertEquals(VSAM_TYPE_KSDS, f.getVsamType());
        assertEquals(8, f.getVsamKeyLength());
        assertEquals(DSORG_VSAM, f.getDsorg());
        f.close();
        // An ordinary sequential data set reports NOTVSAM.
        f = new ZFile("//'HLQ.TEST.SEQ'", "w");
        assertEquals(VSAM_TYPE_NOTVSAM, f.getVsamType());
        f.close();
        ZFile.bpxwdyn("free fi(KSORDER)");
    }

    @Test
    public void locateByKey() throws Exception {
        ZFile f = ksds("KSLOC", "AAAAAAAA", "BBBBBBBB", "BBBBCCCC", "DDDDDDDD");
        assertTrue(f.locate("BBBBCCCC".getBytes(), LOCATE_KEY_EQ));
        assertEquals("BBBBCCCC", read(f));
        // An absent key returns false instead of throwing.
        assertFalse(f.locate("CCCCCCCC".getBytes(), LOCATE_KEY_EQ));
        // The one-byte generic key "C" matches no record, so the first key at or above it is
        // DDDDDDDD; nothing is at or above "E".
        assertTrue(f.locate("C".getBytes(), LOCATE_KEY_GE));
        assertEquals("DDDDDDDD", read(f));
        assertFalse(f.locate("E".getBytes(), LOCATE_KEY_GE));
        // FIRST and LAST ignore the key, so an empty one is passed.
        assertTrue(f.locate(new byte[0], LOCATE_KEY_FIRST));
        assertEquals("AAAAAAAA", read(f));
        assertTrue(f.locate(new byte[0], LOCATE_KEY_LAST));
        assertEquals("DDDDDDDD", read(f));
        // a generic key read backwards starts at its last record
        assertTrue(f.locate("xxBBBB".getBytes(), 2, 4, LOCATE_KEY_EQ_BWD));
        assertEquals(Arrays.asList("BBBBCCCC", "BBBBBBBB", "AAAAAAAA", null),
            Arrays.asList(read(f), read(f), read(f), read(f)));
        f.close();
        ZFile.bpxwdyn("free fi(KSLOC)");
    }

    @Test
    public void relativeByteAddressLeadsBackToTheRecord() throws Exception {
        ZFile f = ksds("KSRBA", "AAAAAAAA", "BBBBBBBB", "CCCCCCCC");
        read(f);
        read(f);
        long rba = f.getVsamRBA();
        // The RBA is that of the last record read: records are 80 bytes apart, so the second one
        // starts at 80.
        assertEquals(80, rba);
        read(f);
        assertTrue(f.locate(rba, LOCATE_RBA_EQ));
        assertEquals("BBBBBBBB", read(f));
        assertTrue(f.locate(rba, LOCATE_RBA_EQ_BWD));
        // Read backwards from that address, BBBBBBBB comes first and then AAAAAAAA.
        assertEquals(Arrays.asList("BBBBBBBB", "AAAAAAAA"), Arrays.asList(read(f), read(f)));
        // Three records end at 240, so no record starts at 800.
        assertFalse(f.locate(800, LOCATE_RBA_EQ));
        try {
            // -1 is not a valid unsigned 32-bit address and is refused before any lookup.
            f.locate(-1L, LOCATE_RBA_EQ);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(Messages.getString("ZFile.InvalidUnsignedInt"), e.getMessage());
        }
        f.close();
        ZFile.bpxwdyn("free fi(KSRBA)");
    }

    @Test
    public void updateDeleteAndDuplicateKey() throws Exception {
        ZFile f = ksds("KSUPD", "AAAAAAAA", "BBBBBBBB", "CCCCCCCC");
        try {
            // Inserting an existing key fails with errno 17.
            f.write("BBBBBBBB again".getBytes());
            fail();
        } catch (ZFileException e) {
            assertEquals(17, e.getErrno());
        }
        assertTrue(f.locate("BBBBBBBB".getBytes(), LOCATE_KEY_EQ));
        read(f);
        // update rewrites the record just read and keeps its key.
        f.update("BBBBBBBB updated".getBytes());
        // The insert goes in by key, and the current position stays after BBBBBBBB.
        f.write("AAAAAAAB inserted before the position".getBytes());
        assertEquals("CCCCCCCC", read(f));
        assertTrue(f.locate("AAAAAAAA".getBytes(), LOCATE_KEY_EQ));
        read(f);
        // delrec removes the record just read, AAAAAAAA, and the next read continues after it.
        f.delrec();
        assertEquals("AAAAAAAB", read(f));
        f.delrec();
        f.close();
        f = new ZFile("//'HLQ.TEST.KSUPD'", "rb,type=record");
        byte[] buf = new byte[80];
        // The 16-byte update still reads back as a full 80-byte record.
        assertEquals(80, f.read(buf));
        assertEquals("BBBBBBBB updated", new String(buf, 0, 16));
        assertEquals("CCCCCCCC", read(f));
        assertNull(read(f));
        f.close();
        ZFile.bpxwdyn("free fi(KSUPD)");
    }
}
