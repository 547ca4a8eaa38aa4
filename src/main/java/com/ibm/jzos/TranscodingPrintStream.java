package com.ibm.jzos;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * A PrintStream whose output is written in a given encoding.
 * <p>
 * With transcoding enabled, bytes written with the <code>write</code> methods
 * are taken to be in the JVM's default encoding and are transcoded to the
 * given encoding; a multibyte sequence split across writes waits for its rest.
 * Text printed is encoded in the default encoding and takes the same single
 * transcoding.  With transcoding disabled, text is encoded in the given
 * encoding and bytes written pass unchanged.
 */
public class TranscodingPrintStream extends PrintStream {

    /**
     * @param out the stream that receives the encoded bytes
     * @param autoFlush flush on println, on a byte array written and on a newline
     * @param encoding the encoding of the bytes written to <code>out</code>
     * @param enableTranscoding true to transcode bytes written raw
     * @throws UnsupportedEncodingException if the encoding is not supported
     */
    public TranscodingPrintStream(OutputStream out, boolean autoFlush,
            String encoding, boolean enableTranscoding)
            throws UnsupportedEncodingException {
        super(enableTranscoding ? new Transcoder(out, charset(encoding)) : out, autoFlush,
              enableTranscoding ? Charset.defaultCharset().name() : encoding);
    }

    private static Charset charset(String encoding) throws UnsupportedEncodingException {
        try {
            return Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    /**
     * Decodes the bytes written in the default encoding and writes them
     * encoded in the target encoding.
     */
    private static class Transcoder extends FilterOutputStream {
        private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        private final Charset target;
        private ByteBuffer pending = ByteBuffer.allocate(0);

        Transcoder(OutputStream out, Charset target) {
            super(out);
            this.target = target;
        }
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }
        public void write(byte[] b, int off, int len) throws IOException {
            ByteBuffer in = ByteBuffer.allocate(pending.remaining() + len);
            in.put(pending).put(b, off, len).flip();
            CharBuffer chars = CharBuffer.allocate(
                (int) (in.remaining() * decoder.maxCharsPerByte()) + 1);
            decoder.decode(in, chars, false);
            pending = in;   // an incomplete sequence waits for its rest
            chars.flip();
            ByteBuffer bytes = target.encode(chars);
            out.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
        }
    }
}
