package com.ibm.jzos;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Static utility methods for manipulating byte arrays and dumping byte
 * contents.
 */
public class ByteUtil {

    /**
     * Convert an integer value in to a 4-byte byte array.
     * @param value the int value to convert
     * @return 4 byte array
     */
    public static byte[] intAsBytes(int value) {
        byte[] data = new byte[4];
        data[0] = (byte) ((value >>> 24) & 0xff);
        data[1] = (byte) ((value >>> 16) & 0xff);
        data[2] = (byte) ((value >>> 8) & 0xff);
        data[3] = (byte) (value & 0xff);
        return data;
    }

    /**
     * Write an integer value into a byte[], starting at the given offset.
     *
     * @param value the int value to write
     * @param data  the array to write the int bytes to
     * @param pos   offset into the array
     * @throws ArrayIndexOutOfBoundsException if pos &lt; 0, pos > array length - 4
     */
    public static void putInt(int value, byte[] data, int pos) {
        data[pos]     = (byte) ((value >>> 24) & 0xff);
        data[pos + 1] = (byte) ((value >>> 16) & 0xff);
        data[pos + 2] = (byte) ((value >>> 8) & 0xff);
        data[pos + 3] = (byte) (value & 0xff);
    }

    /**
     * Write a long value into a field of given length, in a byte[] beginning
     * at the given offset.
     *
     * @param value  the long value to write
     * @param data   the array to write the long bytes to
     * @param pos    offset into the array
     * @param length number of bytes
     * @throws ArrayIndexOutOfBoundsException if pos less than 0 or greater than array length - length
     */
    public static void putLong(long value, byte[] data, int pos, int length) {
        if (length < 1) throw new IllegalArgumentException("Invalid length");
        int end = pos + length - 1;
        for (int i = end; i >= pos; --i) {
            data[i] = (byte) (value & 0xff);
            value >>>= 8;
        }
    }

    /**
     * Write a long value into an 8-byte field in a byte[] beginning
     * at the given offset.
     *
     * @param value  the long value to write
     * @param data   the array to write the long bytes to
     * @param pos    offset into the array
     * @throws ArrayIndexOutOfBoundsException if pos less than 0 or greater than array length - 8
     */
    public static void putLong(long value, byte[] data, int pos) {
        putLong(value, data, pos, 8);
    }

    /**
     * Convert a byte array containing a 4-byte integer value to an int.
     * @param data 4-byte byte array
     * @return array contents as an int
     */
    public static int bytesAsInt(byte[] data) {
        return bytesAsInt(data, 0, data.length);
    }

    /**
     * Convert up to four bytes of data into an int.
     *
     * @param data   byte array
     * @param offset start byte
     * @param length number of bytes
     * @return specified byte array contents as an int
     */
    public static int bytesAsInt(byte[] data, int offset, int length) {
        if (length > 4) throw new IllegalArgumentException(
            "Only 4 or fewer bytes can fit into an int");

        int value = 0;
        int end = offset + length;
        for (int i = offset; i < end; ++i) {
            value = (value << 8) | (data[i] & 0xff);
        }
        return value;
    }

    /**
     * Convert a byte array containing an 8-byte long value into a long.
     * @param data 8-byte byte array
     * @return array contents as a long
     */
    public static long bytesAsLong(byte[] data) {
        return bytesAsLong(data, 0, data.length);
    }

    /**
     * Convert up to eight bytes of data into a long.
     *
     * @param data   byte array
     * @param offset start byte
     * @param length number of bytes
     * @return specified byte array contents as a long
     */
    public static long bytesAsLong(byte[] data, int offset, int length) {
        if (length > 8) throw new IllegalArgumentException(
            "Only 8 or fewer bytes can fit into a long");

        long value = 0;
        int end = offset + length;
        for (int i = offset; i < end; ++i) {
            value = (value << 8) | (data[i] & 0xff);
        }
        return value;
    }

