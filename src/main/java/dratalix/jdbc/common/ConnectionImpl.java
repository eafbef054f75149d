/*
 * Wraps a driver connection together with a settings map, a database type and the creating class.
 * Every Connection method is forwarded to the wrapped connection unchanged, so the driver's own
 * statements, metadata and savepoints are returned. The two constructors differ only in defaults:
 * the four-argument form takes the map and type from the caller, and the two-argument form fixes
 * an empty map and DB2.
 */
package dratalix.jdbc.common;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The connection that the public drivers and data sources hand out: every call goes to the driver's own
 * connection that it wraps.
 */
public class ConnectionImpl implements Connection {

    /**
     * Names the database the wrapped connection talks to; the two-argument constructors here and
     * in PooledConnectionImpl choose DB2.
     */
    public enum DatabaseType { SQLSERVER, ORACLE, DB2 }

    /**
     * The key of the wrapper setting that tells whether strings are bound as national character strings
     * by default ("true" or "false"; absent means true).
     */
    public static final String ORACLE_JDBC_DEFAULT_NCHAR = "oracle.jdbc.defaultNChar";

    /**
     * The driver connection that every method below forwards to.
     */
    private final Connection connection;
    /**
     * Stored as the same map object the caller passed, so changes made on either side are visible
     * to the other.
     */
    private final Map<String, String> properties;
    private final DatabaseType databaseType;
    /**
     * For connections made by DriverImpl this is the concrete driver subclass, taken from
     * getClass().
     */
    private final Class<?> source;

    /**
     * properties is the map of wrapper settings shared with the creator; source is the class that
     * created the connection.
     */
    public ConnectionImpl(Connection connection, Map<String, String> properties, DatabaseType databaseType,
            Class<?> source) {
        this.connection = connection;
        this.properties = properties;
        this.databaseType = databaseType;
        this.source = source;
    }

    /**
     * The form the DB2 data source calls: no wrapper settings.
     */
    public ConnectionImpl(Connection connection, Class<?> source) {
        // Creates a new empty map for each connection, so no two connections made this way share
        // settings.
        this(connection, new HashMap<String, String>(), DatabaseType.DB2, source);
    }

    /**
     * Statements, like every object returned below, come from the wrapped connection without a
     * wrapper of their own.
     */
    public Statement createStatement() throws SQLException { return connection.createStatement(); }
    public PreparedStatement prepareStatement(String sql) throws SQLException { return connection.prepareStatement(sql); }
    public CallableStatement prepareCall(String sql) throws SQLException { return connection.prepareCall(sql); }
    public String nativeSQL(String sql) throws SQLException { return connection.nativeSQL(sql); }
    /**
     * Autocommit, commit and rollback all act on the wrapped connection's own transaction state.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException { connection.setAutoCommit(autoCommit); }
    public boolean getAutoCommit() throws SQLException { return connection.getAutoCommit(); }
    public void commit() throws SQLException { connection.commit(); }
    public void rollback() throws SQLException { connection.rollback(); }
    /**
     * Closes the wrapped connection itself. For a connection handed out by PooledConnectionImpl,
     * that is the driver's logical connection, not the pooled one.
     */
    public void close() throws SQLException { connection.close(); }
    public boolean isClosed() throws SQLException { return connection.isClosed(); }
    public DatabaseMetaData getMetaData() throws SQLException { return connection.getMetaData(); }
    public void setReadOnly(boolean readOnly) throws SQLException { connection.setReadOnly(readOnly); }
    public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    public void setCatalog(String catalog) throws SQLException { connection.setCatalog(catalog); }
    public String getCatalog() throws SQLException { return connection.getCatalog(); }
    /**
     * The level constants are those of Connection and are passed on without checking.
     */
    public void setTransactionIsolation(int level) throws SQLException { connection.setTransactionIsolation(level); }
    public int getTransactionIsolation() throws SQLException { return connection.getTransactionIsolation(); }
    public SQLWarning getWarnings() throws SQLException { return connection.getWarnings(); }
    public void clearWarnings() throws SQLException { connection.clearWarnings(); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { return connection.createStatement(resultSetType, resultSetConcurrency); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return connection.prepareStatement(sql, resultSetType, resultSetConcurrency); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return connection.prepareCall(sql, resultSetType, resultSetConcurrency); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return connection.getTypeMap(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { connection.setTypeMap(map); }
    public void setHoldability(int holdability) throws SQLException { connection.setHoldability(holdability); }
    public int getHoldability() throws SQLException { return connection.getHoldability(); }
    /**
     * Savepoints are the driver's own objects, and rollback and releaseSavepoint hand them back to
     * the same wrapped connection.
     */
    public Savepoint setSavepoint() throws SQLException { return connection.setSavepoint(); }
    public Savepoint setSavepoint(String name) throws SQLException { return connection.setSavepoint(name); }
    public void rollback(Savepoint savepoint) throws SQLException { connection.rollback(savepoint); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { connection.releaseSavepoint(savepoint); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return connection.prepareStatement(sql, autoGeneratedKeys); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return connection.prepareStatement(sql, columnIndexes); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return connection.prepareStatement(sql, columnNames); }
    public Clob createClob() throws SQLException { return connection.createClob(); }
    public Blob createBlob() throws SQLException { return connection.createBlob(); }
    public NClob createNClob() throws SQLException { return connection.createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return connection.createSQLXML(); }
    /**
     * The timeout is in seconds, as Connection defines it.
     */
    public boolean isValid(int timeout) throws SQLException { return connection.isValid(timeout); }
    /**
     * Declares only SQLClientInfoException, as the interface does, so the wrapped call's exception
     * passes through as it is.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException { connection.setClientInfo(name, value); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { connection.setClientInfo(properties); }
    public String getClientInfo(String name) throws SQLException { return connection.getClientInfo(name); }
    public Properties getClientInfo() throws SQLException { return connection.getClientInfo(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return connection.createArrayOf(typeName, elements); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return connection.createStruct(typeName, attributes); }
    public void setSchema(String schema) throws SQLException { connection.setSchema(schema); }
    public String getSchema() throws SQLException { return connection.getSchema(); }
    /**
     * abort and the network timeout, given in milliseconds, act on the wrapped connection
     * directly.
     */
    public void abort(Executor executor) throws SQLException { connection.abort(executor); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { connection.setNetworkTimeout(executor, milliseconds); }
    public int getNetworkTimeout() throws SQLException { return connection.getNetworkTimeout(); }
    /**
     * Both calls are answered by the wrapped connection alone; this wrapper's own class is never
     * checked against iface.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { return connection.unwrap(iface); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return connection.isWrapperFor(iface); }
}
