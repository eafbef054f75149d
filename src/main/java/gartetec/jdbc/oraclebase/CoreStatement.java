/*
 * Runs SQL text on the connection and tracks the single pending result in resultSet, updateCount
 * and phase. Every execution goes through run. It checks that the statement and the connection are
 * open, drops the previous result and any call outputs through resetState, then hands the SQL to
 * the connection's implementation, which returns either a result set or an Integer count.
 * executeQuery and executeUpdate shape that result to their JDBC contracts, getMoreResults drains
 * and closes it, and close releases it once before marking the statement closed.
 */
package gartetec.jdbc.oraclebase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A statement: each execute runs one SQL statement on the server and keeps its result, a result set
 * or an update count.
 */
public class CoreStatement implements Statement, StatementContext {

    BaseConnection connection;
    ExceptionFactory errors;
    final Object lock = new Object();
    /** 4 once closed. */
    int state;
    final WarningLog log = new WarningLog();
    /** 1 when no result is pending, 3 while a result set is, 2 while an update count is. */
    int phase = 1;
    /** The output values of a call, for a prepared statement. */
    public ConnectionContext context;
    OracleResultSet resultSet;
    int updateCount = -1;
    /** The rows that one fetch from the server brings. */
    public int fetchSize = 10;

    /**
     * A statement built this way has no connection or exception factory, and both must be set
     * before checkOpen or run is called.
     */
    CoreStatement() {
    }

    CoreStatement(BaseConnection connection) {
        this.connection = connection;
        this.errors = connection.getExceptions();
    }

    /**
     * The statement's own closed state is checked first, then the connection's.
     */
    void checkOpen() throws SQLException {
        if (state == 4) {
            throw errors.error(6009);
        }
        connection.checkOpen();
    }

    public ExceptionFactory getExceptionFactory() {
        return errors;
    }

    SQLException notSupported(String method) {
        return errors.error(6003, new String[] {method});
    }

    /**
     * Whether the connection commits each statement itself.
     */
    public boolean isAutoCommit() {
        return connection.autoCommit;
    }

    /**
     * Runs sql with the parameters; for a call, the result is neither rows nor a count (-1).
     */
    boolean run(String sql, ParamList parameters) throws SQLException {
        checkOpen();
        // The old result is dropped before executing, so a result set from an earlier run is
        // closed even when this execution fails.
        resetState();
        // The result is either an OracleResultSet or an Integer update count; any other object is
        // taken as an Integer.
        Object result = connection.implementation.execute(this, sql, parameters);
        if (result instanceof OracleResultSet) {
            resultSet = (OracleResultSet) result;
            phase = 3;
            return true;
        }
        updateCount = (Integer) result;
        // A negative count, as a call gives, leaves phase 1 with nothing pending. A count of 0 or
        // more sets phase 2, so a statement that changed no rows still has a count pending.
        phase = updateCount < 0 ? 1 : 2;
        return false;
    }

    /**
     * Before an execution: the results of the last one are dropped.
     */
    void resetState() throws SQLException {
        closeResult();
        // The previous call's outputs are cleared so that ensureLoaded cannot hand stale values to
        // the parameters.
        if (context != null) {
            context.outputs.clear();
        }
    }

