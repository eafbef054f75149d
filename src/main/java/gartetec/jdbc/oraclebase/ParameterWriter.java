package gartetec.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * Where a value writes itself to be kept, null flag first.
 */
public interface ParameterWriter {

    void writeIsNull(boolean isNull) throws SQLException;

    void writeBytes(byte[] bytes, boolean copy) throws SQLException;

    void writeCharacters(char[] chars) throws SQLException;
}
