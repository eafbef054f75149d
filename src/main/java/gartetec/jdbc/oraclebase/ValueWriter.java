package gartetec.jdbc.oraclebase;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Where a value writes itself to be kept, null flag first.
 */
public interface ValueWriter {

    void writeBoolean(boolean value) throws SQLException;

    void writeString(String value) throws SQLException;

    void writeStream(InputStream stream, boolean copy) throws SQLException;
}
