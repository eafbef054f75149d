package gartetec.jdbc.db2base;

import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The JDBC connection of the DB2 driver: it opens the driver's side of the connection (implConnection)
 * and makes statements over it. Operations that no job of the driver reaches throw 6003.
 */
public class BaseConnection implements Connection {

    public BaseConnection2 implConnection;
    public String databaseName;
    public int xmlSqlType = Types.SQLXML;
    final String url;
    final String user;
    private boolean closed;

    BaseConnection(BaseDriver driver, ConnectionProperties properties) throws SQLException {
        url = properties.getProperty("URL");
        user = properties.getProperty("user");
        databaseName = properties.getProperty("DatabaseName");
        implConnection = driver.open(properties, this);
        implConnection.jdbcConnection = this;
    }

    SQLException notSupported(String method) {
        return implConnection.messages.notSupported(method);
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw implConnection.messages.create(6009);
        }
    }

    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int type, int concurrency) throws SQLException {
        return prepareStatement(null, type, concurrency);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        checkOpen();
        if (type != ResultSet.TYPE_FORWARD_ONLY) {
            throw notSupported("scrollable result sets");
        }
        return new BasePreparedStatement(this, sql, implConnection.createStatement(type, concurrency));
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        implConnection.setAutoCommit(autoCommit);
    }

    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return implConnection.getAutoCommit();
    }

    public void commit() throws SQLException {
        checkOpen();
        implConnection.commit();
    }

    public void rollback() throws SQLException {
        checkOpen();
        implConnection.rollback();
    }

    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            implConnection.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return new BaseDatabaseMetaData(this);
    }

    public String getCatalog() throws SQLException {
        checkOpen();
        return databaseName;
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return null;
    }

    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    public boolean isValid(int timeout) {
        return !closed;
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw notSupported("unwrap");
    }
    public CallableStatement prepareCall(String a0) throws SQLException { throw notSupported("prepareCall"); }
    public String nativeSQL(String a0) throws SQLException { throw notSupported("nativeSQL"); }
    public void setReadOnly(boolean a0) throws SQLException { throw notSupported("setReadOnly"); }
    public boolean isReadOnly() throws SQLException { throw notSupported("isReadOnly"); }
    public void setCatalog(String a0) throws SQLException { throw notSupported("setCatalog"); }
    public void setTransactionIsolation(int a0) throws SQLException { throw notSupported("setTransactionIsolation"); }
    public int getTransactionIsolation() throws SQLException { throw notSupported("getTransactionIsolation"); }
    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { throw notSupported("prepareCall"); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw notSupported("getTypeMap"); }
    public void setTypeMap(Map<String, Class<?>> a0) throws SQLException { throw notSupported("setTypeMap"); }
    public void setHoldability(int a0) throws SQLException { throw notSupported("setHoldability"); }
    public int getHoldability() throws SQLException { throw notSupported("getHoldability"); }
    public Savepoint setSavepoint() throws SQLException { throw notSupported("setSavepoint"); }
    public Savepoint setSavepoint(String a0) throws SQLException { throw notSupported("setSavepoint"); }
    public void rollback(Savepoint a0) throws SQLException { throw notSupported("rollback"); }
    public void releaseSavepoint(Savepoint a0) throws SQLException { throw notSupported("releaseSavepoint"); }
    public Statement createStatement(int a0, int a1, int a2) throws SQLException { throw notSupported("createStatement"); }
    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { throw notSupported("prepareStatement"); }
    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { throw notSupported("prepareCall"); }
    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { throw notSupported("prepareStatement"); }
    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { throw notSupported("prepareStatement"); }
    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { throw notSupported("prepareStatement"); }
    public Clob createClob() throws SQLException { throw notSupported("createClob"); }
    public Blob createBlob() throws SQLException { throw notSupported("createBlob"); }
    public NClob createNClob() throws SQLException { throw notSupported("createNClob"); }
    public SQLXML createSQLXML() throws SQLException { throw notSupported("createSQLXML"); }
    public void setClientInfo(String a0, String a1) throws SQLClientInfoException { throw new SQLClientInfoException(notSupported("setClientInfo").getMessage(), null); }
    public void setClientInfo(Properties a0) throws SQLClientInfoException { throw new SQLClientInfoException(notSupported("setClientInfo").getMessage(), null); }
    public String getClientInfo(String a0) throws SQLException { throw notSupported("getClientInfo"); }
    public Properties getClientInfo() throws SQLException { throw notSupported("getClientInfo"); }
    public Array createArrayOf(String a0, Object[] a1) throws SQLException { throw notSupported("createArrayOf"); }
    public Struct createStruct(String a0, Object[] a1) throws SQLException { throw notSupported("createStruct"); }
    public void setSchema(String a0) throws SQLException { throw notSupported("setSchema"); }
    public String getSchema() throws SQLException { throw notSupported("getSchema"); }
    public void abort(Executor a0) throws SQLException { throw notSupported("abort"); }
    public void setNetworkTimeout(Executor a0, int a1) throws SQLException { throw notSupported("setNetworkTimeout"); }
    public int getNetworkTimeout() throws SQLException { throw notSupported("getNetworkTimeout"); }
}
