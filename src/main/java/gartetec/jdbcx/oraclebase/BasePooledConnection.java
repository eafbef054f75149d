package gartetec.jdbcx.oraclebase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

import gartetec.jdbc.oraclebase.BaseConnection;

/**
 * A physical connection held by a pool. getConnection hands out a logical connection over it (and closes the
 * one handed out before); closing that fires connectionClosed and leaves the physical connection open. An
 * error that breaks the connection (SQLSTATE class 08) fires connectionErrorOccurred; the closing and the
 * errors of a prepared statement go to the statement listeners.
 */
public class BasePooledConnection implements PooledConnection {

    BaseConnection connection;
    LogicalConnection handle;
    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<StatementEventListener> statementListeners = new CopyOnWriteArrayList<>();

    public BasePooledConnection(BaseConnection connection) {
        this.connection = connection;
    }

    /**
     * Called before a new logical connection is handed out.
     */
    void reset() throws SQLException {
    }

    public Connection getConnection() throws SQLException {
        if (connection == null) {
            throw new SQLException("[6009] PooledConnection", "08003", 6009);
        }
        if (handle != null) {
            handle.closed = true;
        }
        reset();
        handle = new LogicalConnection();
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

    public void addConnectionEventListener(ConnectionEventListener listener) { listeners.add(listener); }
    public void removeConnectionEventListener(ConnectionEventListener listener) { listeners.remove(listener); }
    public void addStatementEventListener(StatementEventListener listener) { statementListeners.add(listener); }
    public void removeStatementEventListener(StatementEventListener listener) { statementListeners.remove(listener); }

    /**
     * Calls the method; an error that breaks the connection fires connectionErrorOccurred before it is thrown.
     */
    Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException && String.valueOf(((SQLException) cause).getSQLState()).startsWith("08")) {
                for (ConnectionEventListener listener : listeners) {
                    listener.connectionErrorOccurred(new ConnectionEvent(this, (SQLException) cause));
                }
            }
            throw cause;
        }
    }

    /**
     * The connection handed out: its calls go to the physical connection, and closing it closes only itself.
     */
    class LogicalConnection implements InvocationHandler {

        final Connection proxy = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Connection.class}, this);
        boolean closed;

        public Object invoke(Object target, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("close")) {
                if (!closed) {
                    closed = true;
                    for (ConnectionEventListener listener : listeners) {
                        listener.connectionClosed(new ConnectionEvent(BasePooledConnection.this));
                    }
                }
                return null;
            } else if (method.getName().equals("isClosed")) {
                return closed;
            } else if (closed) {
                throw new SQLException("[6009] Connection", "08003", 6009);
            }
            Object result = call(connection, method, args);
            if (result instanceof PreparedStatement) {
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {method.getReturnType()},
                        new StatementHandler((PreparedStatement) result));
            }
            return result;
        }

        /**
         * A prepared statement of the logical connection: its closing and its errors go to the statement
         * listeners.
         */
        class StatementHandler implements InvocationHandler {

            final PreparedStatement statement;

            StatementHandler(PreparedStatement statement) {
                this.statement = statement;
            }

            public Object invoke(Object target, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("getConnection")) {
                    return proxy;
                }
                try {
                    Object result = call(statement, method, args);
                    if (method.getName().equals("close")) {
                        for (StatementEventListener listener : statementListeners) {
                            listener.statementClosed(new StatementEvent(BasePooledConnection.this, (PreparedStatement) target));
                        }
                    }
                    return result;
                } catch (SQLException e) {
                    for (StatementEventListener listener : statementListeners) {
                        listener.statementErrorOccurred(new StatementEvent(BasePooledConnection.this,
                                (PreparedStatement) target, e));
                    }
                    throw e;
                }
            }
        }
    }
}
