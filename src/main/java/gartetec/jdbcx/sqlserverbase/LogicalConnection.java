package gartetec.jdbcx.sqlserverbase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection that a pooled connection hands out (proxy): its calls go to the physical connection,
 * its statements report their closing and their errors to the pooled connection, and closing it
 * closes only the handle.
 */
public class LogicalConnection implements InvocationHandler {

    final PooledConnectionBase owner;
    final Connection proxy;
    final List<Statement> statements = new ArrayList<>();
    boolean closed;

    LogicalConnection(PooledConnectionBase owner) {
        this.owner = owner;
        proxy = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                this);
    }

    /**
     * Sets auto-commit on the physical connection, for the XA resource.
     */
    public void setAutoCommitInternal(boolean autoCommit) throws SQLException {
        owner.connection.setAutoCommit(autoCommit);
    }

    public Object invoke(Object target, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
        case "close":
            if (!closed) {
                closed = true;
                owner.fireConnectionEvent(null);
            }
            return null;
        case "isClosed":
            return closed;
        default:
            if (closed) {
                throw new SQLException("[6009] Connection", "08003", 6009);
            }
            Object result = call(owner.connection, method, args);
            if (result instanceof Statement) {
                Statement statement = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {method.getReturnType()}, new StatementHandler((Statement) result));
                statements.add(statement);
                return statement;
            }
            return result;
        }
    }

    /**
     * Calls the method; an error that breaks the connection is reported before it is thrown.
     */
    Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException && ((SQLException) cause).getSQLState() != null
                    && ((SQLException) cause).getSQLState().startsWith("08")) {
                owner.fireConnectionEvent((SQLException) cause);
            }
            throw cause;
        }
    }

    /**
     * A statement of the logical connection: closing it and its errors are passed to the statement
     * listeners.
     */
    class StatementHandler implements InvocationHandler {

        final Statement statement;

        StatementHandler(Statement statement) {
            this.statement = statement;
        }

        public Object invoke(Object target, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("getConnection")) {
                return proxy;
            }
            try {
                Object result = call(statement, method, args);
                if (method.getName().equals("close") && statements.removeIf(s -> s == target)) {
                    owner.fireStatementEvents(statements, List.of(target));
                }
                return result;
            } catch (SQLException e) {
                owner.fireStatementError(e, List.of(target));
                throw e;
            }
        }
    }
}
