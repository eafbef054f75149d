/*
 * Presents one inner data source through the standard JDBC DataSource, ConnectionPoolDataSource
 * and XADataSource interfaces, and adds a small map of extra connection properties. Every
 * connection factory gets a physical connection from the inner data source, then wraps it in
 * ConnectionImpl, PooledConnectionImpl or XAConnectionImpl. Each wrapper also receives that map,
 * the SQLSERVER database type and the runtime class of this object. All other properties are
 * pass-throughs, so the inner object is their only store. getParentLogger, unwrap and isWrapperFor
 * reach the inner object by reflection and turn any failure into null or false.
 */
package dratalix.jdbc.sqlserver;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import dratalix.jdbc.common.ConnectionImpl;
import dratalix.jdbc.common.DriverUtil;
import dratalix.jdbc.common.PooledConnectionImpl;
import dratalix.jdbc.common.XAConnectionImpl;

/**
 * Declares Serializable and Referenceable. getReference hands back the inner object's reference,
 * and the extra map is never given to that call, so this method adds none of the map's entries to
 * the reference.
 */
public class SQLServerDataSource implements Serializable, Referenceable, ConnectionPoolDataSource, DataSource, XADataSource {
    /**
     * Holds every driver property except the extra map. It is set by a constructor and never
     * reassigned in this class, so each getter and setter acts on this one object.
     */
    private gartetec.jdbcx.sqlserver.SQLServerDataSource sqlServerDataSource;
    /**
     * Stays SQLSERVER, because nothing in this class assigns it again. It is passed unchanged to
     * every connection wrapper built below.
     */
    private ConnectionImpl.DatabaseType databaseType = ConnectionImpl.DatabaseType.SQLSERVER;
    /**
     * Holds extra properties that the inner data source does not hold, as string keys and string
     * values; booleans are stored as "true" or "false". The same map object, not a copy made here,
     * goes to every wrapper this data source creates.
     */
    private Map<String, String> jrsConnectionProperties = new HashMap<>();

    /**
     * Builds a fresh inner data source with its own defaults. The extra map starts empty, so
     * isOracleJdbcDefaultNChar reports true until it is set.
     */
    public SQLServerDataSource() {
        this.sqlServerDataSource = new gartetec.jdbcx.sqlserver.SQLServerDataSource();
    }

    /**
     * Package-private constructor that adopts an inner data source built elsewhere. It shares that
     * object, so property changes made through either reference show up in both. A null argument
     * is stored as is, and every delegating method would then throw NullPointerException on its
     * first call.
     */
    SQLServerDataSource(gartetec.jdbcx.sqlserver.SQLServerDataSource ds) {
        this.sqlServerDataSource = ds;
    }

    /**
     * Gives code in this package the inner object itself, for driver calls this class does not
     * forward. Changes made through it are seen by every getter here, because nothing is cached
     * locally.
     */
    gartetec.jdbcx.sqlserver.SQLServerDataSource getSqlServerDataSource() {
        return sqlServerDataSource;
    }

    /**
     * An absent key means true. A stored value goes through Boolean.parseBoolean, which accepts
     * only "true" in any letter case, so any other text reads as false. Example: a new instance
     * returns true; after setOracleJdbcDefaultNChar(false) the map holds "false" and the method
     * returns false.
     */
    public boolean isOracleJdbcDefaultNChar() {
        String s = this.jrsConnectionProperties.get(ConnectionImpl.ORACLE_JDBC_DEFAULT_NCHAR);
        if (s != null) {
            return Boolean.parseBoolean(s);
        } else {
            return true;
        }
    }

    /**
     * Replaces any earlier value in the extra map. The flag is not forwarded to the inner data
     * source; connections reach it only through the map handed to their wrappers.
     */
    public void setOracleJdbcDefaultNChar(boolean flag) {
        this.jrsConnectionProperties.put(ConnectionImpl.ORACLE_JDBC_DEFAULT_NCHAR, flag ? "true" : "false");
    }

    /**
     * Asks the inner data source for a physical XA connection and wraps it. If the inner call
     * throws SQLException, the exception propagates and no wrapper is built. getClass() yields the
     * runtime class, so a subclass passes its own class, not this one.
     */
    public XAConnection getXAConnection() throws SQLException {
        return new XAConnectionImpl(sqlServerDataSource.getXAConnection(), this.jrsConnectionProperties, this.databaseType, getClass());
    }

