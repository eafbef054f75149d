package gartetec.jdbc.sqlserverbase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * The driver's JDBC statement, run on the database's statement engine. Each result of an execution is
 * taken in turn: rows become the current result set, an update count the current count. maxRows limits
 * the rows a result set gives; a fetch size of -1 reads rows straight from the reply, in order.
 */
public class LoadStatement implements Statement {

    final BaseConnection connection;
    final BaseStatement statement;
    final int resultSetType;
    final int resultSetConcurrency;
    LoadResultSet resultSet;
    int updateCount = -1;
    boolean executed;
    boolean closed;

    LoadStatement(BaseConnection connection, BaseStatement statement, int resultSetType, int resultSetConcurrency) {
        this.connection = connection;
        this.statement = statement;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
    }

    SQLException notSupported(String method) {
        return connection.getExceptions().createException(6003, new String[] {"Statement." + method});
    }

    void checkOpen() throws SQLException {
        if (closed) {
            throw connection.getExceptions().createException(6009);
        }
    }

    /**
     * Closes the current result set and drops the results not read.
     */
    void closeResults() throws SQLException {
        checkOpen();
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
        if (executed) {
            statement.closeResults();
        }
        updateCount = -1;
    }

    /**
     * Moves to the next result: true for rows, false for an update count or the end.
     */
    boolean nextResult() throws SQLException {
        executed = true;
        int state = statement.nextResult();
        while (state == 1) {
            state = statement.nextResult();
        }
        updateCount = state == 3 ? statement.getUpdateCount() : -1;
        if (state != 2) {
            return false;
        }
        ResultHandler handler = statement.newResultHandler();
        handler.setStatement(statement);
        resultSet = new LoadResultSet(this, handler, statement.describe(null));
        return true;
    }

    public boolean execute(String sql) throws SQLException {
        closeResults();
        statement.setCommand(new SqlCommand(sql));
        statement.execute();
        return nextResult();
    }

    /**
     * The first result set of the execution; update counts before it are passed over.
     */
    LoadResultSet firstResultSet(boolean hasResultSet) throws SQLException {
        while (!hasResultSet && updateCount != -1) {
            hasResultSet = nextResult();
        }
        if (!hasResultSet) {
            throw new SQLException("The statement did not return a result set.", "07005");
        }
        return resultSet;
    }

    /**
     * The first update count of the execution, 0 when there is none.
     */
    int firstUpdateCount(boolean hasResultSet) throws SQLException {
        while (hasResultSet) {
            resultSet.close();
            resultSet = null;
            hasResultSet = nextResult();
        }
        return Math.max(updateCount, 0);
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        return firstResultSet(execute(sql));
    }

    public int executeUpdate(String sql) throws SQLException {
        return firstUpdateCount(execute(sql));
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
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
        return executed && nextResult();
    }

    public void close() throws SQLException {
        if (!closed) {
            closeResults();
            statement.close();
            closed = true;
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public int getMaxRows() throws SQLException {
        return statement.maxRows;
    }

    public void setMaxRows(int max) throws SQLException {
        statement.maxRows = max;
    }

    public int getMaxFieldSize() throws SQLException {
        return statement.maxFieldSize;
    }

    public void setMaxFieldSize(int max) throws SQLException {
        statement.maxFieldSize = max;
    }

    public int getFetchSize() throws SQLException {
        return statement.fetchSize;
    }

    /**
     * -1 reads the rows straight from the reply: each row's columns must then be read in order.
     */
    public void setFetchSize(int rows) throws SQLException {
        statement.fetchSize = rows;
    }

    public SQLWarning getWarnings() throws SQLException {
        return statement.warnings.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        statement.warnings.clear();
    }

    public int getResultSetType() throws SQLException {
        return resultSetType;
    }

    public int getResultSetConcurrency() throws SQLException {
        return resultSetConcurrency;
    }

    public void setEscapeProcessing(boolean arg1) throws SQLException { throw notSupported("setEscapeProcessing"); }
    public int getQueryTimeout() throws SQLException { throw notSupported("getQueryTimeout"); }
    public void setQueryTimeout(int arg1) throws SQLException { throw notSupported("setQueryTimeout"); }
    public void cancel() throws SQLException { throw notSupported("cancel"); }
    public void setCursorName(String arg1) throws SQLException { throw notSupported("setCursorName"); }
    public void setFetchDirection(int arg1) throws SQLException { throw notSupported("setFetchDirection"); }
    public int getFetchDirection() throws SQLException { throw notSupported("getFetchDirection"); }
    public void addBatch(String arg1) throws SQLException { throw notSupported("addBatch"); }
    public void clearBatch() throws SQLException { throw notSupported("clearBatch"); }
    public int[] executeBatch() throws SQLException { throw notSupported("executeBatch"); }
    public boolean getMoreResults(int arg1) throws SQLException { throw notSupported("getMoreResults"); }
    public ResultSet getGeneratedKeys() throws SQLException { throw notSupported("getGeneratedKeys"); }
    public int executeUpdate(String arg1, int arg2) throws SQLException { throw notSupported("executeUpdate"); }
    public int executeUpdate(String arg1, int[] arg2) throws SQLException { throw notSupported("executeUpdate"); }
    public int executeUpdate(String arg1, String[] arg2) throws SQLException { throw notSupported("executeUpdate"); }
    public boolean execute(String arg1, int arg2) throws SQLException { throw notSupported("execute"); }
    public boolean execute(String arg1, int[] arg2) throws SQLException { throw notSupported("execute"); }
    public boolean execute(String arg1, String[] arg2) throws SQLException { throw notSupported("execute"); }
    public int getResultSetHoldability() throws SQLException { throw notSupported("getResultSetHoldability"); }
    public void setPoolable(boolean arg1) throws SQLException { throw notSupported("setPoolable"); }
    public boolean isPoolable() throws SQLException { throw notSupported("isPoolable"); }
    public void closeOnCompletion() throws SQLException { throw notSupported("closeOnCompletion"); }
    public boolean isCloseOnCompletion() throws SQLException { throw notSupported("isCloseOnCompletion"); }
    public <T> T unwrap(Class<T> arg1) throws SQLException { throw notSupported("unwrap"); }
    public boolean isWrapperFor(Class<?> arg1) throws SQLException { throw notSupported("isWrapperFor"); }
}
