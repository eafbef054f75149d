/*
 * Holds connection settings as string properties, opens a new physical connection with them for
 * each getConnection, getPooledConnection or getXAConnection call, and saves them in a JNDI
 * Reference. Every typed setter goes through set, which stores the value's text or removes the key
 * on null. Every getter reads that text back, parsing int and boolean values on the way. connect
 * layers a default port, the stored properties and the call's user and password, in that order,
 * into the properties it hands the connection. loginTimeout and logWriter live in fields of their
 * own and are not among those properties.
 */
package gartetec.jdbcx.oracle;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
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

import gartetec.jdbc.oraclebase.BaseConnection;
import gartetec.jdbc.oraclebase.ConnectionProperties;
import gartetec.jdbcx.oraclebase.BasePooledConnection;
import gartetec.jdbcx.oraclebase.BaseXAConnection;
import gartetec.jdbcx.oraclebase.BaseXAResource;

/**
 * The Oracle data source: a bean of the driver's connection properties, each getter and setter pair one
 * property of the same name (serverName, portNumber, SID or serviceName, user, password...), that connects
 * with them, hands out pooled and XA connections, and keeps them in a JNDI Reference that
 * OracleDataSourceFactory restores.
 */
public class OracleDataSource implements DataSource, ConnectionPoolDataSource, XADataSource, Referenceable,
        Serializable {

    /**
     * The properties set, by name; a property never set is absent (null, 0 or false).
     */
    final Properties properties = new Properties();
    /**
     * Transient, so Java serialization drops it and a deserialized copy has none; getReference
     * leaves it out too.
     */
    private transient PrintWriter logWriter;
    /**
     * Kept apart from the properties, so connect does not pass it on and getReference does not
     * save it; unlike logWriter, it survives Java serialization.
     */
    private int loginTimeout;

    /**
     * Example: setPortNumber(1522) stores "1522", and setEmbedded(false) stores "false". Only a
     * null, which just the String setters can pass, removes the key, so a primitive setter never
     * makes a property absent: setPortNumber(0) stores "0".
     */
    void set(String name, Object value) {
        if (value == null) {
            // Removing the key keeps the property out of connect and the Reference altogether, so
            // connect's own default applies again.
            properties.remove(name);
        } else {
            properties.setProperty(name, value.toString());
        }
    }

    /**
     * An absent key gives 0; stored text that is not a decimal int, such as "12a", makes the
     * getter throw NumberFormatException.
     */
    private int getInt(String name) {
        String value = properties.getProperty(name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * The String properties that follow return null when unset, and their setters remove the key
     * when given null; a value is stored exactly as given, without checks.
     */
    public String getAccountingInfo() { return properties.getProperty("accountingInfo"); }
    public void setAccountingInfo(String value) { set("accountingInfo", value); }
    public String getAction() { return properties.getProperty("action"); }
    public void setAction(String value) { set("action", value); }
    public String getAlternateServers() { return properties.getProperty("alternateServers"); }
    public void setAlternateServers(String value) { set("alternateServers", value); }
    public String getApplicationName() { return properties.getProperty("applicationName"); }
    public void setApplicationName(String value) { set("applicationName", value); }
    public String getAuthenticationMethod() { return properties.getProperty("authenticationMethod"); }
    public void setAuthenticationMethod(String value) { set("authenticationMethod", value); }
    public String getClientAcctInfo() { return properties.getProperty("clientAcctInfo"); }
    public void setClientAcctInfo(String value) { set("clientAcctInfo", value); }
    public String getClientAppName() { return properties.getProperty("clientAppName"); }
    public void setClientAppName(String value) { set("clientAppName", value); }
    public String getClientHostName() { return properties.getProperty("clientHostName"); }
    public void setClientHostName(String value) { set("clientHostName", value); }
    public String getClientID() { return properties.getProperty("clientID"); }
    public void setClientID(String value) { set("clientID", value); }
    public String getClientProgramID() { return properties.getProperty("clientProgramID"); }
    public void setClientProgramID(String value) { set("clientProgramID", value); }
    public String getClientUser() { return properties.getProperty("clientUser"); }
    public void setClientUser(String value) { set("clientUser", value); }
    public String getCodePageOverride() { return properties.getProperty("codePageOverride"); }
    public void setCodePageOverride(String value) { set("codePageOverride", value); }
    public String getCommitBehavior() { return properties.getProperty("commitBehavior"); }
    public void setCommitBehavior(String value) { set("commitBehavior", value); }
    public String getDataIntegrityLevel() { return properties.getProperty("dataIntegrityLevel"); }
    public void setDataIntegrityLevel(String value) { set("dataIntegrityLevel", value); }
    public String getDataIntegrityTypes() { return properties.getProperty("dataIntegrityTypes"); }
    public void setDataIntegrityTypes(String value) { set("dataIntegrityTypes", value); }
    public String getDatabaseName() { return properties.getProperty("databaseName"); }
    public void setDatabaseName(String value) { set("databaseName", value); }
    public String getDataSourceName() { return properties.getProperty("dataSourceName"); }
    public void setDataSourceName(String value) { set("dataSourceName", value); }
    public String getDescription() { return properties.getProperty("description"); }
    public void setDescription(String value) { set("description", value); }
    public String getEditionName() { return properties.getProperty("editionName"); }
    public void setEditionName(String value) { set("editionName", value); }
    public String getEncryptionLevel() { return properties.getProperty("encryptionLevel"); }
    public void setEncryptionLevel(String value) { set("encryptionLevel", value); }
    public String getEncryptionMethod() { return properties.getProperty("encryptionMethod"); }
    public void setEncryptionMethod(String value) { set("encryptionMethod", value); }
    public String getEncryptionTypes() { return properties.getProperty("encryptionTypes"); }
    public void setEncryptionTypes(String value) { set("encryptionTypes", value); }
    public String getExtendedOptions() { return properties.getProperty("extendedOptions"); }
    public void setExtendedOptions(String value) { set("extendedOptions", value); }
    public String getFailoverGranularity() { return properties.getProperty("failoverGranularity"); }
    public void setFailoverGranularity(String value) { set("failoverGranularity", value); }
    public String getFailoverMode() { return properties.getProperty("failoverMode"); }
    public void setFailoverMode(String value) { set("failoverMode", value); }
    public String getFetchTSWTZasTimestamp() { return properties.getProperty("fetchTSWTZasTimestamp"); }
    public void setFetchTSWTZasTimestamp(String value) { set("fetchTSWTZasTimestamp", value); }
    public String getHostNameInCertificate() { return properties.getProperty("hostNameInCertificate"); }
    public void setHostNameInCertificate(String value) { set("hostNameInCertificate", value); }
    public String getImportStatementPool() { return properties.getProperty("importStatementPool"); }
    public void setImportStatementPool(String value) { set("importStatementPool", value); }
    public String getInitializationString() { return properties.getProperty("initializationString"); }
    public void setInitializationString(String value) { set("initializationString", value); }
    public String getKeyPassword() { return properties.getProperty("keyPassword"); }
    public void setKeyPassword(String value) { set("keyPassword", value); }
    public String getKeyStore() { return properties.getProperty("keyStore"); }
    public void setKeyStore(String value) { set("keyStore", value); }
    public String getKeyStorePassword() { return properties.getProperty("keyStorePassword"); }
    public void setKeyStorePassword(String value) { set("keyStorePassword", value); }
    public String getLoadLibraryPath() { return properties.getProperty("loadLibraryPath"); }
    public void setLoadLibraryPath(String value) { set("loadLibraryPath", value); }
    public String getModule() { return properties.getProperty("module"); }
    public void setModule(String value) { set("module", value); }
    public String getNewPassword() { return properties.getProperty("newPassword"); }
    public void setNewPassword(String value) { set("newPassword", value); }
    /**
     * The stored user and password are what the no-argument getConnection, getPooledConnection and
     * getXAConnection log in with.
     */
    public String getPassword() { return properties.getProperty("password"); }
    public void setPassword(String value) { set("password", value); }
    public String getProgramID() { return properties.getProperty("programID"); }
    public void setProgramID(String value) { set("programID", value); }
    public String getRoleName() { return properties.getProperty("roleName"); }
    public void setRoleName(String value) { set("roleName", value); }
    /**
     * Keys are case-sensitive: this one is "SID", while most others start in lower case, and
     * connect and the Reference see it spelled so.
     */
    public String getSID() { return properties.getProperty("SID"); }
    public void setSID(String value) { set("SID", value); }
    public String getSendFloatParametersAsString() { return properties.getProperty("sendFloatParametersAsString"); }
    public void setSendFloatParametersAsString(String value) { set("sendFloatParametersAsString", value); }
    public String getServerName() { return properties.getProperty("serverName"); }
    public void setServerName(String value) { set("serverName", value); }
    public String getServerType() { return properties.getProperty("serverType"); }
    public void setServerType(String value) { set("serverType", value); }
    public String getServiceName() { return properties.getProperty("serviceName"); }
    public void setServiceName(String value) { set("serviceName", value); }
    public String getSpyAttributes() { return properties.getProperty("spyAttributes"); }
    public void setSpyAttributes(String value) { set("spyAttributes", value); }
    public String getSupportLinks() { return properties.getProperty("supportLinks"); }
    public void setSupportLinks(String value) { set("supportLinks", value); }
    public String getSysLoginRole() { return properties.getProperty("sysLoginRole"); }
    public void setSysLoginRole(String value) { set("sysLoginRole", value); }
    public String getTNSNamesFile() { return properties.getProperty("TNSNamesFile"); }
    public void setTNSNamesFile(String value) { set("TNSNamesFile", value); }
    public String getTNSServerName() { return properties.getProperty("TNSServerName"); }
    public void setTNSServerName(String value) { set("TNSServerName", value); }
    public String getTrustStore() { return properties.getProperty("trustStore"); }
    public void setTrustStore(String value) { set("trustStore", value); }
    public String getTrustStorePassword() { return properties.getProperty("trustStorePassword"); }
    public void setTrustStorePassword(String value) { set("trustStorePassword", value); }
    /**
     * Also read by getAuthenticatedUser(); null when unset, and connect then hands on no user at
     * all.
     */
    public String getUser() { return properties.getProperty("user"); }
    public void setUser(String value) { set("user", value); }
    /**
     * These accessor names start with getr and setr, while the key is "refCursorSupport".
     */
    public String getrefCursorSupport() { return properties.getProperty("refCursorSupport"); }
    public void setrefCursorSupport(String value) { set("refCursorSupport", value); }
    /**
     * Boolean getters use Boolean.parseBoolean: an absent key gives false, "TRUE" in any case
     * gives true, and any other text, such as "yes" or "1", gives false.
     */
    public boolean getBatchPerformanceWorkaround() { return Boolean.parseBoolean(properties.getProperty("batchPerformanceWorkaround")); }
    /**
     * The boolean is boxed and stored as "true" or "false", so even false is present and is passed
     * to connect and the Reference.
     */
    public void setBatchPerformanceWorkaround(boolean value) { set("batchPerformanceWorkaround", value); }
    public boolean getCatalogIncludesSynonyms() { return Boolean.parseBoolean(properties.getProperty("catalogIncludesSynonyms")); }
    public void setCatalogIncludesSynonyms(boolean value) { set("catalogIncludesSynonyms", value); }
    public boolean getEmbedded() { return Boolean.parseBoolean(properties.getProperty("embedded")); }
    public void setEmbedded(boolean value) { set("embedded", value); }
    public boolean getEnableBulkLoad() { return Boolean.parseBoolean(properties.getProperty("enableBulkLoad")); }
    public void setEnableBulkLoad(boolean value) { set("enableBulkLoad", value); }
    public boolean getEnableCancelTimeout() { return Boolean.parseBoolean(properties.getProperty("enableCancelTimeout")); }
    public void setEnableCancelTimeout(boolean value) { set("enableCancelTimeout", value); }
    public boolean getEnableServerResultCache() { return Boolean.parseBoolean(properties.getProperty("enableServerResultCache")); }
    public void setEnableServerResultCache(boolean value) { set("enableServerResultCache", value); }
    public boolean getFailoverPreconnect() { return Boolean.parseBoolean(properties.getProperty("failoverPreconnect")); }
    public void setFailoverPreconnect(boolean value) { set("failoverPreconnect", value); }
    public boolean getJavaDoubleToString() { return Boolean.parseBoolean(properties.getProperty("javaDoubleToString")); }
    public void setJavaDoubleToString(boolean value) { set("javaDoubleToString", value); }
    public boolean getLoadBalancing() { return Boolean.parseBoolean(properties.getProperty("loadBalancing")); }
    public void setLoadBalancing(boolean value) { set("loadBalancing", value); }
    public boolean getReportRecycleBin() { return Boolean.parseBoolean(properties.getProperty("reportRecycleBin")); }
    public void setReportRecycleBin(boolean value) { set("reportRecycleBin", value); }
    public boolean getStringParamsMustMatchCharColumns() { return Boolean.parseBoolean(properties.getProperty("stringParamsMustMatchCharColumns")); }
    public void setStringParamsMustMatchCharColumns(boolean value) { set("stringParamsMustMatchCharColumns", value); }
    public boolean getValidateServerCertificate() { return Boolean.parseBoolean(properties.getProperty("validateServerCertificate")); }
    public void setValidateServerCertificate(boolean value) { set("validateServerCertificate", value); }
    /**
     * Int getters read through getInt, so an unset size or count reads as 0.
     */
    public int getBulkLoadBatchSize() { return getInt("bulkLoadBatchSize"); }
    /**
     * Stored as decimal text, for example 500 becomes "500"; negative values are kept as given.
     */
    public void setBulkLoadBatchSize(int value) { set("bulkLoadBatchSize", value); }
    public int getBulkLoadOptions() { return getInt("bulkLoadOptions"); }
    public void setBulkLoadOptions(int value) { set("bulkLoadOptions", value); }
    public int getCatalogOptions() { return getInt("catalogOptions"); }
    public void setCatalogOptions(int value) { set("catalogOptions", value); }
    public int getConnectionRetryCount() { return getInt("connectionRetryCount"); }
    public void setConnectionRetryCount(int value) { set("connectionRetryCount", value); }
    public int getConnectionRetryDelay() { return getInt("connectionRetryDelay"); }
    public void setConnectionRetryDelay(int value) { set("connectionRetryDelay", value); }
    public int getConvertNull() { return getInt("convertNull"); }
    public void setConvertNull(int value) { set("convertNull", value); }
    public int getInitialColumnBufferSize() { return getInt("initialColumnBufferSize"); }
    public void setInitialColumnBufferSize(int value) { set("initialColumnBufferSize", value); }
    /**
     * The pool sizes are only stored and passed on through connect; this class keeps no pool of
     * its own.
     */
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
    /**
     * getMaxStatements reads the same key.
     */
    public int getMaxPooledStatements() { return getInt("maxPooledStatements"); }
    public void setMaxPooledStatements(int value) { set("maxPooledStatements", value); }
    public int getMinPoolSize() { return getInt("minPoolSize"); }
    public void setMinPoolSize(int value) { set("minPoolSize", value); }
    /**
     * Reads 0 when unset, although connect then uses 1521.
     */
    public int getPortNumber() { return getInt("portNumber"); }
    public void setPortNumber(int value) { set("portNumber", value); }
    public int getPropertyCycle() { return getInt("propertyCycle"); }
    public void setPropertyCycle(int value) { set("propertyCycle", value); }
    public int getQueryTimeout() { return getInt("queryTimeout"); }
    public void setQueryTimeout(int value) { set("queryTimeout", value); }
    public int getResultsetMetaDataOptions() { return getInt("resultsetMetaDataOptions"); }
    public void setResultsetMetaDataOptions(int value) { set("resultsetMetaDataOptions", value); }
    public int getSDUSize() { return getInt("SDUSize"); }
    public void setSDUSize(int value) { set("SDUSize", value); }
    public int getWireProtocolMode() { return getInt("wireProtocolMode"); }
    public void setWireProtocolMode(int value) { set("wireProtocolMode", value); }
    /**
     * Like every int property, it reaches a connection only as text through connect.
     */
    public int getWorkarounds() { return getInt("workarounds"); }
    public void setWorkarounds(int value) { set("workarounds", value); }

    /**
     * The statements pooled per connection, the same setting as maxPooledStatements.
     */
    public int getMaxStatements() {
        // Reads the maxPooledStatements key, so after setMaxPooledStatements(20) this returns 20.
        return getMaxPooledStatements();
    }

    public String getAuthenticatedUser() throws SQLException {
        // The stored user, or null when unset.
        return getAuthenticatedUser(getUser());
    }

    /**
     * The user that a connection for userName logs in as: that user.
     */
    public String getAuthenticatedUser(String userName) {
        // Returns its argument unchanged, null included.
        return userName;
    }

    /**
     * The writer and timeout are only stored and returned here; connect does not read them.
     */
    public PrintWriter getLogWriter() throws SQLException { return logWriter; }
    public void setLogWriter(PrintWriter out) throws SQLException { logWriter = out; }
    public int getLoginTimeout() throws SQLException { return loginTimeout; }
    public void setLoginTimeout(int seconds) throws SQLException { loginTimeout = seconds; }

    public Logger getParentLogger() {
        // The same fixed name is used on every call, so Logger.getLogger returns the one logger
        // registered under it.
        return Logger.getLogger("gartetec.jdbc.oracle");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself unwraps: any class or interface it is an instance of, such as
        // DataSource or Serializable, returns this.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Any other type fails with SQLSTATE HYC00 and vendor code 6003.
        throw new SQLException("[6003] unwrap " + iface.getName(), "HYC00", 6003);
    }

    public boolean isWrapperFor(Class<?> iface) {
        // Agrees with unwrap: true exactly when unwrap would return this rather than throw.
        return iface.isInstance(this);
    }

    public Connection getConnection() throws SQLException {
        // Uses the stored user and password; an unset one stays null, and connect removes it.
        return getConnection(getUser(), getPassword());
    }

    public Connection getConnection(String user, String password) throws SQLException {
        // Each call opens a new physical connection; nothing is reused between calls.
        return connect(user, password);
    }

    public PooledConnection getPooledConnection() throws SQLException {
        // Same stored credentials as getConnection().
        return getPooledConnection(getUser(), getPassword());
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        // The pooled connection owns a new physical connection, which its logical connections
        // share until the pooled connection is closed.
        return new BasePooledConnection(connect(user, password));
    }

    public XAConnection getXAConnection() throws SQLException {
        // Same stored credentials as getConnection().
        return getXAConnection(getUser(), getPassword());
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException {
        BaseConnection connection = connect(user, password);
        // The resource is created here for this connection and handed to the XA connection
        // together with it.
        return new BaseXAConnection(connection, createImplXAResource(connection));
    }

    /**
     * A subclass can override this to supply a different resource for the same connection.
     */
    protected BaseXAResource createImplXAResource(BaseConnection connection) {
        return new OracleImplXAResource(connection);
    }

    /**
     * A connection logged in as user with password, with the properties set; the port is 1521 unless set.
     */
    BaseConnection connect(String user, String password) throws SQLException {
        ConnectionProperties given = new ConnectionProperties();
        // Put first, so a stored portNumber copied in the loop below replaces it.
        given.setProperty("portNumber", "1521");
        // stringPropertyNames lists every stored key, since set stores only strings.
        for (String name : properties.stringPropertyNames()) {
            given.setProperty(name, properties.getProperty(name));
        }
        set(given, "user", user);
        set(given, "password", password);
        // By now the call's user and password have replaced any stored ones, and a null argument
        // has removed the stored value: getConnection(null, "x") connects with no user even when
        // one is set.
        BaseConnection connection = new BaseConnection();
        // A failing connect lets its SQLException propagate, and the connection object is not
        // returned.
        connection.connect(given);
        return connection;
    }

    /**
     * Follows the same rule as the instance set, but works on the copy handed to the connection,
     * so the stored properties are left untouched.
     */
    private static void set(ConnectionProperties given, String name, String value) {
        if (value == null) {
            given.remove(name);
        } else {
            given.setProperty(name, value);
        }
    }

    public Reference getReference() throws NamingException {
        // Names the runtime class, so a subclass is restored as itself, together with the factory
        // class; no factory location is given.
        Reference reference = new Reference(getClass().getName(), OracleDataSourceFactory.class.getName(), null);
        // One StringRefAddr per stored key, in no set order; connect's default port, loginTimeout
        // and logWriter are not among them.
        for (String name : properties.stringPropertyNames()) {
            reference.add(new StringRefAddr(name, properties.getProperty(name)));
        }
        // Each restorable value is in the Reference as text, to be parsed back by the typed
        // getters.
        return reference;
    }
}
