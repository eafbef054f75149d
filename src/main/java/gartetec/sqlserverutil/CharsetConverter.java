package gartetec.sqlserverutil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Converts between a server character set and Java strings.
 */
public class CharsetConverter {

    final Charset charset;

    public CharsetConverter(Charset charset) {
        this.charset = charset;
    }

    /**
     * 1: the bytes of a long value may be decoded chunk by chunk as they arrive.
     */
    public int getKind() {
        return 1;
    }

    public String toString(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, charset);
    }

    public byte[] getBytes(String value) {
        return value.getBytes(charset);
    }

    public Reader createReader(InputStream in) {
        return new InputStreamReader(in, charset);
    }
}
