package gartetec.db2util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Turns characters into the bytes of one character set and back.
 */
public class CharConverter {

    private final Charset charset;

    public CharConverter(String charsetName) {
        charset = Charset.forName(charsetName);
    }

    /**
     * Decodes len bytes into dst at dOff; returns the number of chars written.
     */
    public int toChars(byte[] src, int off, int len, char[] dst, int dOff) throws UtilException {
        try {
            CharsetDecoder decoder = charset.newDecoder();
            CharBuffer chars = decoder.decode(ByteBuffer.wrap(src, off, len));
            int n = chars.remaining();
            chars.get(dst, dOff, n);
            return n;
        } catch (CharacterCodingException | RuntimeException e) {
            throw new UtilException(e);
        }
    }

    /**
     * Encodes len chars into dst at dOff; returns the number of bytes written.
     */
    public int toBytes(char[] src, int off, int len, byte[] dst, int dOff) throws UtilException {
        try {
            CharsetEncoder encoder = charset.newEncoder();
            ByteBuffer bytes = encoder.encode(CharBuffer.wrap(src, off, len));
            int n = bytes.remaining();
            bytes.get(dst, dOff, n);
            return n;
        } catch (CharacterCodingException | RuntimeException e) {
            throw new UtilException(e);
        }
    }

    public byte[] toBytes(String value) {
        return value.getBytes(charset);
    }

    public String toString(byte[] src, int off, int len) {
        return new String(src, off, len, charset);
    }
}
