package gartetec.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * Where a value writes its state to be kept.
 */
public interface ValueOutput {

    void writeInt(int value) throws SQLException;
}