    void closeResult() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
        }
        // These fields are reset even when there was no result set, so a pending update count is
        // discarded too.
        resultSet = null;
        updateCount = -1;
        phase = 1;
    }

    /**
     * The replies come whole, so a phase is reached as soon as it is asked for.
     */
    void waitForPhase(int phase, boolean drain) throws SQLException {
    }

    /**
     * Moves past the pending result, reading the rest of its rows.
     */
    void advance() throws SQLException {
        // A result set that is already closed is not read again. Otherwise each remaining row is
        // fetched and discarded before the close.
        if (resultSet != null && !resultSet.isClosed()) {
            while (resultSet.next()) {
                // the rows go unread
            }
        }
        closeResult();
    }

    static SQLException noResultSet() {
        // This exception is built directly with SQLState 07005, not through the connection's
        // exception factory.
        return new SQLException("The statement gave no result set", "07005");
    }

    public boolean execute(String sql) throws SQLException {
        return run(sql, null);
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        // The statement has already run on the server when this throws; only its result is
        // rejected.
        if (!run(sql, null)) {
            throw noResultSet();
        }
        return resultSet;
    }

    public int executeUpdate(String sql) throws SQLException {
        run(sql, null);
        // A call's -1 is reported as 0, so this never returns a negative count.
        return Math.max(updateCount, 0);
    }

    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        return resultSet;
    }

    public int getUpdateCount() throws SQLException {
        checkOpen();
        return updateCount;
    }

    public boolean getMoreResults() throws SQLException {
        checkOpen();
        // An execution has only one result, so once the pending one is drained and closed there is
        // never another. getUpdateCount then returns -1.
        advance();
        return false;
    }

    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        // Zero or a negative value resets the size to the default of 10 instead of being rejected.
        fetchSize = rows > 0 ? rows : 10;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public void close() throws SQLException {
        // A second close does nothing, and the result is closed before the state changes.
        if (state != 4) {
            closeResult();
            state = 4;
        }
    }

    public boolean isClosed() throws SQLException {
        return state == 4;
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    /**
     * Warnings are read from log.first, and clearing only drops that head.
     */
    public SQLWarning getWarnings() throws SQLException { return log.first; }
    public void clearWarnings() throws SQLException { log.first = null; }
    /**
     * These report fixed settings: no row limit, forward-only results and read-only results.
     */
    public int getMaxRows() throws SQLException { return 0; }
    public int getResultSetType() throws SQLException { return ResultSet.TYPE_FORWARD_ONLY; }
    public int getResultSetConcurrency() throws SQLException { return ResultSet.CONCUR_READ_ONLY; }
    /**
     * unwrap only ever returns this statement, cast to the asked type.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { return iface.cast(this); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    public void addBatch(String sql) throws SQLException { throw notSupported("addBatch"); }
    public void cancel() throws SQLException { throw notSupported("cancel"); }
    public void clearBatch() throws SQLException { throw notSupported("clearBatch"); }
    public void closeOnCompletion() throws SQLException { throw notSupported("closeOnCompletion"); }
    public boolean execute(String sql, String[] columnNames) throws SQLException { throw notSupported("execute"); }
    public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw notSupported("execute"); }
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw notSupported("execute"); }
    public int[] executeBatch() throws SQLException { throw notSupported("executeBatch"); }
    public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw notSupported("executeUpdate"); }
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw notSupported("executeUpdate"); }
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw notSupported("executeUpdate"); }
    public int getFetchDirection() throws SQLException { throw notSupported("getFetchDirection"); }
    public ResultSet getGeneratedKeys() throws SQLException { throw notSupported("getGeneratedKeys"); }
    public int getMaxFieldSize() throws SQLException { throw notSupported("getMaxFieldSize"); }
    public boolean getMoreResults(int current) throws SQLException { throw notSupported("getMoreResults"); }
    public int getQueryTimeout() throws SQLException { throw notSupported("getQueryTimeout"); }
    public int getResultSetHoldability() throws SQLException { throw notSupported("getResultSetHoldability"); }
    public boolean isCloseOnCompletion() throws SQLException { throw notSupported("isCloseOnCompletion"); }
    public boolean isPoolable() throws SQLException { throw notSupported("isPoolable"); }
    public void setCursorName(String name) throws SQLException { throw notSupported("setCursorName"); }
    public void setEscapeProcessing(boolean enable) throws SQLException { throw notSupported("setEscapeProcessing"); }
    public void setFetchDirection(int direction) throws SQLException { throw notSupported("setFetchDirection"); }
    public void setMaxFieldSize(int max) throws SQLException { throw notSupported("setMaxFieldSize"); }
    public void setMaxRows(int max) throws SQLException { throw notSupported("setMaxRows"); }
    public void setPoolable(boolean poolable) throws SQLException { throw notSupported("setPoolable"); }
    public void setQueryTimeout(int seconds) throws SQLException { throw notSupported("setQueryTimeout"); }
}
