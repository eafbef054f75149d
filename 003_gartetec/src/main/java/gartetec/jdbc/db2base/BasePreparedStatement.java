package gartetec.jdbc.db2base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.sql.Date;
import java.util.Calendar;
import java.util.Vector;

/**
 * The JDBC statement of the DB2 driver, plain or prepared: it drives the driver's statement engine.
 * execute gives the engine the query and the parameters, then walks its results with nextResult.
 * Operations that no job of the driver reaches throw 6003.
 */
public class BasePreparedStatement implements PreparedStatement {

    final BaseConnection connection;
    final BaseStatement statement;
    private ParamSet params;
    private BaseResultSet resultSet;
    private int updateCount = -1;
    private boolean closed;

    BasePreparedStatement(BaseConnection connection, String sql, BaseStatement statement) throws SQLException {
        this.connection = connection;
        this.statement = statement;
        statement.baseConnection = connection;
        statement.parameterSource = this;
        if (sql != null) {
            SqlQuery query = connection.implConnection.newQuery(sql);
            statement.setQuery(query);
            params = new ParamSet(query.getParameterCount(), connection.implConnection.messages, connection);
        }
    }

    SQLException notSupported(String method) {
        return connection.notSupported(method);
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw connection.implConnection.messages.create(6009);
        }
    }

    /**
     * Describes the parameters again: the path of a server that can't describe its input.
     */
    public void describeParameters() throws SQLException {
        statement.describeParams(params);
    }

    private boolean run() throws SQLException {
        checkOpen();
        closeResult();
        if (params != null && params.getCount() > 0) {
            statement.describeParams(params);
            statement.batchParamSets = new Vector<ParamSet>();
            statement.batchParamSets.add(params);
        }
        statement.execute();
        return nextResult();
    }

    private boolean nextResult() throws SQLException {
        resultSet = null;
        updateCount = -1;
        switch (statement.nextResult()) {
            case 2:
                CursorResult cursor = statement.getCursor();
                cursor.setContext(statement.executionContext);
                cursor.setStatement(statement);
                resultSet = new BaseResultSet(this, cursor, statement.describeResults(null));
                return true;
            case 3:
                updateCount = statement.getUpdateCount();
                return false;
            default:
                return false;
        }
    }

    private void closeResult() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
    }

    private void setQuery(String sql) throws SQLException {
        checkOpen();
        if (params != null) {
            throw notSupported("SQL given to a PreparedStatement's execute");
        }
        statement.setQuery(connection.implConnection.newQuery(sql));
    }

    public boolean execute(String sql) throws SQLException {
        setQuery(sql);
        return run();
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        setQuery(sql);
        return executeQuery();
    }

    public int executeUpdate(String sql) throws SQLException {
        setQuery(sql);
        return executeUpdate();
    }

    public boolean execute() throws SQLException {
        return run();
    }

    public ResultSet executeQuery() throws SQLException {
        if (!run()) {
            throw new SQLException("The statement gave no result set", "07005");
        }
        return resultSet;
    }

    public int executeUpdate() throws SQLException {
        if (run()) {
            throw new SQLException("The statement gave a result set", "07005");
        }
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
        closeResult();
        return nextResult();
    }

    public void close() throws SQLException {
        if (!closed) {
            closeResult();
            closed = true;
            statement.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void cancel() throws SQLException {
        checkOpen();
        statement.cancelRequest();
    }

    public Connection getConnection() {
        return connection;
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return null;
    }

    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        ResultDescriptor descriptor = statement.describeResults(null);
        return descriptor == null ? null : new BaseResultSetMetaData(descriptor);
    }

    private void set(int index, int sqlType, Object value) throws SQLException {
        checkOpen();
        if (params == null || index < 1 || index > params.getCount()) {
            throw new SQLException("No parameter " + index, "07009");
        }
        params.getInputHolder(index).setValue(sqlType, value);
    }

    public void clearParameters() throws SQLException {
        checkOpen();
        for (int i = 1; params != null && i <= params.getCount(); i++) {
            params.setHolder(i, 1, null);
        }
    }

    public void setNull(int index, int sqlType) throws SQLException { set(index, sqlType, null); }
    public void setBoolean(int index, boolean x) throws SQLException { set(index, Types.BOOLEAN, x); }
    public void setShort(int index, short x) throws SQLException { set(index, Types.SMALLINT, x); }
    public void setInt(int index, int x) throws SQLException { set(index, Types.INTEGER, x); }
    public void setLong(int index, long x) throws SQLException { set(index, Types.BIGINT, x); }
    public void setFloat(int index, float x) throws SQLException { set(index, Types.REAL, x); }
    public void setDouble(int index, double x) throws SQLException { set(index, Types.DOUBLE, x); }
    public void setBigDecimal(int index, BigDecimal x) throws SQLException { set(index, Types.DECIMAL, x); }
    public void setString(int index, String x) throws SQLException { set(index, Types.VARCHAR, x); }
    public void setBytes(int index, byte[] x) throws SQLException { set(index, Types.VARBINARY, x); }
    public void setDate(int index, Date x) throws SQLException { set(index, Types.DATE, x); }
    public void setTime(int index, Time x) throws SQLException { set(index, Types.TIME, x); }
    public void setTimestamp(int index, Timestamp x) throws SQLException { set(index, Types.TIMESTAMP, x); }
    public void setObject(int index, Object x, int sqlType) throws SQLException { set(index, sqlType, x); }
    public void setObject(int index, Object x) throws SQLException { set(index, Types.JAVA_OBJECT, x); }

    /**
     * The stream gives two bytes a character, high byte first; length is its byte count.
     */
    public void setUnicodeStream(int index, InputStream x, int length) throws SQLException {
        set(index, Types.LONGVARCHAR, x);
    }

    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw notSupported("unwrap"); }
    public void setByte(int a0, byte a1) throws SQLException { throw notSupported("setByte"); }
    public void setAsciiStream(int a0, InputStream a1, int a2) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(int a0, InputStream a1, int a2) throws SQLException { throw notSupported("setBinaryStream"); }
    public void addBatch() throws SQLException { throw notSupported("addBatch"); }
    public void setCharacterStream(int a0, Reader a1, int a2) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setRef(int a0, Ref a1) throws SQLException { throw notSupported("setRef"); }
    public void setBlob(int a0, Blob a1) throws SQLException { throw notSupported("setBlob"); }
    public void setClob(int a0, Clob a1) throws SQLException { throw notSupported("setClob"); }
    public void setArray(int a0, Array a1) throws SQLException { throw notSupported("setArray"); }
    public void setDate(int a0, Date a1, Calendar a2) throws SQLException { throw notSupported("setDate"); }
    public void setTime(int a0, Time a1, Calendar a2) throws SQLException { throw notSupported("setTime"); }
    public void setTimestamp(int a0, Timestamp a1, Calendar a2) throws SQLException { throw notSupported("setTimestamp"); }
    public void setNull(int a0, int a1, String a2) throws SQLException { throw notSupported("setNull"); }
    public void setURL(int a0, URL a1) throws SQLException { throw notSupported("setURL"); }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw notSupported("getParameterMetaData"); }
    public void setRowId(int a0, RowId a1) throws SQLException { throw notSupported("setRowId"); }
    public void setNString(int a0, String a1) throws SQLException { throw notSupported("setNString"); }
    public void setNCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setNClob(int a0, NClob a1) throws SQLException { throw notSupported("setNClob"); }
    public void setClob(int a0, Reader a1, long a2) throws SQLException { throw notSupported("setClob"); }
    public void setBlob(int a0, InputStream a1, long a2) throws SQLException { throw notSupported("setBlob"); }
    public void setNClob(int a0, Reader a1, long a2) throws SQLException { throw notSupported("setNClob"); }
    public void setSQLXML(int a0, SQLXML a1) throws SQLException { throw notSupported("setSQLXML"); }
    public void setObject(int a0, Object a1, int a2, int a3) throws SQLException { throw notSupported("setObject"); }
    public void setAsciiStream(int a0, InputStream a1, long a2) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(int a0, InputStream a1, long a2) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setAsciiStream(int a0, InputStream a1) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(int a0, InputStream a1) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setCharacterStream(int a0, Reader a1) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setNCharacterStream(int a0, Reader a1) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setClob(int a0, Reader a1) throws SQLException { throw notSupported("setClob"); }
    public void setBlob(int a0, InputStream a1) throws SQLException { throw notSupported("setBlob"); }
    public void setNClob(int a0, Reader a1) throws SQLException { throw notSupported("setNClob"); }
    public int getMaxFieldSize() throws SQLException { throw notSupported("getMaxFieldSize"); }
    public void setMaxFieldSize(int a0) throws SQLException { throw notSupported("setMaxFieldSize"); }
    public int getMaxRows() throws SQLException { throw notSupported("getMaxRows"); }
    public void setMaxRows(int a0) throws SQLException { throw notSupported("setMaxRows"); }
    public void setEscapeProcessing(boolean a0) throws SQLException { throw notSupported("setEscapeProcessing"); }
    public int getQueryTimeout() throws SQLException { throw notSupported("getQueryTimeout"); }
    public void setQueryTimeout(int a0) throws SQLException { throw notSupported("setQueryTimeout"); }
    public void setCursorName(String a0) throws SQLException { throw notSupported("setCursorName"); }
    public void setFetchDirection(int a0) throws SQLException { throw notSupported("setFetchDirection"); }
    public int getFetchDirection() throws SQLException { throw notSupported("getFetchDirection"); }
    public void setFetchSize(int a0) throws SQLException { throw notSupported("setFetchSize"); }
    public int getFetchSize() throws SQLException { throw notSupported("getFetchSize"); }
    public int getResultSetConcurrency() throws SQLException { throw notSupported("getResultSetConcurrency"); }
    public int getResultSetType() throws SQLException { throw notSupported("getResultSetType"); }
    public void addBatch(String a0) throws SQLException { throw notSupported("addBatch"); }
    public void clearBatch() throws SQLException { throw notSupported("clearBatch"); }
    public int[] executeBatch() throws SQLException { throw notSupported("executeBatch"); }
    public boolean getMoreResults(int a0) throws SQLException { throw notSupported("getMoreResults"); }
    public ResultSet getGeneratedKeys() throws SQLException { throw notSupported("getGeneratedKeys"); }
    public int executeUpdate(String a0, int a1) throws SQLException { throw notSupported("executeUpdate"); }
    public int executeUpdate(String a0, int[] a1) throws SQLException { throw notSupported("executeUpdate"); }
    public int executeUpdate(String a0, String[] a1) throws SQLException { throw notSupported("executeUpdate"); }
    public boolean execute(String a0, int a1) throws SQLException { throw notSupported("execute"); }
    public boolean execute(String a0, int[] a1) throws SQLException { throw notSupported("execute"); }
    public boolean execute(String a0, String[] a1) throws SQLException { throw notSupported("execute"); }
    public int getResultSetHoldability() throws SQLException { throw notSupported("getResultSetHoldability"); }
    public void setPoolable(boolean a0) throws SQLException { throw notSupported("setPoolable"); }
    public boolean isPoolable() throws SQLException { throw notSupported("isPoolable"); }
    public void closeOnCompletion() throws SQLException { throw notSupported("closeOnCompletion"); }
    public boolean isCloseOnCompletion() throws SQLException { throw notSupported("isCloseOnCompletion"); }
}
