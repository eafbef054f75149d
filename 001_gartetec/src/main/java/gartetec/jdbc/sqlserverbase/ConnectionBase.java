package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The database side of a connection: the session on the server that BaseConnection drives.
 */
public abstract class ConnectionBase {

    public ErrorFactory exceptionFactory;

    /**
     * Opens the session: connects to the server named by the properties and logs in.
     */
    public abstract void open(ConnectionProperties properties) throws SQLException;

    public abstract String getDatabase();

    public abstract String getDatabaseProductName();

    public abstract String getDatabaseProductVersion();

    /**
     * Ends the session on the server.
     */
    public abstract void close();
}