    /**
     * Works like the no-argument form. The credentials go only to the inner call and are stored
     * neither on this object nor in the extra map.
     */
    public XAConnection getXAConnection(String user, String pwd) throws SQLException {
        return new XAConnectionImpl(sqlServerDataSource.getXAConnection(user, pwd), this.jrsConnectionProperties, this.databaseType, getClass());
    }

    /**
     * The log writer lives only on the inner object, and this class keeps no copy. A writer set
     * through getSqlServerDataSource is therefore returned here too.
     */
    public PrintWriter getLogWriter() throws SQLException {
        return sqlServerDataSource.getLogWriter();
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        sqlServerDataSource.setLogWriter(out);
    }

    /**
     * No range check happens here; the seconds value goes straight to the inner object, zero and
     * negative values included.
     */
    public void setLoginTimeout(int seconds) throws SQLException {
        sqlServerDataSource.setLoginTimeout(seconds);
    }

    public int getLoginTimeout() throws SQLException {
        return sqlServerDataSource.getLoginTimeout();
    }

    /**
     * Called by reflection through DriverUtil.invokeMethod, with null as the argument. Any
     * exception during the call is caught and null is returned, so the declared
     * SQLFeatureNotSupportedException never leaves this body and callers must check for null.
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        try {
            return (Logger) DriverUtil.invokeMethod(this.sqlServerDataSource, "getParentLogger", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each call yields a new wrapper around a new physical connection from the inner data source.
     * The wrapper receives the shared extra map, the SQLSERVER type and the runtime class. A
     * SQLException from the inner call propagates before any wrapper exists.
     */
    public Connection getConnection() throws SQLException {
        Connection conn = sqlServerDataSource.getConnection();
        return new ConnectionImpl(conn, this.jrsConnectionProperties, this.databaseType, getClass());
    }

    /**
     * Passes the credentials only to the inner call, then wraps the result exactly as
     * getConnection() does.
     */
    public Connection getConnection(String username, String password) throws SQLException {
        Connection conn = sqlServerDataSource.getConnection(username, password);
        return new ConnectionImpl(conn, this.jrsConnectionProperties, this.databaseType, getClass());
    }

    /**
     * Asks the inner object's unwrap by reflection, so the request is answered by the inner
     * object, not by this wrapper. The cast to T is unchecked, so a wrong type fails only later,
     * where the caller uses the result. Any exception, including a SQLException from the inner
     * unwrap, is caught and turned into null.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
        	return (T) DriverUtil.invokeMethod(this.sqlServerDataSource, "unwrap", iface);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Answers only from the inner object, by reflection. If invokeMethod returns null, unboxing
     * the Boolean throws NullPointerException inside the try; that is caught, so the result is
     * false. Any other failure also gives false. Interfaces this wrapper implements are reported
     * as true only if the inner object also says so.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
        	return (Boolean) DriverUtil.invokeMethod(this.sqlServerDataSource, "isWrapperFor", iface);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Wraps pooled connections the same way as plain ones: the inner physical pooled connection,
     * plus the shared map, the type and the runtime class.
     */
    public PooledConnection getPooledConnection() throws SQLException {
        return new PooledConnectionImpl(sqlServerDataSource.getPooledConnection(), this.jrsConnectionProperties, this.databaseType, getClass());
    }

