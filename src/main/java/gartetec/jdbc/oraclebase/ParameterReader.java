package gartetec.jdbc.oraclebase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Gives back a value that a ParameterWriter kept, null flag first.
 */
public interface ParameterReader {

    boolean readIsNull() throws SQLException;

    InputStream readBinaryStream() throws SQLException;

    Reader readCharacterStream() throws SQLException;
}
