/*
 * Converts between character-column bytes and Java text in one charset, fixed at construction:
 * decode and encode handle whole values, toAsciiStream and toReader handle streamed ones.
 */
package gartetec.oracleutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Turns the bytes of a character column into text in the charset the server sent them in.
 */
public class CharsetConverter {

    public static final String EMPTY = "";

    public final Charset charset;

    public CharsetConverter(Charset charset) {
        this.charset = charset;
    }

    public String decode(byte[] bytes, int offset, int length) throws UtilException {
        // Bytes that are not valid in the charset become the charset's replacement character
        // rather than raising an error.
        return new String(bytes, offset, length, charset);
    }

    public byte[] encode(String text) {
        return text.getBytes(charset);
    }

    public InputStream toAsciiStream(InputStream in) throws UtilException {
        try {
            // Reads the whole stream into memory, decodes it, then re-encodes it as US-ASCII,
            // where any character outside ASCII becomes '?'.
            return new ByteArrayInputStream(new String(in.readAllBytes(), charset).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new UtilException(e.getMessage(), e);
        }
    }

    public Reader toReader(InputStream in) throws UtilException {
        return new InputStreamReader(in, charset);
    }
}
