/*
 * Reads a character stream set as a parameter into text: load takes chunks of up to 4096
 * characters, never asking for more than what is left of length, until the length is reached or
 * read returns 0 or -1; a length of 5000 asks for 4096, then 904.
 */
package gartetec.jdbc.oraclebase;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * A character stream set as a parameter; load reads it, up to its length (-1: to its end).
 */
public class ReaderWrapper {

    final Reader reader;
    final long length;
    final ExceptionFactory errors;
    /**
     * Null until load has run.
     */
    String text;

    public ReaderWrapper(Reader reader, long length, BaseConnection connection, ExceptionFactory errors) {
        this.reader = reader;
        this.length = length;
        this.errors = errors;
    }

    public void load() throws SQLException {
        StringBuilder chars = new StringBuilder();
        char[] buf = new char[4096];
        try {
            for (int n; (length < 0 || chars.length() < length)
                    && (n = reader.read(buf, 0, (int) Math.min(buf.length, length < 0 ? buf.length : length - chars.length()))) > 0; ) {
                chars.append(buf, 0, n);
            }
        } catch (IOException e) {
            // An IOException leaves as an SQLException from errors.
            throw errors.wrap(e);
        }
        text = chars.toString();
    }
}
