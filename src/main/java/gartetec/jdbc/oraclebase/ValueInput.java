package gartetec.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * Gives back the state that a ValueOutput kept.
 */
public interface ValueInput {

    int readInt() throws SQLException;
}
