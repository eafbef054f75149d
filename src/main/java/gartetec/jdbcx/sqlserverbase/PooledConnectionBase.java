package gartetec.jdbcx.sqlserverbase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import gartetec.jdbc.sqlserverbase.BaseConnection;

/**
 * A physical connection held by a pool. getConnection hands out a logical connection over it; closing
 * that fires connectionClosed and leaves the physical connection open for the next one. An error that
 * breaks the connection (SQLSTATE class 08) fires connectionErrorOccurred.
 */
public abstract class PooledConnectionBase implements PooledConnection {

    BaseConnection connection;
    LogicalConnection handle;
    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();

    public void init(BaseConnection connection) {
        this.connection = connection;
    }

    /**
     * Notifies the statement listeners: deadStatements were closed.
     */
    abstract void fireStatementEvents(List liveStatements, List deadStatements) throws SQLException;

    abstract void fireStatementError(SQLException exception, List statements);

    /**
     * A new logical connection; the one handed out before is closed.
     */
    public Connection getConnection() throws SQLException {
        if (connection == null) {
            throw new SQLException("[6009] PooledConnection", "08003", 6009);
        }
        if (handle != null) {
            handle.closed = true;
        }
        handle = new LogicalConnection(this);
        return handle.proxy;
    }

    public void close() throws SQLException {
        if (connection != null) {
            if (handle != null) {
                handle.closed = true;
            }
            connection.close();
            connection = null;
        }
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * connectionClosed without an exception, connectionErrorOccurred with one.
     */
    void fireConnectionEvent(SQLException exception) {
        ConnectionEvent event = new ConnectionEvent(this, exception);
        for (ConnectionEventListener listener : listeners) {
            if (exception == null) {
                listener.connectionClosed(event);
            } else {
                listener.connectionErrorOccurred(event);
            }
        }
    }
}
