package gartetec.jdbc.oraclebase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A binary stream set as a parameter; start reads it, up to its length (-1: to its end).
 */
public class InputStreamWrapper {

    final InputStream stream;
    final long length;
    final ExceptionFactory errors;
    byte[] bytes;

    public InputStreamWrapper(InputStream stream, long length, BaseConnection connection, ExceptionFactory errors) {
        this.stream = stream;
        this.length = length;
        this.errors = errors;
    }

    public void start() throws SQLException {
        try {
            bytes = length < 0 ? stream.readAllBytes() : stream.readNBytes((int) length);
        } catch (IOException e) {
            throw errors.wrap(e);
        }
    }
}
