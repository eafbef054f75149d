package gartetec.jdbc.sqlserver.tds;

import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseWarnings;

/**
 * The transaction state of the session, as far as the driver follows it.
 */
public class TransactionState {

    /**
     * Brings the state in line with the server's after a COMMIT or ROLLBACK inside the SQL.
     */
    public void sync(BaseWarnings warnings) throws SQLException {
        throw new SQLException("[6003] TransactionState.sync", "HYC00", 6003);
    }
}