    /**
     * Passes the credentials only to the inner getPooledConnection and keeps no copy of them here.
     */
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        return new PooledConnectionImpl(sqlServerDataSource.getPooledConnection(user, password), this.jrsConnectionProperties, this.databaseType, getClass());
    }

    /**
     * Returns the inner data source's reference untouched. Neither this wrapper's class nor the
     * extra map is passed to that call.
     */
    public Reference getReference() throws NamingException {
        return sqlServerDataSource.getReference();
    }

    /**
     * From here on, each property accessor forwards straight to the inner object and stores
     * nothing locally. A get after a set returns whatever the inner object kept, after any
     * conversion it applies. Methods marked final cannot be overridden by a subclass; the others
     * can.
     */
    public final boolean getEnableCancelTimeout() {
        return sqlServerDataSource.getEnableCancelTimeout();
    }

    public int getPortNumber() {
        return sqlServerDataSource.getPortNumber();
    }

    public String getFetchTSWTZasTimestamp() {
        return sqlServerDataSource.getFetchTSWTZasTimestamp();
    }

    /**
     * The string is passed through without trimming or checking, null included.
     */
    public void setFetchTSWTZasTimestamp(String fetchTSWTZasTimestamp) {
        sqlServerDataSource.setFetchTSWTZasTimestamp(fetchTSWTZasTimestamp);
    }

    public String getCodePageOverride() {
        return sqlServerDataSource.getCodePageOverride();
    }

    /**
     * Forwarded as is; any checking of the value is left to the inner object.
     */
    public void setCodePageOverride(String codePageOverride) {
        sqlServerDataSource.setCodePageOverride(codePageOverride);
    }

    public final void setEnableCancelTimeout(boolean enableCancelTimeout) {
        sqlServerDataSource.setEnableCancelTimeout(enableCancelTimeout);
    }

    public String getAuthenticationMethod() {
        return sqlServerDataSource.getAuthenticationMethod();
    }

    /**
     * The method name is passed through as text; this class does not match it against any known
     * set.
     */
    public void setAuthenticationMethod(String authenticationMethod) {
        sqlServerDataSource.setAuthenticationMethod(authenticationMethod);
    }

    public String getEncryptionMethod() {
        return sqlServerDataSource.getEncryptionMethod();
    }

    public void setEncryptionMethod(String encryptionMethod) {
        sqlServerDataSource.setEncryptionMethod(encryptionMethod);
    }

    /**
     * Boolean certificate settings have no local default; a new instance reports whatever the
     * inner object starts with.
     */
    public final boolean getValidateServerCertificate() {
        return sqlServerDataSource.getValidateServerCertificate();
    }

    public final void setValidateServerCertificate(boolean validateServerCertificate) {
        sqlServerDataSource.setValidateServerCertificate(validateServerCertificate);
    }

    public String getHostNameInCertificate() {
        return sqlServerDataSource.getHostNameInCertificate();
    }

    public void setHostNameInCertificate(String hostNameInCertificate) {
        sqlServerDataSource.setHostNameInCertificate(hostNameInCertificate);
    }

    public String getTrustStore() {
        return sqlServerDataSource.getTrustStore();
    }

    public void setTrustStore(String trustStore) {
        sqlServerDataSource.setTrustStore(trustStore);
    }

    /**
     * Returns what the inner getter returns; nothing is masked or cached here.
     */
    public String getTrustStorePassword() {
        return sqlServerDataSource.getTrustStorePassword();
    }

    /**
     * The trust store password is stored only on the inner object and is not added to the extra
     * map.
     */
    public void setTrustStorePassword(String trustStorePassword) {
        sqlServerDataSource.setTrustStorePassword(trustStorePassword);
    }


    /**
     * The integer is forwarded without a range check, so zero and negative values reach the inner
     * object unchanged.
     */
    public void setInsensitiveResultSetBufferSize(int insensitiveResultSetBufferSize) {
        sqlServerDataSource.setInsensitiveResultSetBufferSize(insensitiveResultSetBufferSize);
    }

    public int getInsensitiveResultSetBufferSize() {
        return sqlServerDataSource.getInsensitiveResultSetBufferSize();
    }

    /**
     * Kept as one string; this class does not parse or split the list.
     */
    public final String getAlternateServers() {
        return sqlServerDataSource.getAlternateServers();
    }

    public final void setAlternateServers(String alternateServers) {
        sqlServerDataSource.setAlternateServers(alternateServers);
    }


    /**
     * There are no bounds checks here. Retry count and retry delay are separate inner calls, so
     * setting one leaves the other as it was.
     */
    public final void setConnectionRetryCount(int connectionRetryCount) {
        sqlServerDataSource.setConnectionRetryCount(connectionRetryCount);
    }

    public final int getConnectionRetryCount() {
        return sqlServerDataSource.getConnectionRetryCount();
    }

    public final void setConnectionRetryDelay(int connectionRetryDelay) {
        sqlServerDataSource.setConnectionRetryDelay(connectionRetryDelay);
    }

    public final int getConnectionRetryDelay() {
        return sqlServerDataSource.getConnectionRetryDelay();
    }


    /**
     * The boolean is forwarded unchanged, and the matching getter reads it back from the inner
     * object.
     */
    public final void setLoadBalancing(boolean loadBalancing) {
        sqlServerDataSource.setLoadBalancing(loadBalancing);
    }

    public final boolean getLoadBalancing() {
        return sqlServerDataSource.getLoadBalancing();
    }

    public final void setJavaDoubleToString(boolean JavaDoubleToString) {
        sqlServerDataSource.setJavaDoubleToString(JavaDoubleToString);
    }

    public final boolean getJavaDoubleToString() {
        return sqlServerDataSource.getJavaDoubleToString();
    }


    /**
     * Bulk load settings are independent inner calls; enabling here does not change the batch size
     * or the options set below.
     */
    public final void setEnableBulkLoad(boolean enableBulkLoad) {
        sqlServerDataSource.setEnableBulkLoad(enableBulkLoad);
    }

    public final boolean getEnableBulkLoad() {
        return sqlServerDataSource.getEnableBulkLoad();
    }

    public int getBulkLoadBatchSize() {
        return sqlServerDataSource.getBulkLoadBatchSize();
    }

    /**
     * Unlike the getter just above, this setter is final, so a subclass can override how the batch
     * size is read but not how it is written.
     */
    public final void setBulkLoadBatchSize(int batchsize) {
        sqlServerDataSource.setBulkLoadBatchSize(batchsize);
    }


    /**
     * The integer goes to the inner object unchanged; this class gives its values no meaning.
     */
    public final void setJDBCBehavior(int jdbcBehavior) {
        sqlServerDataSource.setJDBCBehavior(jdbcBehavior);
    }

    public final int getJDBCBehavior() {
        return sqlServerDataSource.getJDBCBehavior();
    }

    public final void setResultsetMetaDataOptions(int resultsetMetaDataOptions) {
        sqlServerDataSource.setResultsetMetaDataOptions(resultsetMetaDataOptions);
    }

    public final int getResultsetMetaDataOptions() {
        return sqlServerDataSource.getResultsetMetaDataOptions();
    }

    public final String getInitializationString() {
        return sqlServerDataSource.getInitializationString();
    }

    /**
     * Stored only on the inner object; this class does not run it or check it.
     */
    public final void setInitializationString(String initString) {
        sqlServerDataSource.setInitializationString(initString);
    }

    public final String getLoadLibraryPath() {
        return sqlServerDataSource.getLoadLibraryPath();
    }

    public final void setLoadLibraryPath(String loadLibraryPath) {
        sqlServerDataSource.setLoadLibraryPath(loadLibraryPath);
    }

    /**
     * setClientAppName and setApplicationName below call different inner setters. This class does
     * not keep them in step, so whether one changes the other depends on the inner object.
     */
    public final void setClientAppName(String clientAppName) {
        sqlServerDataSource.setClientAppName(clientAppName);
    }

    public final void setApplicationName(String clientAppName) {
        sqlServerDataSource.setApplicationName(clientAppName);
    }

    /**
     * Reads through the inner getter that matches setClientAppName; getApplicationName uses a
     * different inner getter.
     */
    public final String getClientAppName() {
        return sqlServerDataSource.getClientAppName();
    }

    public final String getApplicationName() {
        return sqlServerDataSource.getApplicationName();
    }

    public final void setClientHostName(String clientHostName) {
        sqlServerDataSource.setClientHostName(clientHostName);
    }

    public final String getClientHostName() {
        return sqlServerDataSource.getClientHostName();
    }

    public final void setClientUser(String clientUser) {
        sqlServerDataSource.setClientUser(clientUser);
    }

    public final String getClientUser() {
        return sqlServerDataSource.getClientUser();
    }

    /**
     * setClientAcctInfo and setAccountingInfo call different inner setters. Any link between the
     * two values comes from the inner object, not from this class.
     */
    public final void setClientAcctInfo(String clientUser) {
        sqlServerDataSource.setClientAcctInfo(clientUser);
    }

    public final void setAccountingInfo(String clientUser) {
        sqlServerDataSource.setAccountingInfo(clientUser);
    }

    public final String getClientAcctInfo() {
        return sqlServerDataSource.getClientAcctInfo();
    }

    public final String getAccountingInfo() {
        return sqlServerDataSource.getAccountingInfo();
    }

    /**
     * setClientProgramID and setProgramID forward to separate inner setters and are not joined
     * here.
     */
    public final void setClientProgramID(String clientProgramID) {
        sqlServerDataSource.setClientProgramID(clientProgramID);
    }

    public final void setProgramID(String clientProgramID) {
        sqlServerDataSource.setProgramID(clientProgramID);
    }

    public final String getClientProgramID() {
        return sqlServerDataSource.getClientProgramID();
    }

    public final String getProgramID() {
        return sqlServerDataSource.getProgramID();
    }

    /**
     * The integer is passed through; this class does not interpret it.
     */
    public final int getWorkarounds() {
        return sqlServerDataSource.getWorkarounds();
    }

    public final void setWorkarounds(int workarounds) {
        sqlServerDataSource.setWorkarounds(workarounds);
    }

    /**
     * Forwarded in both directions without any change to the value.
     */
    public int getConvertNull() {
        return sqlServerDataSource.getConvertNull();
    }

    public void setConvertNull(int nullConverter) {
        sqlServerDataSource.setConvertNull(nullConverter);
    }

    public final String getFailoverMode() {
        return sqlServerDataSource.getFailoverMode();
    }

    /**
     * The failover mode, granularity and preconnect values are three separate inner settings; this
     * class checks no combination of them.
     */
    public final void setFailoverMode(String failoverMode) {
        sqlServerDataSource.setFailoverMode(failoverMode);
    }

    public final String getFailoverGranularity() {
        return sqlServerDataSource.getFailoverGranularity();
    }

    public final void setFailoverGranularity(String failoverGranularity) {
        sqlServerDataSource.setFailoverGranularity(failoverGranularity);
    }

    public final boolean getFailoverPreconnect() {
        return sqlServerDataSource.getFailoverPreconnect();
    }

    public final void setFailoverPreconnect(boolean failoverPreconnect) {
        sqlServerDataSource.setFailoverPreconnect(failoverPreconnect);
    }

    /**
     * One of only two property getters here that declare SQLException. A failure in the inner
     * object propagates unchanged.
     */
    public final String getAuthenticatedUser() throws SQLException {
        return sqlServerDataSource.getAuthenticatedUser();
    }

    /**
     * The server name goes to the inner call as given, null included.
     */
    public String getAuthenticatedUser(String serverName) throws SQLException {
        return sqlServerDataSource.getAuthenticatedUser(serverName);
    }

    public int getLongDataCacheSize() {
        return sqlServerDataSource.getLongDataCacheSize();
    }

    /**
     * The cache size is forwarded without checks on zero or negative values.
     */
    public void setLongDataCacheSize(int longDataCacheSize) {
        sqlServerDataSource.setLongDataCacheSize(longDataCacheSize);
    }

    public String getXMLDescribeType() {
        return sqlServerDataSource.getXMLDescribeType();
    }

    public void setXMLDescribeType(String XMLDescribeType) {
        sqlServerDataSource.setXMLDescribeType(XMLDescribeType);
    }

    public int getBulkLoadOptions() {
        return sqlServerDataSource.getBulkLoadOptions();
    }

    public void setBulkLoadOptions(int bulkOptions) {
        sqlServerDataSource.setBulkLoadOptions(bulkOptions);
    }

    public int getCatalogOptions() {
        return sqlServerDataSource.getCatalogOptions();
    }

    /**
     * Options are forwarded as one integer; no flag is split or validated here.
     */
    public void setCatalogOptions(int catalogOptions) {
        sqlServerDataSource.setCatalogOptions(catalogOptions);
    }

    public boolean getCatalogIncludesSynonyms() {
        return sqlServerDataSource.getCatalogIncludesSynonyms();
    }

    public void setCatalogIncludesSynonyms(boolean includesynonyms) {
        sqlServerDataSource.setCatalogIncludesSynonyms(includesynonyms);
    }

    public final String getDatabaseName() {
        return sqlServerDataSource.getDatabaseName();
    }

    /**
     * The basic connection settings that follow are stored only on the inner object. A new
     * connection picks them up through the inner data source, not through the extra map.
     */
    public final void setDatabaseName(String databaseName) {
        sqlServerDataSource.setDatabaseName(databaseName);
    }

    public final String getDataSourceName() {
        return sqlServerDataSource.getDataSourceName();
    }

    public final void setDataSourceName(String dataSourceName) {
        sqlServerDataSource.setDataSourceName(dataSourceName);
    }

    public final String getDescription() {
        return sqlServerDataSource.getDescription();
    }

    public final void setDescription(String description) {
        sqlServerDataSource.setDescription(description);
    }

    /**
     * Returns whatever the inner getter returns; this class neither masks nor caches it.
     */
    public final String getPassword() {
        return sqlServerDataSource.getPassword();
    }

    public final void setPassword(String password) {
        sqlServerDataSource.setPassword(password);
    }

    /**
     * The setter sits apart from getPortNumber above, and like it has no range check here.
     */
    public final void setPortNumber(int portNumber) {
        sqlServerDataSource.setPortNumber(portNumber);
    }

    public final String getRoleName() {
        return sqlServerDataSource.getRoleName();
    }

    public final void setRoleName(String roleName) {
        sqlServerDataSource.setRoleName(roleName);
    }

    public final String getServerName() {
        return sqlServerDataSource.getServerName();
    }

    public final void setServerName(String serverName) {
        sqlServerDataSource.setServerName(serverName);
    }

    public final String getImportStatementPool() {
        return sqlServerDataSource.getImportStatementPool();
    }

    public final void setImportStatementPool(String importStatementPool) {
        sqlServerDataSource.setImportStatementPool(importStatementPool);
    }

    public final String getExtendedOptions() {
        return sqlServerDataSource.getExtendedOptions();
    }

    public final void setExtendedOptions(String extendedOptions) {
        sqlServerDataSource.setExtendedOptions(extendedOptions);
    }

    public final String getUser() {
        return sqlServerDataSource.getUser();
    }

    /**
     * The default user is kept by the inner object. getConnection(username, password) passes its
     * own credentials and leaves this value unchanged.
     */
    public final void setUser(String user) {
        sqlServerDataSource.setUser(user);
    }

    public final boolean getBatchPerformanceWorkaround() {
        return sqlServerDataSource.getBatchPerformanceWorkaround();
    }

    public final void setBatchPerformanceWorkaround(boolean batchPerformanceWorkaround) {
        sqlServerDataSource.setBatchPerformanceWorkaround(batchPerformanceWorkaround);
    }

    /**
     * The seconds value is forwarded with no check on zero or negative numbers.
     */
    public void setQueryTimeout(int numSeconds) {
        sqlServerDataSource.setQueryTimeout(numSeconds);
    }

    public int getQueryTimeout() {
        return sqlServerDataSource.getQueryTimeout();
    }

    public final String getSpyAttributes() {
        return sqlServerDataSource.getSpyAttributes();
    }

    /**
     * Stored only on the inner object; this class does not parse the attribute string.
     */
    public final void setSpyAttributes(String spyAttributes) {
        sqlServerDataSource.setSpyAttributes(spyAttributes);
    }

    public final boolean getEmbedded() {
        return sqlServerDataSource.getEmbedded();
    }

    public final void setEmbedded(boolean embedded) {
        sqlServerDataSource.setEmbedded(embedded);
    }

    /**
     * Forwards to the inner setMaxPooledStatements, so it and setMaxPooledStatements below write
     * the same inner value.
     */
    public void setMaxStatements(int maxStatements) {
        sqlServerDataSource.setMaxPooledStatements(maxStatements);
    }

    public void setMaxPooledStatements(int maxStatements) {
        sqlServerDataSource.setMaxPooledStatements(maxStatements);
    }

    /**
     * Reads the inner getMaxStatements, a different inner getter from the one
     * getMaxPooledStatements uses.
     */
    public int getMaxStatements() {
        return sqlServerDataSource.getMaxStatements();
    }

    public int getMaxPooledStatements() {
        return sqlServerDataSource.getMaxPooledStatements();
    }

    /**
     * Pool sizing values are forwarded one by one. This class does not check that the minimum,
     * initial and maximum sizes are in order.
     */
    public void setInitialPoolSize(int initialPoolSize) {
        sqlServerDataSource.setInitialPoolSize(initialPoolSize);
    }

    public int getInitialPoolSize() {
        return sqlServerDataSource.getInitialPoolSize();
    }

    public void setMinPoolSize(int minPoolSize) {
        sqlServerDataSource.setMinPoolSize(minPoolSize);
    }

    public int getMinPoolSize() {
        return sqlServerDataSource.getMinPoolSize();
    }

    public void setMaxPoolSize(int maxPoolSize) {
        sqlServerDataSource.setMaxPoolSize(maxPoolSize);
    }

    public int getMaxPoolSize() {
        return sqlServerDataSource.getMaxPoolSize();
    }

    /**
     * The idle time is forwarded unchanged; no unit conversion happens here.
     */
    public void setMaxIdleTime(int maxIdleTime) {
        sqlServerDataSource.setMaxIdleTime(maxIdleTime);
    }

    public int getMaxIdleTime() {
        return sqlServerDataSource.getMaxIdleTime();
    }

    /**
     * The integer is passed through as is.
     */
    public void setPropertyCycle(int propertyCycle) {
        sqlServerDataSource.setPropertyCycle(propertyCycle);
    }

    public int getPropertyCycle() {
        return sqlServerDataSource.getPropertyCycle();
    }

    public boolean getAlwaysReportTriggerResults() {
        return sqlServerDataSource.getAlwaysReportTriggerResults();
    }

    public void setAlwaysReportTriggerResults(boolean alwaysReportTriggerResults) {
        sqlServerDataSource.setAlwaysReportTriggerResults(alwaysReportTriggerResults);
    }

    public int getHostProcess() {
        return sqlServerDataSource.getHostProcess();
    }

    /**
     * The integer value is forwarded without a check.
     */
    public void setHostProcess(int value) {
        sqlServerDataSource.setHostProcess(value);
    }

    public String getNetAddress() {
        return sqlServerDataSource.getNetAddress();
    }

    public void setNetAddress(String value) {
        sqlServerDataSource.setNetAddress(value);
    }

    public int getPacketSize() {
        return sqlServerDataSource.getPacketSize();
    }

    /**
     * The packet size is passed on with no range check; whether the inner object accepts it is up
     * to the inner object.
     */
    public void setPacketSize(int value) {
        sqlServerDataSource.setPacketSize(value);
    }

    public String getProgramName() {
        return sqlServerDataSource.getProgramName();
    }

    public void setProgramName(String value) {
        sqlServerDataSource.setProgramName(value);
    }

    public String getDomain() {
        return sqlServerDataSource.getDomain();
    }

    public void setDomain(String value) {
        sqlServerDataSource.setDomain(value);
    }

    public String getReceiveStringParameterType() {
        return sqlServerDataSource.getReceiveStringParameterType();
    }

    /**
     * Parameter type settings are strings forwarded one at a time. The input and output variants
     * below are separate inner calls.
     */
    public void setReceiveStringParameterType(String value) {
        sqlServerDataSource.setReceiveStringParameterType(value);
    }

    public String getDateTimeInputParameterType() {
        return sqlServerDataSource.getDateTimeInputParameterType();
    }

    public void setDateTimeInputParameterType(String value) {
        sqlServerDataSource.setDateTimeInputParameterType(value);
    }

    public String getDateTimeOutputParameterType() {
        return sqlServerDataSource.getDateTimeOutputParameterType();
    }

    public void setDateTimeOutputParameterType(String value) {
        sqlServerDataSource.setDateTimeOutputParameterType(value);
    }

    public String getSelectMethod() {
        return sqlServerDataSource.getSelectMethod();
    }

    public void setSelectMethod(String value) {
        sqlServerDataSource.setSelectMethod(value);
    }

    public boolean getSendStringParametersAsUnicode() {
        return sqlServerDataSource.getSendStringParametersAsUnicode();
    }

    /**
     * The boolean goes straight to the inner setter; the extra map is not touched.
     */
    public void setSendStringParametersAsUnicode(boolean sendStringParametersAsUnicode) {
        sqlServerDataSource.setSendStringParametersAsUnicode(sendStringParametersAsUnicode);
    }

    public String getStringInputParameterType() {
        return sqlServerDataSource.getStringInputParameterType();
    }

    public void setStringInputParameterType(String value) {
        sqlServerDataSource.setStringInputParameterType(value);
    }

    public String getStringOutputParameterType() {
        return sqlServerDataSource.getStringOutputParameterType();
    }

    public void setStringOutputParameterType(String value) {
        sqlServerDataSource.setStringOutputParameterType(value);
    }

    public boolean getSnapshotSerializable() {
        return sqlServerDataSource.getSnapshotSerializable();
    }

    public void setSnapshotSerializable(boolean value) {
        sqlServerDataSource.setSnapshotSerializable(value);
    }

    public String getTransactionMode() {
        return sqlServerDataSource.getTransactionMode();
    }

    /**
     * Stored only on the inner object, as text with no check here.
     */
    public void setTransactionMode(String value) {
        sqlServerDataSource.setTransactionMode(value);
    }

    public String getDescribeParameters() {
        return sqlServerDataSource.getDescribeParameters();
    }

    /**
     * The general, input and output describe settings are three separate inner properties; setting
     * one here does not set the others.
     */
    public void setDescribeParameters(String value) {
        sqlServerDataSource.setDescribeParameters(value);
    }

    public String getDescribeInputParameters() {
        return sqlServerDataSource.getDescribeInputParameters();
    }

    public void setDescribeInputParameters(String value) {
        sqlServerDataSource.setDescribeInputParameters(value);
    }

    public String getDescribeOutputParameters() {
        return sqlServerDataSource.getDescribeOutputParameters();
    }

    public void setDescribeOutputParameters(String value) {
        sqlServerDataSource.setDescribeOutputParameters(value);
    }

    public boolean getUseServerSideUpdatableCursors() {
        return sqlServerDataSource.getUseServerSideUpdatableCursors();
    }

    public void setUseServerSideUpdatableCursors(boolean value) {
        sqlServerDataSource.setUseServerSideUpdatableCursors(value);
    }

    public String getWSID() {
        return sqlServerDataSource.getWSID();
    }

    public void setWSID(String value) {
        sqlServerDataSource.setWSID(value);
    }

    public String getXATransactionGroup() {
        return sqlServerDataSource.getXATransactionGroup();
    }

    /**
     * Forwarded as given, null included.
     */
    public void setXATransactionGroup(String value) {
        sqlServerDataSource.setXATransactionGroup(value);
    }

    public int getDefaultScale() {
        return sqlServerDataSource.getDefaultScale();
    }

    /**
     * The integer scale is forwarded without a check on negative values.
     */
    public void setDefaultScale(int value) {
        sqlServerDataSource.setDefaultScale(value);
    }

    public String getFetchTWFSasTime() {
        return sqlServerDataSource.getFetchTWFSasTime();
    }

    /**
     * The string value goes unchanged to the inner object.
     */
    public void setFetchTWFSasTime(String value) {
        sqlServerDataSource.setFetchTWFSasTime(value);
    }

    public String getTruncateFractionalSeconds() {
        return sqlServerDataSource.getTruncateFractionalSeconds();
    }

    public void setTruncateFractionalSeconds(String value) {
        sqlServerDataSource.setTruncateFractionalSeconds(value);
    }

    public boolean getSuppressConnectionWarnings() {
        return sqlServerDataSource.getSuppressConnectionWarnings();
    }

    /**
     * The boolean is forwarded; this class neither logs nor filters warnings itself.
     */
    public void setSuppressConnectionWarnings(boolean value) {
        sqlServerDataSource.setSuppressConnectionWarnings(value);
    }

    public String getApplicationIntent() {
        return sqlServerDataSource.getApplicationIntent();
    }

    /**
     * The last pass-through: like the rest, it forwards the value as given, null included, and
     * keeps no local copy.
     */
    public void setApplicationIntent(String applicationIntent) {
        sqlServerDataSource.setApplicationIntent(applicationIntent);
    }

}
