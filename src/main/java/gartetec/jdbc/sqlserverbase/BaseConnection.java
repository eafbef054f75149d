/*
 * Acts as the JDBC connection over one SQL Server session. connect creates a
 * SQLServerImplConnection, gives it this connection and the shared error factory, and opens it.
 * After that, the statement factory methods ask implConnection for a BaseStatement and wrap it in
 * a Load statement class with the requested result set type and concurrency. Auto-commit, commit,
 * rollback and isolation are sent as plain SQL through the session's TdsConnection by execute, and
 * the auto-commit flag is kept in the TdsContext. Most methods reach implConnection, so connect
 * has to run first. Methods the driver does not offer throw error 6003 with the Connection
 * method's name.
 */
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

import gartetec.jdbc.base.BaseConnectionInternal;
import gartetec.jdbc.extensions.DDBulkLoad;
import gartetec.jdbc.extensions.ExtConstants;
import gartetec.jdbc.sqlserver.SQLServerImplConnection;
import gartetec.jdbc.sqlserver.SqlServerStatement;
import gartetec.jdbc.sqlserver.TdsBulkLoader;
import gartetec.jdbc.sqlserver.tds.TdsContext;

/**
 * The driver's JDBC connection; the session on the server is its implConnection.
 */
public class BaseConnection implements ExtendedConnection, BaseConnectionInternal {

    /**
     * Set only by connect, which always creates a SQLServerImplConnection; the casts in
     * setAutoCommit, getAutoCommit and execute rely on that.
     */
    public ConnectionBase implConnection;
    ConnectionProperties properties;
    /**
     * The same factory is handed to implConnection as its exceptionFactory, so errors from both
     * layers come from one object; notSupported and setTransactionIsolation build their 6003
     * errors with it.
     */
    final BaseCursor exceptions = new BaseCursor();
    /**
     * Set once by close, so a second close does not reach the session again; isClosed reports only
     * this flag.
     */
    boolean closed;
    /**
     * The level last set through setTransactionIsolation, starting at READ COMMITTED; it is never
     * read back from the server, so a SET TRANSACTION ISOLATION LEVEL run as user SQL leaves it
     * unchanged.
     */
    int isolation = TRANSACTION_READ_COMMITTED;

    /**
     * Connects and logs in with the given properties.
     */
    public void connect(ConnectionProperties properties) throws SQLException {
        this.properties = properties;
        implConnection = new SQLServerImplConnection();
        // The back reference and the error factory are assigned before open, so both are in place
        // while open runs.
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
        // Fills in only the names that properties lacks, changing properties in place: with
        // properties user=a and settings user=b and port=1433, user stays a and port becomes 1433.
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
        // Only the first '=' splits a segment, and only the name is trimmed: " Host =
        // srv;;=x;Options=a=b" gives Host as " srv" and Options as "a=b", while the empty segment
        // and "=x" are skipped because eq is not above 0.
        ConnectionProperties properties = new ConnectionProperties();
        for (String attribute : attributes.split(";")) {
            int eq = attribute.indexOf('=');
            if (eq > 0) {
                properties.setProperty(attribute.substring(0, eq).trim(), attribute.substring(eq + 1));
            }
        }
        return properties;
    }

    /**
     * Returns the same object as getConnectionProperties, typed as plain Properties.
     */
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

    /**
     * Builds the error without throwing it; each caller throws the result.
     */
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
        // Plain statements are always forward-only and read-only; the server-side statement and
        // the JDBC wrapper get the same type and concurrency.
        return new LoadStatement(this, implConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY),
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return new LoadPreparedStatement(this, implConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY), sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Scrollable types run through a server cursor; CONCUR_UPDATABLE needs the useServerSideUpdatableCursors
     * setting.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return new LoadStatement(this, implConnection.createStatement(resultSetType, resultSetConcurrency),
                resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return new LoadPreparedStatement(this, implConnection.createStatement(resultSetType, resultSetConcurrency),
                sql, resultSetType, resultSetConcurrency);
    }

