package gartetec.jdbc.sqlserverbase;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import gartetec.jdbc.sqlserver.SQLServerImplConnection;

/**
 * The driver's JDBC connection; the session on the server is its implConnection.
 */
public class BaseConnection implements ExtendedConnection {

    public ConnectionBase implConnection;
    ConnectionProperties properties;
    final BaseCursor exceptions = new BaseCursor();
    boolean closed;

    /**
     * Connects and logs in with the given properties.
     */
    public void connect(ConnectionProperties properties) throws SQLException {
        this.properties = properties;
        implConnection = new SQLServerImplConnection();
        implConnection.baseConnection = this;
        implConnection.exceptionFactory = exceptions;
        implConnection.open(properties);
    }

    /**
     * Connects with the properties; settings, those of the URL, fill in the properties not given.
     */
    public void connect(ConnectionProperties properties, ConnectionProperties settings,
            gartetec.sqlserverutil.ConnectionMonitor monitor)
            throws SQLException {
        for (String name : settings.stringPropertyNames()) {
            if (properties.getProperty(name) == null) {
                properties.setProperty(name, settings.getProperty(name));
            }
        }
        connect(properties);
    }

    /**
     * Reads name=value attributes separated by semicolons; names ignore case and empty segments are skipped.
     */
    public static ConnectionProperties parseAttributes(String attributes) {
        ConnectionProperties properties = new ConnectionProperties();
        for (String attribute : attributes.split(";")) {
            int eq = attribute.indexOf('=');
            if (eq > 0) {
                properties.setProperty(attribute.substring(0, eq).trim(), attribute.substring(eq + 1));
            }
        }
        return properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public ConnectionProperties getConnectionProperties() {
        return properties;
    }

    /**
     * The kind of database: 1, SQL Server.
     */
    public int getDatabaseType() {
        return 1;
    }

    public BaseCursor getExceptions() {
        return exceptions;
    }

    private SQLException notSupported(String method) {
        return exceptions.createException(6003, new String[] {"Connection." + method});
    }

    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            implConnection.close();
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public String getCatalog() throws SQLException {
        return implConnection.getDatabase();
    }

    public Statement createStatement() throws SQLException {
        return new LoadStatement(this, implConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY),
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return new LoadPreparedStatement(this, implConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY), sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return new BaseDatabaseMetaData(this);
    }

    public CallableStatement prepareCall(String arg1) throws SQLException { throw notSupported("prepareCall"); }
    public String nativeSQL(String arg1) throws SQLException { throw notSupported("nativeSQL"); }
    public void setAutoCommit(boolean arg1) throws SQLException { throw notSupported("setAutoCommit"); }
    public boolean getAutoCommit() throws SQLException { throw notSupported("getAutoCommit"); }
    public void commit() throws SQLException { throw notSupported("commit"); }
    public void rollback() throws SQLException { throw notSupported("rollback"); }
    public void setReadOnly(boolean arg1) throws SQLException { throw notSupported("setReadOnly"); }
    public boolean isReadOnly() throws SQLException { throw notSupported("isReadOnly"); }
    public void setCatalog(String arg1) throws SQLException { throw notSupported("setCatalog"); }
    public void setTransactionIsolation(int arg1) throws SQLException { throw notSupported("setTransactionIsolation"); }
    public int getTransactionIsolation() throws SQLException { throw notSupported("getTransactionIsolation"); }
    public SQLWarning getWarnings() throws SQLException { throw notSupported("getWarnings"); }
    public void clearWarnings() throws SQLException { throw notSupported("clearWarnings"); }
    public Statement createStatement(int arg1, int arg2) throws SQLException { throw notSupported("createStatement"); }
    public PreparedStatement prepareStatement(String arg1, int arg2, int arg3) throws SQLException { throw notSupported("prepareStatement"); }
    public CallableStatement prepareCall(String arg1, int arg2, int arg3) throws SQLException { throw notSupported("prepareCall"); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw notSupported("getTypeMap"); }
    public void setTypeMap(Map<String, Class<?>> arg1) throws SQLException { throw notSupported("setTypeMap"); }
    public void setHoldability(int arg1) throws SQLException { throw notSupported("setHoldability"); }
    public int getHoldability() throws SQLException { throw notSupported("getHoldability"); }
    public Savepoint setSavepoint() throws SQLException { throw notSupported("setSavepoint"); }
    public Savepoint setSavepoint(String arg1) throws SQLException { throw notSupported("setSavepoint"); }
    public void rollback(Savepoint arg1) throws SQLException { throw notSupported("rollback"); }
    public void releaseSavepoint(Savepoint arg1) throws SQLException { throw notSupported("releaseSavepoint"); }
    public Statement createStatement(int arg1, int arg2, int arg3) throws SQLException { throw notSupported("createStatement"); }
    public PreparedStatement prepareStatement(String arg1, int arg2, int arg3, int arg4) throws SQLException { throw notSupported("prepareStatement"); }
    public CallableStatement prepareCall(String arg1, int arg2, int arg3, int arg4) throws SQLException { throw notSupported("prepareCall"); }
    public PreparedStatement prepareStatement(String arg1, int arg2) throws SQLException { throw notSupported("prepareStatement"); }
    public PreparedStatement prepareStatement(String arg1, int[] arg2) throws SQLException { throw notSupported("prepareStatement"); }
    public PreparedStatement prepareStatement(String arg1, String[] arg2) throws SQLException { throw notSupported("prepareStatement"); }
    public Clob createClob() throws SQLException { throw notSupported("createClob"); }
    public Blob createBlob() throws SQLException { throw notSupported("createBlob"); }
    public NClob createNClob() throws SQLException { throw notSupported("createNClob"); }
    public SQLXML createSQLXML() throws SQLException { throw notSupported("createSQLXML"); }
    public boolean isValid(int arg1) throws SQLException { throw notSupported("isValid"); }
    public void setClientInfo(String arg1, String arg2) throws SQLClientInfoException { throw new SQLClientInfoException(notSupported("setClientInfo").getMessage(), null); }
    public void setClientInfo(Properties arg1) throws SQLClientInfoException { throw new SQLClientInfoException(notSupported("setClientInfo").getMessage(), null); }
    public String getClientInfo(String arg1) throws SQLException { throw notSupported("getClientInfo"); }
    public Properties getClientInfo() throws SQLException { throw notSupported("getClientInfo"); }
    public Array createArrayOf(String arg1, Object[] arg2) throws SQLException { throw notSupported("createArrayOf"); }
    public Struct createStruct(String arg1, Object[] arg2) throws SQLException { throw notSupported("createStruct"); }
    public void setSchema(String arg1) throws SQLException { throw notSupported("setSchema"); }
    public String getSchema() throws SQLException { throw notSupported("getSchema"); }
    public void abort(Executor arg1) throws SQLException { throw notSupported("abort"); }
    public void setNetworkTimeout(Executor arg1, int arg2) throws SQLException { throw notSupported("setNetworkTimeout"); }
    public int getNetworkTimeout() throws SQLException { throw notSupported("getNetworkTimeout"); }
    public <T> T unwrap(Class<T> iface) throws SQLException { throw notSupported("unwrap"); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw notSupported("isWrapperFor"); }
}
