/*
 * A JDBC Connection that hands transactions and closing to an OracleImplConnection created in
 * connect. connect must run first, since commit, rollback and close dereference implementation.
 * The closed flag, checked by checkOpen, guards statement creation, commit, rollback,
 * setAutoCommit and metadata; close sets it once and closes the session. Every feature this class
 * does not carry throws error 6003 naming the method, built by the shared exception factory.
 */
package gartetec.jdbc.oraclebase;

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

import gartetec.jdbc.oracle.OracleImplConnection;

/**
 * The driver's JDBC connection; the session on the server is its implementation.
 */
public class BaseConnection implements Connection {

    /**
     * Null until connect runs; it holds the OracleImplConnection that connect creates.
     */
    public ServerInfo implementation;
    ConnectionProperties properties;
    /**
     * The factory for this connection's errors (6009 when closed, 6003 when unsupported), also
     * handed out by getExceptions.
     */
    final ExceptionFactory exceptions = new ExceptionFactory();
    /**
     * Starts true; here it only decides whether setAutoCommit commits.
     */
    boolean autoCommit = true;
    /** 0: a NULL value of any type reads as null. */
    public int nullHandling;
    /**
     * Once set by close it is never cleared.
     */
    boolean closed;

    /**
     * Connects and logs in with the given properties.
     */
    public void connect(ConnectionProperties properties) throws SQLException {
        this.properties = properties;
        implementation = new OracleImplConnection();
        // The back-reference is set before open so that it is already in place while the session
        // opens.
        implementation.baseConnection = this;
        implementation.open(properties);
    }

    public OracleSessionInfo getSessionInfo() {
        // A new info object is built on each call.
        return new OracleSessionInfo(this);
    }

    public ExceptionFactory getExceptions() {
        return exceptions;
    }

    void checkOpen() throws SQLException {
        if (closed) {
            // Error 6009 for any call after close.
            throw exceptions.error(6009);
        }
    }

    SQLException notSupported(String method) {
        // Returns rather than throws, so callers write throw notSupported(...) and the compiler
        // sees the method end there.
        return exceptions.error(6003, new String[] {method});
    }

    public Statement createStatement() throws SQLException {
        checkOpen();
        // The Statement is created without SQL; the text comes with each execute.
        return new CoreStatement(this);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        checkOpen();
        OracleCallableStatement2 statement = new OracleCallableStatement2();
        // The one-argument form uses forward-only, read-only result sets; the three-argument form
        // passes the caller's choice through.
        statement.initialize(this, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        return statement;
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        OracleCallableStatement2 statement = new OracleCallableStatement2();
        statement.initialize(this, sql, resultSetType, resultSetConcurrency);
        return statement;
    }

    /**
     * What the parameters convert their values with: the session.
     */
    public ServerInfo getTypeContext() {
        return implementation;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        // Unlike prepareCall, the statement is built in one step through its constructor.
        return new BaseStatement(this, sql);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        // Commits only when switching from off to on, which ends the manual transaction as JDBC
        // requires. Setting the same value again, or switching from on to off, sends nothing to
        // the server.
        if (autoCommit && !this.autoCommit) {
            implementation.commit();
        }
        // Stored after the commit, so a failed commit leaves the old setting in place.
        this.autoCommit = autoCommit;
    }

    public boolean getAutoCommit() throws SQLException {
        // Has no checkOpen, so it still answers after close.
        return autoCommit;
    }

    public void commit() throws SQLException {
        checkOpen();
        implementation.commit();
    }

    public void rollback() throws SQLException {
        checkOpen();
        implementation.rollback();
    }

    public void close() throws SQLException {
        // A second close does nothing.
        if (!closed) {
            // Set before the session is closed, so the connection reports closed even if
            // implementation.close throws.
            closed = true;
            // mode is set to 1 before the session's close runs.
            implementation.mode = 1;
            implementation.close();
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        // A new metadata object is built on each call, from the properties kept by connect.
        return new BaseDatabaseMetaData(this, properties);
    }

    /**
     * There are never warnings, the isolation level is always read committed, and isValid ignores
     * the timeout and only checks the local flag without contacting the server.
     */
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public boolean isReadOnly() throws SQLException { return false; }
    public int getTransactionIsolation() throws SQLException { return TRANSACTION_READ_COMMITTED; }
    public boolean isValid(int timeout) throws SQLException { return !closed; }
    /**
     * iface.cast throws ClassCastException when this connection is not an instance of iface.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { return iface.cast(this); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    public void abort(Executor executor) throws SQLException { throw notSupported("abort"); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw notSupported("createArrayOf"); }
    public Blob createBlob() throws SQLException { throw notSupported("createBlob"); }
    public Clob createClob() throws SQLException { throw notSupported("createClob"); }
    public NClob createNClob() throws SQLException { throw notSupported("createNClob"); }
    public SQLXML createSQLXML() throws SQLException { throw notSupported("createSQLXML"); }
    /**
     * Only the no-argument createStatement is available; the forms with result set type or
     * holdability throw 6003.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { throw notSupported("createStatement"); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw notSupported("createStatement"); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw notSupported("createStruct"); }
    public String getCatalog() throws SQLException { throw notSupported("getCatalog"); }
    public Properties getClientInfo() throws SQLException { throw notSupported("getClientInfo"); }
    public String getClientInfo(String name) throws SQLException { throw notSupported("getClientInfo"); }
    public int getHoldability() throws SQLException { throw notSupported("getHoldability"); }
    public int getNetworkTimeout() throws SQLException { throw notSupported("getNetworkTimeout"); }
    public String getSchema() throws SQLException { throw notSupported("getSchema"); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw notSupported("getTypeMap"); }
    public String nativeSQL(String sql) throws SQLException { throw notSupported("nativeSQL"); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw notSupported("prepareCall"); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw notSupported("prepareStatement"); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw notSupported("prepareStatement"); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw notSupported("prepareStatement"); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw notSupported("prepareStatement"); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw notSupported("prepareStatement"); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw notSupported("releaseSavepoint"); }
    public void rollback(Savepoint savepoint) throws SQLException { throw notSupported("rollback"); }
    public void setCatalog(String catalog) throws SQLException { throw notSupported("setCatalog"); }
    /**
     * The signature only allows SQLClientInfoException, so the 6003 message is carried over with a
     * null map of failed properties.
     */
    public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(notSupported("setClientInfo").getMessage(), null); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(notSupported("setClientInfo").getMessage(), null); }
    public void setHoldability(int holdability) throws SQLException { throw notSupported("setHoldability"); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw notSupported("setNetworkTimeout"); }
    public void setReadOnly(boolean readOnly) throws SQLException { throw notSupported("setReadOnly"); }
    public Savepoint setSavepoint() throws SQLException { throw notSupported("setSavepoint"); }
    public Savepoint setSavepoint(String name) throws SQLException { throw notSupported("setSavepoint"); }
    public void setSchema(String schema) throws SQLException { throw notSupported("setSchema"); }
    public void setTransactionIsolation(int level) throws SQLException { throw notSupported("setTransactionIsolation"); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw notSupported("setTypeMap"); }
}
