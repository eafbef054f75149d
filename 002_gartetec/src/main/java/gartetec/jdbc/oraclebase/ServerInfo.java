package gartetec.jdbc.oraclebase;

import java.sql.SQLException;

import gartetec.oracleutil.CharsetConverter;

/**
 * The session with the server under a BaseConnection: what the connection and its statements ask of the
 * server goes through here.
 */
public abstract class ServerInfo {

    public BaseConnection baseConnection;
    /** The server's release, as its login reply gives it. */
    public String productVersion;
    public CharsetConverter databaseConverter;
    public CharsetConverter nationalConverter;

    public abstract void open(ConnectionProperties properties) throws SQLException;

    /**
     * Runs sql with the parameter values (String, byte[] or null); returns the update count or an
     * OracleResultSet.
     */
    public abstract Object execute(CoreStatement statement, String sql, Object[] parameters) throws SQLException;

    /**
     * Loads the result set's next row into its values; false after the last row.
     */
    public abstract boolean fetchRow(OracleResultSet resultSet) throws SQLException;

    public abstract void closeResult(OracleResultSet resultSet) throws SQLException;

    public abstract void commit() throws SQLException;

    public abstract void rollback() throws SQLException;

    public abstract void close();
}
