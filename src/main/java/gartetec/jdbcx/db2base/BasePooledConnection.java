/*
 * One state is shared between the object the pool sees and its Handles: the physical connection,
 * the current handle, and two listener lists that every Handle notifies with this object as the
 * event source. getConnection replaces the current Handle. That Handle's proxy forwards each call
 * by reflection to the physical connection and wraps each statement it returns in a further Handle
 * bound to the same logical proxy. Calls must come after construction and before close, which
 * nulls the physical connection.
 */
package gartetec.jdbcx.db2base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

import gartetec.jdbc.db2base.BaseConnection;
import gartetec.jdbc.db2base.MessageCatalog;

/**
 * A physical connection held by a pool. getConnection hands out a logical connection over it (a proxy);
 * closing that fires connectionClosed and leaves the physical connection open for the next one. An error
 * that breaks the connection (SQLSTATE class 08) fires connectionErrorOccurred; the statements of a
 * logical connection report their closing and their errors to the statement listeners.
 */
public class BasePooledConnection implements PooledConnection {

    /**
     * Null once close has run; from then on checkOpen, and so getConnection, throw error 6009.
     */
    protected BaseConnection connection;
    private final MessageCatalog messages;
    /**
     * Only the newest logical connection is held; each earlier one has already been marked closed.
     */
    private Handle handle;
    /**
     * Copy-on-write lists: each event loop walks a snapshot, so a listener may add or remove
     * listeners while it is being notified.
     */
    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<StatementEventListener> statementListeners = new CopyOnWriteArrayList<>();

    public BasePooledConnection(BaseConnection connection) {
        this.connection = connection;
        // Taken at construction so the catalog stays reachable after close has nulled connection.
        messages = connection.implConnection.messages;
    }

    void checkOpen() throws SQLException {
        if (connection == null) {
            throw messages.create(6009);
        }
    }

    /**
     * A new logical connection; the one handed out before is closed.
     */
    public Connection getConnection() throws SQLException {
        checkOpen();
        if (handle != null) {
            // The earlier logical connection is closed without firing connectionClosed; after this
            // its calls throw error 6009, and its own close does nothing.
            handle.closed = true;
        }
        handle = new Handle(connection, null);
        return handle.connection;
    }

    public void close() throws SQLException {
        if (connection != null) {
            if (handle != null) {
                // Marks the logical connection closed so it can no longer reach the physical one;
                // no event is fired for it.
                handle.closed = true;
            }
            connection.close();
            connection = null;
        }
    }

    public void addConnectionEventListener(ConnectionEventListener listener) { listeners.add(listener); }
    public void removeConnectionEventListener(ConnectionEventListener listener) { listeners.remove(listener); }
    public void addStatementEventListener(StatementEventListener listener) { statementListeners.add(listener); }
    public void removeStatementEventListener(StatementEventListener listener) { statementListeners.remove(listener); }

    /**
     * A logical connection (connection null: this handle's proxy) or one of its statements: the calls go to
     * target.
     */
    class Handle implements InvocationHandler {

        final Object target;
        final Connection connection;
        boolean closed;

        Handle(Object target, Connection connection) {
            this.target = target;
            // With no connection given, this handle is a logical connection and builds its own
            // proxy. A statement handle receives the logical proxy instead, and its getConnection
            // returns that proxy.
            this.connection = connection != null ? connection : (Connection) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {Connection.class}, this);
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            boolean statement = target instanceof Statement;
            if (!statement && method.getName().equals("close")) {
                // Only the first close fires connectionClosed; a repeat just returns null, since
                // close is void.
                if (!closed) {
                    closed = true;
                    for (ConnectionEventListener listener : listeners) {
                        listener.connectionClosed(new ConnectionEvent(BasePooledConnection.this));
                    }
                }
                return null;
            } else if (!statement && method.getName().equals("isClosed")) {
                // Reports the logical state; the physical connection stays open.
                return closed;
            } else if (statement && method.getName().equals("getConnection")) {
                return connection;
            } else if (!statement && closed) {
                throw messages.create(6009);
            }
            try {
                Object result = method.invoke(target, args);
                // The event follows a successful close only; a close that throws goes to the catch
                // below instead.
                if (statement && method.getName().equals("close")) {
                    for (StatementEventListener listener : statementListeners) {
                        listener.statementClosed(new StatementEvent(BasePooledConnection.this, (PreparedStatement) proxy));
                    }
                }
                // Result sets, metadata and other results that are not statements come back
                // unwrapped.
                if (!(result instanceof PreparedStatement)) {
                    return result;
                }
                // The driver's statements are all prepared statements.
                Class<?> type = method.getReturnType() == Statement.class ? PreparedStatement.class : method.getReturnType();
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type},
                        new Handle(result, connection));
            } catch (InvocationTargetException e) {
                // Example: SQLSTATE 08006 from any handle fires connectionErrorOccurred, and 42000
                // from a statement fires statementErrorOccurred. A non-08 error on the connection
                // itself, or a cause that is not an SQLException, fires nothing.
                if (e.getCause() instanceof SQLException) {
                    SQLException error = (SQLException) e.getCause();
                    if (error.getSQLState() != null && error.getSQLState().startsWith("08")) {
                        for (ConnectionEventListener listener : listeners) {
                            listener.connectionErrorOccurred(new ConnectionEvent(BasePooledConnection.this, error));
                        }
                    } else if (statement) {
                        for (StatementEventListener listener : statementListeners) {
                            listener.statementErrorOccurred(
                                    new StatementEvent(BasePooledConnection.this, (PreparedStatement) proxy, error));
                        }
                    }
                }
                // The target's own exception is rethrown, not the reflection wrapper around it.
                throw e.getCause();
            }
        }
    }
}
