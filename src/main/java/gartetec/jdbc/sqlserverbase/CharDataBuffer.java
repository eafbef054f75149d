package gartetec.jdbc.sqlserverbase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;

import gartetec.jdbc.sqlserver.CursorBuffer;
import gartetec.sqlserverutil.CharsetConverter;
import gartetec.sqlserverutil.UtilException;

/**
 * Collects the text of a long value. Chunks are kept as bytes and decoded together, so a character
 * split between two chunks decodes whole.
 */
public class CharDataBuffer {

    private final StringBuilder text;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private CharsetConverter pendingConverter;
    final ErrorFactory exceptions;

    public CharDataBuffer(int capacity, ErrorFactory exceptions) {
        text = new StringBuilder(capacity);
        this.exceptions = exceptions;
    }

    public void clear() {
        text.setLength(0);
        pending.reset();
    }

    /**
     * Reads length bytes of text in the converter's character set, through the scratch buffer.
     */
    public void appendChunk(CursorBuffer buffer, CharsetConverter converter, int length, byte[] scratch)
            throws UtilException {
        pendingConverter = converter;
        while (length > 0) {
            int n = Math.min(length, scratch.length);
            buffer.readBytes(scratch, 0, n);
            pending.write(scratch, 0, n);
            length -= n;
        }
    }

    public void appendFrom(Reader reader) throws UtilException {
        char[] chars = new char[4096];
        try {
            for (int n = reader.read(chars); n >= 0; n = reader.read(chars)) {
                text.append(chars, 0, n);
            }
        } catch (IOException e) {
            throw new UtilException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        if (pending.size() > 0) {
            byte[] bytes = pending.toByteArray();
            text.append(pendingConverter.toString(bytes, 0, bytes.length));
            pending.reset();
        }
        return text.toString();
    }
}
