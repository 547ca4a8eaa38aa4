/*
 * Unit tests for the byte helpers in ByteUtil and for ZFileException's message and code fields.
 * They cover big-endian int and long packing into and out of byte arrays with length checks,
 * packed decimal unpacking, and hex dumps. Each test builds small arrays and compares exact
 * results.
 */
package com.ibm.jzos;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.Test;

public class ByteUtilTest {

    @Test
    public void intConversions() {
        // -2 in two's complement is FFFFFFFE, with the most significant byte stored first.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE}, ByteUtil.intAsBytes(-2));
        byte[] data = new byte[6];
        ByteUtil.putInt(0x01020304, data, 1);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 0}, data);
        assertEquals(0x01020304, ByteUtil.bytesAsInt(data, 1, 4));
        // Bytes 2 and 3 are 0x02 and 0x03, so a two-byte read yields 0x0203.
        assertEquals(0x0203, ByteUtil.bytesAsInt(data, 2, 2));
        assertEquals(-2, ByteUtil.bytesAsInt(ByteUtil.intAsBytes(-2)));
        try {
            // Five bytes cannot fit an int, so this length is refused.
            ByteUtil.bytesAsInt(data, 0, 5);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void longConversions() {
        byte[] data = new byte[10];
        ByteUtil.putLong(0x0102030405060708L, data, 1);
        assertEquals(0x0102030405060708L, ByteUtil.bytesAsLong(data, 1, 8));
        ByteUtil.putLong(-1L, data, 0, 3);     // the low-order bytes of the value
        // A three-byte read is not sign-extended: FF FF FF comes back as 0xFFFFFF, not -1.
        assertEquals(0xFFFFFFL, ByteUtil.bytesAsLong(data, 0, 3));
        // Index 3 still holds 0x03 from the first putLong at offset 1, so the three-byte put left
        // the next byte alone.
        assertEquals(3, data[3]);
        try {
            ByteUtil.putLong(1L, data, 0, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            ByteUtil.bytesAsLong(data, 0, 9);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void packedDecimal() {
        // The low nibble of each field's last byte is its sign: 5C gives +12345, 5D gives -12345,
        // and 00 7B gives -7. With the sign flag false, all four nibbles of 12 34 are digits.
        byte[] packed = {0x12, 0x34, 0x5C, 0x12, 0x34, 0x5D, 0x00, 0x7B, 0x12, 0x34};
        assertEquals(12345L, ByteUtil.unpackLong(packed, 0, 3, true));
        assertEquals(-12345L, ByteUtil.unpackLong(packed, 3, 3, true));
        assertEquals(-7L, ByteUtil.unpackLong(packed, 6, 2, true));
        assertEquals(1234L, ByteUtil.unpackLong(packed, 8, 2, false));
    }

    @Test
    public void hexDump() throws Exception {
        byte[] data = {0, 1, 2, 3, (byte) 0xFF, 0x7F};
        StringWriter w = new StringWriter();
        ByteUtil.dumpHex("label", data, 1, 5, 4, w);
        // Each line's prefix is the array index of its first byte, four bytes per line from offset
        // 1.
        assertEquals("label\n0x0001: 010203ff\n0x0005: 7f\n", w.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteUtil.dumpHex(null, data, out);
        // With no label there is no label line, and the six bytes share one line with a space
        // after each group of four.
        assertEquals("0x0000: 00010203 ff7f\n", out.toString());
        // Only the last four hex digits of 0x12345 are kept, and 5 is zero-padded.
        assertEquals("2345", ByteUtil.toHexString(0x12345, 4));
        assertEquals("0005", ByteUtil.toHexString(5, 4));
    }

    @Test
    public void zFileExceptionMessageAndAmrcFields() {
        ZFileException e = new ZFileException("//'A.B'", "fread() failed", "I/O error", 5, 0x1f, 3,
            new byte[] {0x12, 0x34, 0x56, 0x78});
        assertEquals("//'A.B': fread() failed - I/O error errno=5 errno2=0x1f last_op=3", e.getMessage());
        // The four bytes are read as one int, as two halves, and as their three low bytes.
        assertEquals(0x12345678, e.getErrorCode());
        assertEquals(0x1234, e.getAbendCode());
        assertEquals(0x5678, e.getAbendRc());
        assertEquals(0x34, e.getFeedbackRc());
        assertEquals(0x56, e.getFeedbackFtncd());
        assertEquals(0x78, e.getFeedbackFdbk());
        assertEquals(0x1234, e.getAllocSvc99Info());
        assertEquals(0x5678, e.getAllocSvc99Error());
        e = new ZFileException("/x", "invalid", 99);
        // The short constructor gives only name and message, and the error code and errno stay 0.
        assertEquals("/x: invalid", e.getMessage());
        assertEquals(0, e.getErrorCode());
        assertEquals(0, e.getErrno());
    }
}
