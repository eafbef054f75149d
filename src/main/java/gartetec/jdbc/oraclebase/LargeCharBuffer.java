/*
 * Holds text in a StringBuilder capped at maxLength characters: write overwrites or extends it and
 * pads any gap with NUL characters, truncate only shortens it, load appends all that a Reader
 * yields, and read copies a 1-based range out.
 */
package gartetec.jdbc.oraclebase;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * A growable text of at most maxLength characters; positions to read from are 1-based.
 */
public class LargeCharBuffer {

    final int maxLength;
    final ExceptionFactory exceptions;
    final StringBuilder chars = new StringBuilder();

    public LargeCharBuffer(int maxLength, ExceptionFactory exceptions) {
        this.maxLength = maxLength;
        this.exceptions = exceptions;
    }

    public void truncate(long length) {
        chars.setLength((int) Math.min(length, chars.length()));
    }

    public long length() {
        return chars.length();
    }

    /**
     * Here position is a 0-based index: for "abcdef", write(2, "XY") gives "abXYef" and write(6,
     * "gh") appends to give "abcdefgh"; with maxLength 7 the last step then cuts that to
     * "abcdefg".
     */
    public void write(long position, char[] text) {
        chars.setLength((int) Math.max(position, chars.length()));
        chars.replace((int) position, (int) Math.min(position + text.length, chars.length()), new String(text));
        chars.setLength(Math.min(chars.length(), maxLength));
    }

    /**
     * For example, read(buf, 0, 1, 3) copies the first three characters into buf.
     */
    public void read(char[] buf, int offset, long position, int length) {
        chars.getChars((int) position - 1, (int) position - 1 + length, buf, offset);
    }

    public void load(Reader reader) throws SQLException {
        try {
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) {
                chars.append(buf, 0, n);
            }
        } catch (IOException e) {
            throw exceptions.wrap(e);
        }
    }

    public char[] getContents() {
        return chars.toString().toCharArray();
    }
}
