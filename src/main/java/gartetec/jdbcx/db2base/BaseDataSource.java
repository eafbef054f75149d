/*
 * Stores the common DB2 data source settings as strings in one Properties map and opens
 * connections from them. Each getter and setter goes through that map; connect turns it, plus the
 * subclass's name=value text, into a driver URL; and the pooled and XA forms wrap the physical
 * connection that connect returns. getReference copies the same map into a JNDI Reference, lets
 * the subclass add its own entries, and names a factory derived from the class name. The log
 * writer and login timeout live in their own fields, not in the map, so they reach neither the URL
 * nor the Reference.
 */
package gartetec.jdbcx.db2base;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import dratalix.jdbc.db2.DB2Driver;
import gartetec.jdbc.db2base.BaseConnection;

/**
 * The properties that every data source of the DB2 driver has, and its plain, pooled and XA connections.
 * A connection is opened by the driver with the URL jdbc:gartetec:db2://serverName[:portNumber];name=value;...
 * that holds each property set here and the subclass's own (implGetPropertyNameValuePairs). A Reference
 * holds the same properties (implAddProperties adds the subclass's); the class's Factory restores them.
 */
public abstract class BaseDataSource implements DataSource, ConnectionPoolDataSource, XADataSource, Referenceable,
        Serializable {

    /**
     * One driver instance, made when the class loads, opens the connections of every data source
     * of this type.
     */
    private static final Driver DRIVER = new DB2Driver().getJdbcDriver();

    /**
     * The properties set, by name; a property never set is absent (null, 0 or false).
     */
    final Properties properties = new Properties();
    /**
     * Transient, so a data source read back from serialized form has no log writer until
     * setLogWriter is called again.
     */
    private transient PrintWriter logWriter;
    private int loginTimeout;

    protected abstract void implAddProperties(Reference reference);

    protected abstract String implGetPropertyNameValuePairs() throws SQLException;

    protected abstract BaseXAResource createImplXAResource(BaseConnection connection);

    /**
     * The user to authenticate as when userName is the one given; "" to use the given user.
     */
    public abstract String getAuthenticatedUser(String userName) throws SQLException;

    public String getAuthenticatedUser() throws SQLException {
        return getAuthenticatedUser(getUser());
    }

    /**
     * Every setter stores through here. null removes the name, so the property drops out of the
     * URL and the Reference; any other value is stored by toString. The primitive setters pass
     * boxed values, so setting false or 0 still stores false or 0 and exports it.
     */
    void set(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.setProperty(name, value.toString());
        }
    }

    private int getInt(String name) {
        // An absent name reads as 0. Stored text that is not a decimal int makes Integer.parseInt
        // throw NumberFormatException.
        String value = properties.getProperty(name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Whether name is one of the properties that this class holds (it has a getter for it).
     */
    static boolean isBaseProperty(String name) {
        try {
            // For serverName this looks up getServerName(). Only no-argument methods declared in
            // this class count, so inherited or subclass getters give false, while any name whose
            // getter is declared here, such as loginTimeout, gives true. An empty name makes
            // charAt(0) throw.
            BaseDataSource.class.getDeclaredMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * String getters return the stored text, or null when the property was never set or was set to
     * null.
     */
    public String getAccountingInfo() { return properties.getProperty("accountingInfo"); }
    public void setAccountingInfo(String value) { set("accountingInfo", value); }
    public String getAlternateServers() { return properties.getProperty("alternateServers"); }
    public void setAlternateServers(String value) { set("alternateServers", value); }
    public String getApplicationName() { return properties.getProperty("applicationName"); }
    public void setApplicationName(String value) { set("applicationName", value); }
    public String getClientAcctInfo() { return properties.getProperty("clientAcctInfo"); }
    public void setClientAcctInfo(String value) { set("clientAcctInfo", value); }
    public String getClientAppName() { return properties.getProperty("clientAppName"); }
    public void setClientAppName(String value) { set("clientAppName", value); }
    public String getClientHostName() { return properties.getProperty("clientHostName"); }
    public void setClientHostName(String value) { set("clientHostName", value); }
    public String getClientProgramID() { return properties.getProperty("clientProgramID"); }
    public void setClientProgramID(String value) { set("clientProgramID", value); }
    public String getClientUser() { return properties.getProperty("clientUser"); }
    public void setClientUser(String value) { set("clientUser", value); }
    public String getDataSourceName() { return properties.getProperty("dataSourceName"); }
    public void setDataSourceName(String value) { set("dataSourceName", value); }
    public String getDatabaseName() { return properties.getProperty("databaseName"); }
    public void setDatabaseName(String value) { set("databaseName", value); }
    public String getDescription() { return properties.getProperty("description"); }
    public void setDescription(String value) { set("description", value); }
    public String getExtendedOptions() { return properties.getProperty("extendedOptions"); }
    public void setExtendedOptions(String value) { set("extendedOptions", value); }
    public String getFailoverGranularity() { return properties.getProperty("failoverGranularity"); }
    public void setFailoverGranularity(String value) { set("failoverGranularity", value); }
    public String getFailoverMode() { return properties.getProperty("failoverMode"); }
    public void setFailoverMode(String value) { set("failoverMode", value); }
    public String getImportStatementPool() { return properties.getProperty("importStatementPool"); }
    public void setImportStatementPool(String value) { set("importStatementPool", value); }
    public String getInitializationString() { return properties.getProperty("initializationString"); }
    public void setInitializationString(String value) { set("initializationString", value); }
    public String getLoadLibraryPath() { return properties.getProperty("loadLibraryPath"); }
    public void setLoadLibraryPath(String value) { set("loadLibraryPath", value); }
    public String getPassword() { return properties.getProperty("password"); }
    public void setPassword(String value) { set("password", value); }
    public String getProgramID() { return properties.getProperty("programID"); }
    public void setProgramID(String value) { set("programID", value); }
    public String getRoleName() { return properties.getProperty("roleName"); }
    public void setRoleName(String value) { set("roleName", value); }
    public String getServerName() { return properties.getProperty("serverName"); }
    public void setServerName(String value) { set("serverName", value); }
    public String getUser() { return properties.getProperty("user"); }
    public void setUser(String value) { set("user", value); }
    /**
     * Boolean getters read absent text as false; Boolean.parseBoolean gives true only for the text
     * true, in any case.
     */
    public boolean getBatchPerformanceWorkaround() { return Boolean.parseBoolean(properties.getProperty("batchPerformanceWorkaround")); }
    public void setBatchPerformanceWorkaround(boolean value) { set("batchPerformanceWorkaround", value); }
    public boolean getCatalogIncludesSynonyms() { return Boolean.parseBoolean(properties.getProperty("catalogIncludesSynonyms")); }
    public void setCatalogIncludesSynonyms(boolean value) { set("catalogIncludesSynonyms", value); }
    public boolean getEmbedded() { return Boolean.parseBoolean(properties.getProperty("embedded")); }
    public void setEmbedded(boolean value) { set("embedded", value); }
    public boolean getEnableBulkLoad() { return Boolean.parseBoolean(properties.getProperty("enableBulkLoad")); }
    public void setEnableBulkLoad(boolean value) { set("enableBulkLoad", value); }
    public boolean getFailoverPreconnect() { return Boolean.parseBoolean(properties.getProperty("failoverPreconnect")); }
    public void setFailoverPreconnect(boolean value) { set("failoverPreconnect", value); }
    public boolean getJavaDoubleToString() { return Boolean.parseBoolean(properties.getProperty("javaDoubleToString")); }
    public void setJavaDoubleToString(boolean value) { set("javaDoubleToString", value); }
    public boolean getLoadBalancing() { return Boolean.parseBoolean(properties.getProperty("loadBalancing")); }
    public void setLoadBalancing(boolean value) { set("loadBalancing", value); }
    /**
     * int getters go through getInt, so an unset value reads as 0, the same as an explicit 0; only
     * the explicit 0 reaches the URL.
     */
    public int getBulkLoadBatchSize() { return getInt("bulkLoadBatchSize"); }
    public void setBulkLoadBatchSize(int value) { set("bulkLoadBatchSize", value); }
    public int getCatalogOptions() { return getInt("catalogOptions"); }
    public void setCatalogOptions(int value) { set("catalogOptions", value); }
    public int getConnectionRetryCount() { return getInt("connectionRetryCount"); }
    public void setConnectionRetryCount(int value) { set("connectionRetryCount", value); }
    public int getConnectionRetryDelay() { return getInt("connectionRetryDelay"); }
    public void setConnectionRetryDelay(int value) { set("connectionRetryDelay", value); }
    public int getConvertNull() { return getInt("convertNull"); }
    public void setConvertNull(int value) { set("convertNull", value); }
    public int getInitialPoolSize() { return getInt("initialPoolSize"); }
    public void setInitialPoolSize(int value) { set("initialPoolSize", value); }
    public int getInsensitiveResultSetBufferSize() { return getInt("insensitiveResultSetBufferSize"); }
    public void setInsensitiveResultSetBufferSize(int value) { set("insensitiveResultSetBufferSize", value); }
    public int getJDBCBehavior() { return getInt("JDBCBehavior"); }
    public void setJDBCBehavior(int value) { set("JDBCBehavior", value); }
    public int getMaxIdleTime() { return getInt("maxIdleTime"); }
    public void setMaxIdleTime(int value) { set("maxIdleTime", value); }
    public int getMaxPoolSize() { return getInt("maxPoolSize"); }
    public void setMaxPoolSize(int value) { set("maxPoolSize", value); }
    public int getMaxPooledStatements() { return getInt("maxPooledStatements"); }
    public void setMaxPooledStatements(int value) { set("maxPooledStatements", value); }
    public int getMinPoolSize() { return getInt("minPoolSize"); }
    public void setMinPoolSize(int value) { set("minPoolSize", value); }
    public int getPortNumber() { return getInt("portNumber"); }
    public void setPortNumber(int value) { set("portNumber", value); }
    public int getPropertyCycle() { return getInt("propertyCycle"); }
    public void setPropertyCycle(int value) { set("propertyCycle", value); }
    public int getQueryTimeout() { return getInt("queryTimeout"); }
    public void setQueryTimeout(int value) { set("queryTimeout", value); }
    public int getResultsetMetaDataOptions() { return getInt("resultsetMetaDataOptions"); }
    public void setResultsetMetaDataOptions(int value) { set("resultsetMetaDataOptions", value); }
    public int getWorkarounds() { return getInt("workarounds"); }
    public void setWorkarounds(int value) { set("workarounds", value); }
    public String getSpyAttributes() { return properties.getProperty("spyAttributes"); }
    public void setSpyAttributes(String value) { set("spyAttributes", value); }

    /**
     * The statements pooled per connection: setMaxStatements and setMaxPooledStatements set one value.
     */
    public int getMaxStatements() {
        // Both names store under maxPooledStatements, so the URL and the Reference carry only that
        // name.
        return getMaxPooledStatements();
    }

    public void setMaxStatements(int value) {
        setMaxPooledStatements(value);
    }

    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        logWriter = out;
    }

    public int getLoginTimeout() throws SQLException {
        return loginTimeout;
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        loginTimeout = seconds;
    }

    public Logger getParentLogger() {
        // Logger.getLogger returns the same logger for the same name, so every data source shares
        // this one.
        return Logger.getLogger("gartetec.jdbc.db2");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be returned, as any class or interface it is an instance of,
        // e.g. DataSource or XADataSource. Otherwise a SQLException with SQL state HYC00 and
        // vendor code 6003 is thrown.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("[6003] unwrap " + iface.getName(), "HYC00", 6003);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    public Connection getConnection() throws SQLException {
        // Uses the stored user and password. Either may be null, and connect then leaves it out of
        // the driver properties.
        return getConnection(getUser(), getPassword());
    }

    public Connection getConnection(String user, String password) throws SQLException {
        return connect(user, password);
    }

    public PooledConnection getPooledConnection() throws SQLException {
        return getPooledConnection(getUser(), getPassword());
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        // Each pooled connection gets its own new physical connection.
        return new BasePooledConnection(connect(user, password));
    }

    public XAConnection getXAConnection() throws SQLException {
        return getXAConnection(getUser(), getPassword());
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException {
        // The data source itself is passed along, together with a new physical connection.
        return new BaseXAConnection(this, connect(user, password));
    }

    /**
     * A physical connection logged in as user with password.
     */
    BaseConnection connect(String user, String password) throws SQLException {
        StringBuilder url = new StringBuilder("jdbc:gartetec:db2://").append(getServerName());
        // The port is added only when one was set, even if it was set to 0; otherwise the host
        // part has no port.
        if (properties.getProperty("portNumber") != null) {
            url.append(':').append(getPortNumber());
        }
        url.append(';');
        // Every stored property goes into the URL, serverName, portNumber, user and password
        // included, so the stored user and password appear here even when other ones are passed in
        // given.
        for (String name : properties.stringPropertyNames()) {
            url.append(name).append('=').append(properties.getProperty(name)).append(';');
        }
        url.append(implGetPropertyNameValuePairs());
        // The arguments, not the stored values, go to the driver as user and password, and null
        // ones are left out.
        Properties given = new Properties();
        if (user != null) {
            given.setProperty("user", user);
        }
        if (password != null) {
            given.setProperty("password", password);
        }
        // Driver.connect returns null for a URL it does not accept, and the cast passes that null
        // through. A connection of another class would throw ClassCastException.
        return (BaseConnection) DRIVER.connect(url.toString(), given);
    }

    /**
     * The JDBC 4 form of a data source (a class named ...40) shares the factory of its base class.
     */
    public Reference getReference() throws NamingException {
        // Only a trailing 40 is cut: gartetec.jdbcx.db2.DB2DataSource40 names
        // gartetec.jdbcx.db2.DB2DataSourceFactory, while the class name in the Reference stays
        // DB2DataSource40.
        String factory = getClass().getName().replaceFirst("40$", "") + "Factory";
        Reference reference = new Reference(getClass().getName(), factory, null);
        // The base properties go in first and implAddProperties then appends the subclass's, so a
        // factory reading the Reference sees both sets.
        for (String name : properties.stringPropertyNames()) {
            reference.add(new StringRefAddr(name, properties.getProperty(name)));
        }
        implAddProperties(reference);
        return reference;
    }
}
