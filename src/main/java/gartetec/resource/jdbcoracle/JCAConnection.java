/*
 * Serves as the application's connection handle. Every Connection call looks up the physical
 * connection through the managed connection bound at the moment of the call and delegates to it,
 * so rebinding with associateManagedConnection redirects later calls. The binding is the only
 * state: close and invalidate both clear it, after which each delegating call fails in physical().
 * Only close reports to the managed connection. Objects the physical connection returns, such as
 * statements and metadata, are passed back as they are.
 */
package gartetec.resource.jdbcoracle;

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
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.resource.ResourceException;

import gartetec.resource.jdbcoracle.spi.JCAExceptions;
import gartetec.resource.jdbcoracle.spi.JCAManagedConnection;

/**
 * The connection handle that the application holds: its calls go to the physical connection of the managed
 * connection it is associated with; closing it tells that managed connection. Once closed, or invalidated by
 * the managed connection's cleanup, it fails with 4304.
 */
public class JCAConnection implements Connection {

    /**
     * Null means closed or invalidated; it is not final because the handle can be moved to another
     * managed connection or cut loose.
     */
    private JCAManagedConnection managedConnection;
    private final JCAExceptions exceptions;

    JCAConnection(JCAManagedConnection managedConnection, JCAExceptions exceptions) {
        this.managedConnection = managedConnection;
        this.exceptions = exceptions;
    }

    /**
     * Also brings an invalidated or closed handle back into use, since any non-null value makes
     * isClosed false and physical() succeed again.
     */
    public void associateManagedConnection(JCAManagedConnection managedConnection) throws ResourceException {
        this.managedConnection = managedConnection;
    }

    /**
     * Unlike close, clears the binding without calling connectionHandleClosed.
     */
    public void invalidate() {
        managedConnection = null;
    }

    private Connection physical() throws SQLException {
        try {
            // A handle with no managed connection fails here with error 4304 from exceptions.
            if (managedConnection == null) {
                throw exceptions.getException(4304);
            }
            return managedConnection.getPhysicalConnectionHandle();
        } catch (ResourceException ex) {
            // A ResourceException from the lookup becomes the SQLException that the Connection
            // methods declare.
            throw JCAExceptions.getSQLExceptionFromResourceException(ex);
        }
    }

    /**
     * setClientInfo may throw only SQLClientInfoException, so the SQLException from physical() is
     * rewrapped with its message, SQLState, error code and cause, and no map of failed properties.
     */
    private Connection physicalForClientInfo() throws SQLClientInfoException {
        try {
            return physical();
        } catch (SQLException ex) {
            throw new SQLClientInfoException(ex.getMessage(), ex.getSQLState(), ex.getErrorCode(), null, ex);
        }
    }

    public void close() throws SQLException {
        // The field is cleared before the callback, so the handle already reads as closed if
        // connectionHandleClosed throws, and a second close finds null and does nothing.
        JCAManagedConnection closing = managedConnection;
        managedConnection = null;
        if (closing != null) {
            try {
                closing.connectionHandleClosed(this);
            } catch (ResourceException ex) {
                throw JCAExceptions.getSQLExceptionFromResourceException(ex);
            }
        }
    }

    public boolean isClosed() {
        // True after close or invalidate, and false again after associateManagedConnection.
        return managedConnection == null;
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException { physicalForClientInfo().setClientInfo(name, value); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { physicalForClientInfo().setClientInfo(properties); }
    /**
     * A request for a type this handle already is, such as Connection, returns the handle itself.
     * Any other type goes to the physical connection, which fails with 4304 once the handle is
     * closed.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : physical().unwrap(iface); }
    /**
     * Answers true for this handle's own types without needing a physical connection, so those
     * checks work on a closed handle; other types need one.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || physical().isWrapperFor(iface); }
    /**
     * The statement is the physical connection's own, returned without wrapping.
     */
    public Statement createStatement() throws SQLException { return physical().createStatement(); }
    public PreparedStatement prepareStatement(String sql) throws SQLException { return physical().prepareStatement(sql); }
    public CallableStatement prepareCall(String sql) throws SQLException { return physical().prepareCall(sql); }
    public String nativeSQL(String sql) throws SQLException { return physical().nativeSQL(sql); }
    /**
     * This handle keeps no copy of auto-commit, isolation or other settings, so every getter reads
     * the physical connection's current value.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException { physical().setAutoCommit(autoCommit); }
    public boolean getAutoCommit() throws SQLException { return physical().getAutoCommit(); }
    /**
     * commit and rollback act on the physical connection's local transaction as called; the handle
     * adds no check of its own.
     */
    public void commit() throws SQLException { physical().commit(); }
    public void rollback() throws SQLException { physical().rollback(); }
    public DatabaseMetaData getMetaData() throws SQLException { return physical().getMetaData(); }
    public void setReadOnly(boolean readOnly) throws SQLException { physical().setReadOnly(readOnly); }
    public boolean isReadOnly() throws SQLException { return physical().isReadOnly(); }
    public void setCatalog(String catalog) throws SQLException { physical().setCatalog(catalog); }
    public String getCatalog() throws SQLException { return physical().getCatalog(); }
    public void setTransactionIsolation(int level) throws SQLException { physical().setTransactionIsolation(level); }
    public int getTransactionIsolation() throws SQLException { return physical().getTransactionIsolation(); }
    public SQLWarning getWarnings() throws SQLException { return physical().getWarnings(); }
    public void clearWarnings() throws SQLException { physical().clearWarnings(); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { return physical().createStatement(resultSetType, resultSetConcurrency); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return physical().prepareStatement(sql, resultSetType, resultSetConcurrency); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return physical().prepareCall(sql, resultSetType, resultSetConcurrency); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return physical().getTypeMap(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { physical().setTypeMap(map); }
    public void setHoldability(int holdability) throws SQLException { physical().setHoldability(holdability); }
    public int getHoldability() throws SQLException { return physical().getHoldability(); }
    public Savepoint setSavepoint() throws SQLException { return physical().setSavepoint(); }
    public Savepoint setSavepoint(String name) throws SQLException { return physical().setSavepoint(name); }
    public void rollback(Savepoint savepoint) throws SQLException { physical().rollback(savepoint); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { physical().releaseSavepoint(savepoint); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return physical().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return physical().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return physical().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return physical().prepareStatement(sql, autoGeneratedKeys); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return physical().prepareStatement(sql, columnIndexes); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return physical().prepareStatement(sql, columnNames); }
    public Clob createClob() throws SQLException { return physical().createClob(); }
    public Blob createBlob() throws SQLException { return physical().createBlob(); }
    public NClob createNClob() throws SQLException { return physical().createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return physical().createSQLXML(); }
    public boolean isValid(int timeout) throws SQLException { return physical().isValid(timeout); }
    /**
     * getClientInfo declares SQLException, so unlike setClientInfo it uses physical() directly.
     */
    public String getClientInfo(String name) throws SQLException { return physical().getClientInfo(name); }
    public Properties getClientInfo() throws SQLException { return physical().getClientInfo(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return physical().createArrayOf(typeName, elements); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return physical().createStruct(typeName, attributes); }
    public void setSchema(String schema) throws SQLException { physical().setSchema(schema); }
    public String getSchema() throws SQLException { return physical().getSchema(); }
    /**
     * Unlike close, aborts the physical connection itself; it neither clears this handle's binding
     * nor reports to the managed connection.
     */
    public void abort(Executor executor) throws SQLException { physical().abort(executor); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { physical().setNetworkTimeout(executor, milliseconds); }
    public int getNetworkTimeout() throws SQLException { return physical().getNetworkTimeout(); }
}