    /**
     * Unpack a long value from a packed decimal byte array
     *
     * @param data byte array
     * @param pos  start position
     * @param len  number of bytes to unpack
     * @param signed  true for a signed value
     * @return specified byte array contents as a long
     */
    public static long unpackLong(byte [] data, int pos, int len, boolean signed) {
        long l = 0L;
        for (int i = 0; i < len; i++) {
            // Pick up both nibbles of the byte, left to right
            int hi = (data[pos+i] >>> 4) & 0x0f;
            int lo = data[pos+i] & 0x0f;
            // If last byte check for sign if signed
            if ((i == (len-1)) && signed) {
                l = l * 10 + hi;
                // 0xD or 0xB marks a negative value
                if (lo == 13 || lo == 11) {
                    l = -l;
                }
            } else {
                l = l * 100 + hi * 10 + lo;
            }
         }
         return l;
    }

    /**
     * Dump the contents of a buffer onto an {@link OutputStream} in hex.
     *
     * @param label label
     * @param data byte array
     * @param outs stream
     * @throws IOException if an I/O error occurs
     */
    public static void dumpHex(String label, byte [] data, OutputStream outs)
        throws IOException
    {
        Writer wtr = new BufferedWriter(new OutputStreamWriter(outs));
        dumpHex(label, data, 0, data.length, 32, wtr);
        wtr.flush();
    }

    /**
     * Dump the contents of a buffer onto an {@link OutputStream} in hex.
     *
     * @param label label
     * @param data byte array
     * @param outs stream
     * @param encoding encoding name
     * @throws IOException if an I/O error occurs
     */
    public static void dumpHex(String label, byte [] data, OutputStream outs, String encoding)
        throws IOException
    {
        Writer wtr = new BufferedWriter(new OutputStreamWriter(outs, encoding));
        dumpHex(label, data, 0, data.length, 32, wtr);
        wtr.flush();
    }

    /**
     * Dump the contents of a buffer to a character {@link Writer} in hex.
     *
     * @param label label
     * @param data byte array
     * @param wtr character stream
     * @throws IOException if an I/O error occurs
     */
    public static void dumpHex(String label, byte [] data, Writer wtr)
        throws IOException
    {
        dumpHex(label, data, 0, data.length, 32, wtr);
    }

    /**
     * Dump the contents of a buffer to a character {@link Writer} in hex.
     *
     * @param label label
     * @param data byte array
     * @param offset region start
     * @param length region length
     * @param bytesPerLine number of bytes per line
     * @param out character stream
     */
    public static void dumpHex(
        String label,
        byte [] data,
        int offset,
        int length,
        int bytesPerLine,
        Writer out) throws IOException
    {
        if ( label != null ) {
            out.write(label);
            out.write("\n");
        }
        int end = offset+length;
        int addrDigits = 4;
        if ( end >= 64*1024 ) {
            addrDigits = 8;
        }
        boolean firstLine = true;
        for ( int i = 0; i < length; i++ ) {
            if ( i%bytesPerLine == 0) {
                if ( firstLine ) {
                    firstLine = false;
                } else {
                    out.write("\n");
                }
                out.write("0x");
                out.write(toHexString(offset+i, addrDigits));
                out.write(": ");
            } else if ( i%4 == 0 ) {
                out.write(" ");
            }
            out.write(toHexString(data[offset+i],2));
        }
        out.write("\n");
    }

    /**
     * Convert an integer to a hex string of the given number of digits,
     * padding with leading zeroes or keeping only the low-order digits.
     *
     * @param i the integer
     * @param digits number of hex digits
     * @return the hex string
     */
    public static String toHexString(int i, int digits) {
        String h = Integer.toHexString(i);
        int len = h.length();
        if (len < digits) {
            return "000000000000000000000000000000000000".substring(0, digits-len) + h;
        } else if ( len > digits ) {
            return h.substring(len-digits);
        }
        return h;
    }

}
