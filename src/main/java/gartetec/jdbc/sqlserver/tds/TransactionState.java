package gartetec.jdbc.sqlserver.tds;

import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseWarnings;

/**
 * The transaction state of the session, as far as the driver follows it: in a manual transaction the
 * session runs with implicit transactions, so that each COMMIT or ROLLBACK starts the next transaction.
 */
public class TransactionState {

    final TdsConnection tdsConnection;

    TransactionState(TdsConnection tdsConnection) {
        this.tdsConnection = tdsConnection;
    }

    /**
     * Brings the state in line with the server's after a COMMIT or ROLLBACK inside the SQL: the session
     * is put back in manual mode.
     */
    public void sync(BaseWarnings warnings) throws SQLException {
        tdsConnection.transactionControlPending = false;
        tdsConnection.executeSql("SET IMPLICIT_TRANSACTIONS ON", warnings);
    }
}
