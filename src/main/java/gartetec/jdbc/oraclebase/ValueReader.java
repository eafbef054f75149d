package gartetec.jdbc.oraclebase;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Gives back a value that a ValueWriter kept.
 */
public interface ValueReader {

    boolean readBoolean() throws SQLException;

    String readString() throws SQLException;

    InputStream readStream() throws SQLException;
}