    /**
     * A procedure call: {call p(?, ...)}, {? = call p(?, ...)} or EXEC p ..., with output parameters and
     * the return status.
     */
    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * A scrollable call runs as an RPC through a server cursor over the rows the procedure selects.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return new LoadCallableStatement(this, implConnection.createStatement(resultSetType, resultSetConcurrency), sql,
                resultSetType, resultSetConcurrency);
    }

    /**
     * With Statement.RETURN_GENERATED_KEYS, getGeneratedKeys gives the identity that an INSERT made.
     */
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        BaseStatement statement = implConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // Any value other than RETURN_GENERATED_KEYS, such as NO_GENERATED_KEYS, leaves
        // returnIdentity false.
        statement.returnIdentity = autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS;
        return new LoadPreparedStatement(this, statement, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * getGeneratedKeys gives the named columns of the rows that an INSERT made.
     */
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        BaseStatement statement = implConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // The names are stored on the statement as given, before the wrapper is built around it.
        statement.generatedKeyColumns = columnNames;
        return new LoadPreparedStatement(this, statement, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Manual mode runs the session with implicit transactions; going back to auto-commit commits the
     * open transaction.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        TdsContext context = ((SQLServerImplConnection) implConnection).tdsContext;
        // SQL is sent only when the mode changes, so repeating setAutoCommit with the current
        // value costs no round trip.
        if (autoCommit != context.autoCommit) {
            // Going to auto-commit first commits any open transaction and then turns implicit
            // transactions off; the @@TRANCOUNT test keeps COMMIT from failing when no transaction
            // is open.
            execute(autoCommit ? "IF @@TRANCOUNT > 0 COMMIT TRAN; SET IMPLICIT_TRANSACTIONS OFF"
                    : "SET IMPLICIT_TRANSACTIONS ON");
            // The flag changes only after execute returns, so if the SQL throws, the connection
            // keeps its previous mode.
            context.autoCommit = autoCommit;
        }
    }

    public boolean getAutoCommit() throws SQLException {
        return ((SQLServerImplConnection) implConnection).tdsContext.autoCommit;
    }

    public void commit() throws SQLException {
        // The @@TRANCOUNT guard makes a commit with no open transaction do nothing on the server;
        // with implicit transactions on, the next statement opens the next transaction.
        execute("IF @@TRANCOUNT > 0 COMMIT TRAN");
    }

    public void rollback() throws SQLException {
        execute("IF @@TRANCOUNT > 0 ROLLBACK TRAN");
    }

    /**
     * The four JDBC levels and ExtConstants.TRANSACTION_SNAPSHOT.
     */
    public void setTransactionIsolation(int level) throws SQLException {
        // Maps the level to its SQL name; TRANSACTION_NONE or any unlisted value leaves name null.
        String name = level == TRANSACTION_READ_UNCOMMITTED ? "READ UNCOMMITTED"
                : level == TRANSACTION_READ_COMMITTED ? "READ COMMITTED"
                : level == TRANSACTION_REPEATABLE_READ ? "REPEATABLE READ"
                : level == TRANSACTION_SERIALIZABLE ? "SERIALIZABLE"
                : level == ExtConstants.TRANSACTION_SNAPSHOT ? "SNAPSHOT" : null;
        if (name == null) {
            throw exceptions.createException(6003, new String[] {"Connection.setTransactionIsolation " + level});
        }
        execute("SET TRANSACTION ISOLATION LEVEL " + name);
        // The field is updated only after the SET statement succeeds.
        isolation = level;
    }

    public int getTransactionIsolation() throws SQLException {
        return isolation;
    }

    public Connection getConnection() throws SQLException {
        return this;
    }

    /**
     * A bulk loader on this connection.
     */
    public DDBulkLoad getBulkLoad() throws SQLException {
        // Each call builds a new loader on a new forward-only, read-only statement, which is cast
        // to SqlServerStatement.
        return new TdsBulkLoader((SqlServerStatement) implConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY));
    }

    /**
     * The connection as BaseConnectionInternal, or as another type it implements.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // unwrap(Connection.class) returns this connection; unwrap(String.class) throws 6003
        // naming "Connection.unwrap java.lang.String".
        if (!iface.isInstance(this)) {
            throw notSupported("unwrap " + iface.getName());
        }
        return iface.cast(this);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    /**
     * Each call uses a new BaseWarnings, so warnings raised by these internal statements are not
     * kept for the caller.
     */
    private void execute(String sql) throws SQLException {
        ((SQLServerImplConnection) implConnection).tdsConnection.executeSql(sql, new BaseWarnings());
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        // A new metadata object is built on each call.
        return new BaseDatabaseMetaData(this);
    }

    public String nativeSQL(String sql) throws SQLException { throw notSupported("nativeSQL"); }
    public void setReadOnly(boolean readOnly) throws SQLException { throw notSupported("setReadOnly"); }
    public boolean isReadOnly() throws SQLException { throw notSupported("isReadOnly"); }
    public void setCatalog(String catalog) throws SQLException { throw notSupported("setCatalog"); }
    /**
     * getWarnings and clearWarnings throw 6003 rather than returning null or doing nothing.
     */
    public SQLWarning getWarnings() throws SQLException { throw notSupported("getWarnings"); }
    public void clearWarnings() throws SQLException { throw notSupported("clearWarnings"); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw notSupported("getTypeMap"); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw notSupported("setTypeMap"); }
    public void setHoldability(int holdability) throws SQLException { throw notSupported("setHoldability"); }
    public int getHoldability() throws SQLException { throw notSupported("getHoldability"); }
    public Savepoint setSavepoint() throws SQLException { throw notSupported("setSavepoint"); }
    public Savepoint setSavepoint(String name) throws SQLException { throw notSupported("setSavepoint"); }
    public void rollback(Savepoint savepoint) throws SQLException { throw notSupported("rollback"); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw notSupported("releaseSavepoint"); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw notSupported("createStatement"); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw notSupported("prepareStatement"); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw notSupported("prepareCall"); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw notSupported("prepareStatement"); }
    public Clob createClob() throws SQLException { throw notSupported("createClob"); }
    public Blob createBlob() throws SQLException { throw notSupported("createBlob"); }
    public NClob createNClob() throws SQLException { throw notSupported("createNClob"); }
    public SQLXML createSQLXML() throws SQLException { throw notSupported("createSQLXML"); }
    public boolean isValid(int timeout) throws SQLException { throw notSupported("isValid"); }
    /**
     * The signature allows only SQLClientInfoException, so the 6003 message is rewrapped with no
     * map of failed properties.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(notSupported("setClientInfo").getMessage(), null); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(notSupported("setClientInfo").getMessage(), null); }
    public String getClientInfo(String name) throws SQLException { throw notSupported("getClientInfo"); }
    public Properties getClientInfo() throws SQLException { throw notSupported("getClientInfo"); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw notSupported("createArrayOf"); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw notSupported("createStruct"); }
    public void setSchema(String schema) throws SQLException { throw notSupported("setSchema"); }
    public String getSchema() throws SQLException { throw notSupported("getSchema"); }
    public void abort(Executor executor) throws SQLException { throw notSupported("abort"); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw notSupported("setNetworkTimeout"); }
    public int getNetworkTimeout() throws SQLException { throw notSupported("getNetworkTimeout"); }
}
