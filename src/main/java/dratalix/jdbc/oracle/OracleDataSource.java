/*
 * Lets one object act as a plain, pooled and XA data source by putting a wrapper around each
 * connection that a vendor data source opens. Every get*Connection method first asks the delegate
 * for a raw connection and then passes it to ConnectionImpl, PooledConnectionImpl or
 * XAConnectionImpl. The delegate's SQLException therefore reaches the caller before any wrapper
 * exists. The only state held here is the property map, which the NChar accessors read and write.
 * getParentLogger, unwrap and isWrapperFor reach the delegate by reflection and turn any failure
 * into null or false.
 */
package dratalix.jdbc.oracle;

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
 * Wraps the vendor Oracle data source and serves all three data source roles: plain, pooled and
 * XA. Every connection it hands out is wrapped together with the property map below, the ORACLE
 * database type and this object's runtime class. Connection properties and settings are kept by
 * the vendor object, apart from the entries in jrsConnectionProperties.
 */
public class OracleDataSource implements Serializable, Referenceable, ConnectionPoolDataSource, DataSource, XADataSource {
  /**
   * Only the two constructors assign this field, so each wrapper keeps the same delegate for its
   * whole life. Because the field is not transient, Java serialization of this object also tries
   * to write the delegate, together with the property map.
   */
  private gartetec.jdbcx.oracle.OracleDataSource oracleDataSource;
  /**
   * Fixed to ORACLE and passed unchanged to every connection wrapper created here.
   */
  private ConnectionImpl.DatabaseType databaseType = ConnectionImpl.DatabaseType.ORACLE;
  /**
   * Holds settings that exist only in this wrapper layer and never reach the vendor data source.
   * The same map instance is passed to every connection wrapper. Whether later changes reach
   * connections already handed out depends on those wrappers.
   */
  private Map<String, String> jrsConnectionProperties = new HashMap<>();

  /**
   * Creates its own vendor data source. Subclasses that need a vendor subtype use the
   * package-private constructor instead.
   */
  public OracleDataSource() {
    // The property map starts empty here, so isOracleJdbcDefaultNChar reports true until its
    // setter is called.
    oracleDataSource = new gartetec.jdbcx.oracle.OracleDataSource();
  }

  /* package-private */ OracleDataSource(gartetec.jdbcx.oracle.OracleDataSource oracleDataSource) {
    // Keeps the given delegate as it is, without copying or checking it. The settings it already
    // holds become this wrapper's settings, because every accessor here reads from and writes to
    // it.
    this.oracleDataSource = oracleDataSource;
  }

  /* package-private */ gartetec.jdbcx.oracle.OracleDataSource getUnderlyingDataSource() {
    // Returns the live delegate, not a copy. A setting changed through it is what the forwarding
    // getters in this class report afterwards.
    return oracleDataSource;
  }

  /**
   * An unset entry counts as true. A set entry goes through Boolean.parseBoolean, so only "true"
   * in any letter case gives true; "yes" or "1" gives false.
   */
  public boolean isOracleJdbcDefaultNChar() {
    // Reads the entry under the same ConnectionImpl constant that the setter writes. HashMap.get
    // returns null when the key is absent, which leads to the default branch below.
    String str = jrsConnectionProperties.get(ConnectionImpl.ORACLE_JDBC_DEFAULT_NCHAR);
    // Example: after setOracleJdbcDefaultNChar(false) the entry is "false", which parses to false.
    // On a freshly built object the entry is absent and the else branch gives true.
    if (str != null) {
      return Boolean.parseBoolean(str);
    } else {
      return true;
    }
  }

  /**
   * Stored as the text "true" or "false" so the map stays String to String and the getter reads it
   * back unchanged.
   */
  public void setOracleJdbcDefaultNChar(boolean oracleJdbcDefaultNChar) {
    // put replaces any earlier entry, so the latest call wins. The map object itself stays the
    // same, so wrappers created earlier still hold a reference to this updated map.
    jrsConnectionProperties.put(ConnectionImpl.ORACLE_JDBC_DEFAULT_NCHAR, oracleJdbcDefaultNChar ? "true" : "false");
  }

  /**
   * The vendor XA connection is opened first; if that throws, no wrapper is created.
   * this.getClass() records the runtime class, so a subclass passes its own class, not
   * OracleDataSource.
   */
  @Override
  public XAConnection getXAConnection() throws SQLException {
    // The XA wrapper's getXAResource returns the vendor connection's own XAResource. A transaction
    // manager therefore enlists the vendor resource directly, while SQL work goes through the
    // wrapper.
    return new XAConnectionImpl(oracleDataSource.getXAConnection(), jrsConnectionProperties, databaseType, this.getClass());
  }

  @Override
  public XAConnection getXAConnection(String user, String password) throws SQLException {
    // The user and password go to the delegate for this call only. This class stores neither of
    // them, so later no-argument calls are unaffected.
    return new XAConnectionImpl(oracleDataSource.getXAConnection(user, password), jrsConnectionProperties, databaseType, this.getClass());
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    // The log writer and login timeout live only on the delegate. This wrapper keeps no copy, so
    // reading them back always asks the delegate.
    return oracleDataSource.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter printWriter) throws SQLException {
    oracleDataSource.setLogWriter(printWriter);
  }

  @Override
  public void setLoginTimeout(int timeout) throws SQLException {
    // The timeout is handed over exactly as given, including zero or a negative number. What such
    // values mean is up to the delegate.
    oracleDataSource.setLoginTimeout(timeout);
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    return oracleDataSource.getLoginTimeout();
  }

  /**
   * The vendor method is looked up by name at run time. Any failure, including a missing method,
   * gives null instead of an exception.
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    try {
      // If the delegate returns something that is not a Logger, the cast throws
      // ClassCastException. The catch below turns that into null as well.
      return (Logger) DriverUtil.invokeMethod(oracleDataSource, "getParentLogger", null);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Callers never receive the raw vendor connection; they always get a ConnectionImpl carrying the
   * shared property map.
   */
  @Override
  public Connection getConnection() throws SQLException {
    // The delegate is asked first, so a failed login throws its SQLException before any wrapper
    // object is built.
    Connection internalConnection = oracleDataSource.getConnection();
    return new ConnectionImpl(internalConnection, jrsConnectionProperties, databaseType, this.getClass());
  }

  @Override
  public Connection getConnection(String user, String password) throws SQLException {
    // Only the credentials differ from the no-argument form. The wrapper gets the same map, type
    // and runtime class.
    Connection internalConnection = oracleDataSource.getConnection(user, password);
    return new ConnectionImpl(internalConnection, jrsConnectionProperties, databaseType, this.getClass());
  }

  /**
   * Called by name on the vendor object; any exception ends as a null result instead of an
   * SQLException.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    try {
      // The cast to T is unchecked and erased at run time, so a result of the wrong type is not
      // caught here. It fails with ClassCastException at the point where the caller assigns it.
      return (T) DriverUtil.invokeMethod(oracleDataSource, "unwrap", iface);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Any exception gives false. A null result from the call also ends as false, because unboxing it
   * throws inside the try and the catch handles it.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    try {
      // The answer describes the delegate, not this wrapper, so asking about this class or its
      // interfaces depends on how the delegate replies.
      return (Boolean) DriverUtil.invokeMethod(oracleDataSource, "isWrapperFor", iface);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Pooled connections are wrapped the same way as plain and XA ones, with the same map, type and
   * class.
   */
  @Override
  public PooledConnection getPooledConnection() throws SQLException {
    // If the delegate throws, no PooledConnectionImpl is created and the SQLException goes
    // straight to the caller.
    return new PooledConnectionImpl(oracleDataSource.getPooledConnection(), jrsConnectionProperties, databaseType, this.getClass());
  }

  @Override
  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    // The credentials apply to this pooled connection only. The wrapping matches the no-argument
    // form.
    return new PooledConnectionImpl(oracleDataSource.getPooledConnection(user, password), jrsConnectionProperties, databaseType, this.getClass());
  }

  /**
   * Returns the vendor's own JNDI reference; none of the entries in jrsConnectionProperties go
   * into it.
   */
  @Override
  public Reference getReference() throws NamingException {
    return oracleDataSource.getReference();
  }

  /**
   * From here on, each accessor passes its value straight to the vendor data source. Nothing is
   * checked or stored in this class.
   */
  public void setEncryptionLevel(java.lang.String newEncryptionLevel) {
    oracleDataSource.setEncryptionLevel(newEncryptionLevel);
  }

  public java.lang.String getEncryptionLevel() {
    return oracleDataSource.getEncryptionLevel();
  }

  public void setEncryptionTypes(java.lang.String encryptionTypes) {
    oracleDataSource.setEncryptionTypes(encryptionTypes);
  }

  public java.lang.String getEncryptionTypes() {
    return oracleDataSource.getEncryptionTypes();
  }

  public void setDataIntegrityLevel(java.lang.String newDataIntegrityLevel) {
    oracleDataSource.setDataIntegrityLevel(newDataIntegrityLevel);
  }

  public java.lang.String getDataIntegrityLevel() {
    return oracleDataSource.getDataIntegrityLevel();
  }

  public void setDataIntegrityTypes(java.lang.String dataIntegrityTypes) {
    oracleDataSource.setDataIntegrityTypes(dataIntegrityTypes);
  }

  public java.lang.String getDataIntegrityTypes() {
    return oracleDataSource.getDataIntegrityTypes();
  }

  public int getBulkLoadOptions() {
    // Every getter below reports the delegate's current value, so a freshly constructed wrapper
    // shows whatever values its delegate starts with.
    return oracleDataSource.getBulkLoadOptions();
  }

  public void setBulkLoadOptions(int options) {
    oracleDataSource.setBulkLoadOptions(options);
  }

  /**
   * Methods marked final cannot be overridden, so OracleDataSource40 and any other subclass
   * inherit them unchanged.
   */
  public final boolean getReportRecycleBin() {
    return oracleDataSource.getReportRecycleBin();
  }

  public final void setReportRecycleBin(boolean reportRecycleBin) {
    oracleDataSource.setReportRecycleBin(reportRecycleBin);
  }

  public final boolean getEnableCancelTimeout() {
    // The setter for this flag is final too, so a subclass can override neither side of the pair.
    return oracleDataSource.getEnableCancelTimeout();
  }

  public int getPortNumber() {
    // This getter is not final, while setPortNumber is. A subclass may therefore change the port
    // it reports, but not how the port is stored.
    return oracleDataSource.getPortNumber();
  }

  public String getSID() {
    // SID, service name and the TNS settings are separate delegate properties. Setting one here
    // does not clear or change the others.
    return oracleDataSource.getSID();
  }

  public String getServiceName() {
    return oracleDataSource.getServiceName();
  }

  public String getServerType() {
    return oracleDataSource.getServerType();
  }

  public String getTNSServerName() {
    return oracleDataSource.getTNSServerName();
  }

  public String getTNSNamesFile() {
    return oracleDataSource.getTNSNamesFile();
  }

  public String getFetchTSWTZasTimestamp() {
    return oracleDataSource.getFetchTSWTZasTimestamp();
  }

  public String getrefCursorSupport() {
    // The lower-case r in getrefCursorSupport and setrefCursorSupport matches the delegate's
    // method names, which these forwarders call as they stand.
    return oracleDataSource.getrefCursorSupport();
  }

  public int getWireProtocolMode() {
    // The mode is a plain int passed both ways without translation, so the numbers the caller uses
    // are the delegate's own numbers.
    return oracleDataSource.getWireProtocolMode();
  }

  public String getSendFloatParametersAsString() {
    return oracleDataSource.getSendFloatParametersAsString();
  }

  public String getSupportLinks() {
    return oracleDataSource.getSupportLinks();
  }

  public void setSendFloatParametersAsString(String sendFloatParametersAsString) {
    oracleDataSource.setSendFloatParametersAsString(sendFloatParametersAsString);
  }

  public boolean getEnableServerResultCache() {
    return oracleDataSource.getEnableServerResultCache();
  }

  public void setEnableServerResultCache(boolean enableServerResultCache) {
    oracleDataSource.setEnableServerResultCache(enableServerResultCache);
  }

  public boolean getStringParamsMustMatchCharColumns() {
    return oracleDataSource.getStringParamsMustMatchCharColumns();
  }

  public void setStringParamsMustMatchCharColumns(boolean stringParamsMustMatchCharColumns) {
    oracleDataSource.setStringParamsMustMatchCharColumns(stringParamsMustMatchCharColumns);
  }

  public int getInitialColumnBufferSize() {
    return oracleDataSource.getInitialColumnBufferSize();
  }

  public void setInitialColumnBufferSize(int initialColumnBufferSize) {
    oracleDataSource.setInitialColumnBufferSize(initialColumnBufferSize);
  }

  public int getSDUSize() {
    return oracleDataSource.getSDUSize();
  }

  public void setSDUSize(int SDUSize) {
    // The value is passed on exactly as given, so zero or a negative size reaches the delegate as
    // is.
    oracleDataSource.setSDUSize(SDUSize);
  }

  public void setSupportLinks(String supportLinks) {
    oracleDataSource.setSupportLinks(supportLinks);
  }

  public void setFetchTSWTZasTimestamp(String FetchTSWTZasTimestamp) {
    oracleDataSource.setFetchTSWTZasTimestamp(FetchTSWTZasTimestamp);
  }

  public void setrefCursorSupport(String refCursorSupport) {
    oracleDataSource.setrefCursorSupport(refCursorSupport);
  }

  public void setWireProtocolMode(int wPM) {
    // The parameter name wPM is only local. The value is written through the delegate's
    // setWireProtocolMode.
    oracleDataSource.setWireProtocolMode(wPM);
  }

  public String getCodePageOverride() {
    return oracleDataSource.getCodePageOverride();
  }

  public void setCodePageOverride(String codePageOverride) {
    oracleDataSource.setCodePageOverride(codePageOverride);
  }

  public final void setEnableCancelTimeout(boolean enableCancelTimeout) {
    // Final like getEnableCancelTimeout, so the stored value and the reported value always come
    // from the same delegate property.
    oracleDataSource.setEnableCancelTimeout(enableCancelTimeout);
  }

  public void setSID(String sid) {
    oracleDataSource.setSID(sid);
  }

  public void setServiceName(String serviceName) {
    oracleDataSource.setServiceName(serviceName);
  }

  public void setServerType(String serverType) {
    oracleDataSource.setServerType(serverType);
  }

  public void setTNSServerName(String tnsServerName) {
    oracleDataSource.setTNSServerName(tnsServerName);
  }

  public void setTNSNamesFile(String tnsNamesFile) {
    oracleDataSource.setTNSNamesFile(tnsNamesFile);
  }

  public String getAuthenticationMethod() {
    return oracleDataSource.getAuthenticationMethod();
  }

  public void setAuthenticationMethod(String authMethod) {
    oracleDataSource.setAuthenticationMethod(authMethod);
  }

  public String getSysLoginRole() {
    return oracleDataSource.getSysLoginRole();
  }

  public void setSysLoginRole(String sysLoginRole) {
    oracleDataSource.setSysLoginRole(sysLoginRole);
  }

  public String getCommitBehavior() {
    return oracleDataSource.getCommitBehavior();
  }

  public void setCommitBehavior(String commitBehavior) {
    oracleDataSource.setCommitBehavior(commitBehavior);
  }

  public String getEncryptionMethod() {
    return oracleDataSource.getEncryptionMethod();
  }

  public void setEncryptionMethod(String encryptionMethod) {
    // Encryption method, encryption level and encryption types are three separate delegate
    // properties. Setting one here leaves the other two as they were.
    oracleDataSource.setEncryptionMethod(encryptionMethod);
  }

  public final boolean getValidateServerCertificate() {
    // Both validation accessors are final, so a subclass cannot change what is stored or reported
    // for this setting.
    return oracleDataSource.getValidateServerCertificate();
  }

  public final void setValidateServerCertificate(boolean validateServerCertificate) {
    oracleDataSource.setValidateServerCertificate(validateServerCertificate);
  }

  public String getHostNameInCertificate() {
    return oracleDataSource.getHostNameInCertificate();
  }

  public void setHostNameInCertificate(String hostNameInCertificate) {
    oracleDataSource.setHostNameInCertificate(hostNameInCertificate);
  }

  public String getKeyPassword() {
    // The key password, key store and trust store values are held only by the delegate. Each
    // getter returns exactly what the delegate gives back.
    return oracleDataSource.getKeyPassword();
  }

  public void setKeyPassword(String keyPassword) {
    oracleDataSource.setKeyPassword(keyPassword);
  }

  public String getKeyStore() {
    return oracleDataSource.getKeyStore();
  }

  public void setKeyStore(String keyStore) {
    oracleDataSource.setKeyStore(keyStore);
  }

  public String getKeyStorePassword() {
    return oracleDataSource.getKeyStorePassword();
  }

  public void setKeyStorePassword(String keyStorePassword) {
    oracleDataSource.setKeyStorePassword(keyStorePassword);
  }

  public String getTrustStore() {
    return oracleDataSource.getTrustStore();
  }

  public void setTrustStore(String trustStore) {
    oracleDataSource.setTrustStore(trustStore);
  }

  public String getTrustStorePassword() {
    return oracleDataSource.getTrustStorePassword();
  }

  public void setTrustStorePassword(String trustStorePassword) {
    oracleDataSource.setTrustStorePassword(trustStorePassword);
  }

  public final String getNewPassword() {
    // Final, like setNewPassword, so this pair is forwarded the same way in every subclass.
    return oracleDataSource.getNewPassword();
  }

  public final void setNewPassword(String newPassword) {
    oracleDataSource.setNewPassword(newPassword);
  }

  public String getEditionName(){
    return oracleDataSource.getEditionName();
  }

  public void setEditionName(String editionName){
    oracleDataSource.setEditionName(editionName);
  }

  public final void setAction(String a) {
    // Action, client ID and module are each stored through their own delegate setter. The short
    // parameter names carry no meaning of their own.
    oracleDataSource.setAction(a);
  }

  public final String getAction() {
    return oracleDataSource.getAction();
  }

  public final void setClientID(String ci) {
    oracleDataSource.setClientID(ci);
  }

  public final String getClientID() {
    return oracleDataSource.getClientID();
  }

  public final void setModule(String m) {
    oracleDataSource.setModule(m);
  }

  public final String getModule() {
    return oracleDataSource.getModule();
  }

  public String getAuthenticatedUser(String connectionProperty) {
    // This overload declares no checked exception, while the no-argument getAuthenticatedUser
    // declares SQLException. A caller of this form does not have to catch one.
    return oracleDataSource.getAuthenticatedUser(connectionProperty);
  }

  public int getCatalogOptions() {
    return oracleDataSource.getCatalogOptions();
  }

  public void setCatalogOptions(int catalogOptions) {
    // The catalog options are a single int handed over unchanged. Any bit meaning belongs to the
    // delegate.
    oracleDataSource.setCatalogOptions(catalogOptions);
  }

  public boolean getCatalogIncludesSynonyms() {
    // This is a separate boolean property on the delegate. This class does not tie it to the
    // catalog options int.
    return oracleDataSource.getCatalogIncludesSynonyms();
  }

  public void setCatalogIncludesSynonyms(boolean newValue) {
    oracleDataSource.setCatalogIncludesSynonyms(newValue);
  }

  public final String getDatabaseName() {
    return oracleDataSource.getDatabaseName();
  }

  public final void setDatabaseName(String databaseName) {
    oracleDataSource.setDatabaseName(databaseName);
  }

  public final String getDataSourceName() {
    return oracleDataSource.getDataSourceName();
  }

  public final void setDataSourceName(String dataSourceName) {
    oracleDataSource.setDataSourceName(dataSourceName);
  }

  public final String getDescription() {
    return oracleDataSource.getDescription();
  }

  public final void setDescription(String description) {
    oracleDataSource.setDescription(description);
  }

  public final String getPassword() {
    return oracleDataSource.getPassword();
  }

  public final void setPassword(String password) {
    // The no-argument get*Connection methods rely on the user and password stored here. The
    // two-argument forms pass their own credentials instead.
    oracleDataSource.setPassword(password);
  }

  public final void setPortNumber(int portNumber) {
    // Final, unlike getPortNumber, so every subclass stores the port through this same path.
    oracleDataSource.setPortNumber(portNumber);
  }

  public final String getRoleName() {
    return oracleDataSource.getRoleName();
  }

  public final void setRoleName(String roleName) {
    oracleDataSource.setRoleName(roleName);
  }

  public final String getServerName() {
    return oracleDataSource.getServerName();
  }

  public final void setServerName(String serverName) {
    oracleDataSource.setServerName(serverName);
  }

  public final String getImportStatementPool() {
    return oracleDataSource.getImportStatementPool();
  }

  public final void setImportStatementPool(String codePooledSQLStatements) {
    // The parameter is named codePooledSQLStatements, but the value goes to setImportStatementPool
    // exactly as given.
    oracleDataSource.setImportStatementPool(codePooledSQLStatements);
  }

  public final String getExtendedOptions() {
    return oracleDataSource.getExtendedOptions();
  }

  public final void setExtendedOptions(String options) {
    oracleDataSource.setExtendedOptions(options);
  }

  public final String getUser() {
    return oracleDataSource.getUser();
  }

  public final void setUser(String user) {
    // Together with setPassword, this supplies the login that getConnection(),
    // getPooledConnection() and getXAConnection() use when no credentials are passed.
    oracleDataSource.setUser(user);
  }

  public final boolean getBatchPerformanceWorkaround() {
    return oracleDataSource.getBatchPerformanceWorkaround();
  }

  public final void setBatchPerformanceWorkaround(boolean batchPerformanceWorkaround) {
    oracleDataSource.setBatchPerformanceWorkaround(batchPerformanceWorkaround);
  }

  public void setQueryTimeout(int queryTimeout) {
    // The timeout is stored on the delegate only. This class does not apply it to connections or
    // statements itself.
    oracleDataSource.setQueryTimeout(queryTimeout);
  }

  public int getQueryTimeout() {
    return oracleDataSource.getQueryTimeout();
  }

  public final String getSpyAttributes() {
    return oracleDataSource.getSpyAttributes();
  }

  public final void setSpyAttributes(String spyAttributes) {
    oracleDataSource.setSpyAttributes(spyAttributes);
  }

  public final boolean getEmbedded() {
    return oracleDataSource.getEmbedded();
  }

  public final void setEmbedded(boolean embedded) {
    oracleDataSource.setEmbedded(embedded);
  }

  public void setMaxStatements(int maxStatements) {
    // This writes the same delegate setting as setMaxPooledStatements, but getMaxStatements reads
    // the delegate's getMaxStatements, which is a different accessor from the one written here.
    oracleDataSource.setMaxPooledStatements(maxStatements);
  }

  public void setMaxPooledStatements(int maxPooledStmts) {
    oracleDataSource.setMaxPooledStatements(maxPooledStmts);
  }

  public int getMaxStatements() {
    return oracleDataSource.getMaxStatements();
  }

  public int getMaxPooledStatements() {
    return oracleDataSource.getMaxPooledStatements();
  }

  public void setInitialPoolSize(int initialPoolSize) {
    // The pool-size setters are independent, so they can be set in conflicting ways; for example,
    // a minimum of 10 with a maximum of 5 is still passed through here.
    oracleDataSource.setInitialPoolSize(initialPoolSize);
  }

  public int getInitialPoolSize() {
    return oracleDataSource.getInitialPoolSize();
  }

  public void setMinPoolSize(int minPoolSize) {
    oracleDataSource.setMinPoolSize(minPoolSize);
  }

  public int getMinPoolSize() {
    return oracleDataSource.getMinPoolSize();
  }

  public void setMaxPoolSize(int maxPoolSize) {
    oracleDataSource.setMaxPoolSize(maxPoolSize);
  }

  public int getMaxPoolSize() {
    return oracleDataSource.getMaxPoolSize();
  }

  public void setMaxIdleTime(int maxIdleTime) {
    // The idle time and the property cycle are plain ints forwarded one to one. Their units are
    // whatever the delegate uses.
    oracleDataSource.setMaxIdleTime(maxIdleTime);
  }

  public int getMaxIdleTime() {
    return oracleDataSource.getMaxIdleTime();
  }

  public void setPropertyCycle(int propertyCycle) {
    oracleDataSource.setPropertyCycle(propertyCycle);
  }

  public int getPropertyCycle() {
    return oracleDataSource.getPropertyCycle();
  }

  public void setInsensitiveResultSetBufferSize(int insensitiveResultSetBufferSize) {
    oracleDataSource.setInsensitiveResultSetBufferSize(insensitiveResultSetBufferSize);
  }

  public int getInsensitiveResultSetBufferSize() {
    return oracleDataSource.getInsensitiveResultSetBufferSize();
  }

  public final String getAlternateServers() {
    return oracleDataSource.getAlternateServers();
  }

  public final void setAlternateServers(String alternateServers) {
    // The list of alternate servers goes to the delegate as a single string. This class does not
    // parse or split it.
    oracleDataSource.setAlternateServers(alternateServers);
  }

  public final void setConnectionRetryCount(int connectionRetryCount) {
    // The retry count and retry delay are separate settings. Setting one here does not change the
    // other.
    oracleDataSource.setConnectionRetryCount(connectionRetryCount);
  }

  public final int getConnectionRetryCount() {
    return oracleDataSource.getConnectionRetryCount();
  }

  public final void setConnectionRetryDelay(int connectionRetryDelay) {
    oracleDataSource.setConnectionRetryDelay(connectionRetryDelay);
  }

  public final int getConnectionRetryDelay() {
    return oracleDataSource.getConnectionRetryDelay();
  }

  public final void setLoadBalancing(boolean loadBalancing) {
    oracleDataSource.setLoadBalancing(loadBalancing);
  }

  public final boolean getLoadBalancing() {
    return oracleDataSource.getLoadBalancing();
  }

  public final void setJavaDoubleToString(boolean javaDoubleToString) {
    oracleDataSource.setJavaDoubleToString(javaDoubleToString);
  }

  public final boolean getJavaDoubleToString() {
    return oracleDataSource.getJavaDoubleToString();
  }

  public final void setEnableBulkLoad(boolean enableBulkLoad) {
    oracleDataSource.setEnableBulkLoad(enableBulkLoad);
  }

  public final boolean getEnableBulkLoad() {
    return oracleDataSource.getEnableBulkLoad();
  }

  public int getBulkLoadBatchSize() {
    // This getter is not final, although setBulkLoadBatchSize is. A subclass may change the batch
    // size it reports, but not the size it stores.
    return oracleDataSource.getBulkLoadBatchSize();
  }

  public final void setBulkLoadBatchSize(int batchSize) {
    oracleDataSource.setBulkLoadBatchSize(batchSize);
  }

  public final void setJDBCBehavior(int jdbcBehavior) {
    oracleDataSource.setJDBCBehavior(jdbcBehavior);
  }

  public final int getJDBCBehavior() {
    return oracleDataSource.getJDBCBehavior();
  }

  public final void setResultsetMetaDataOptions(int resultsetMetaDataOptions) {
    oracleDataSource.setResultsetMetaDataOptions(resultsetMetaDataOptions);
  }

  public final int getResultsetMetaDataOptions() {
    return oracleDataSource.getResultsetMetaDataOptions();
  }

  public final String getInitializationString() {
    return oracleDataSource.getInitializationString();
  }

  public final void setInitializationString(String initString) {
    // The initialization string and load library path are stored on the delegate only. This class
    // never reads them back itself.
    oracleDataSource.setInitializationString(initString);
  }

  public final String getLoadLibraryPath() {
    return oracleDataSource.getLoadLibraryPath();
  }

  public final void setLoadLibraryPath(String path) {
    oracleDataSource.setLoadLibraryPath(path);
  }

  public final void setClientAppName(String clientAppName) {
    oracleDataSource.setClientAppName(clientAppName);
  }

  public final void setApplicationName(String ai) {
    // setApplicationName and setClientAppName call two different delegate setters. This class
    // neither copies one value into the other nor chooses which one the delegate keeps.
    oracleDataSource.setApplicationName(ai);
  }

  public final String getClientAppName() {
    return oracleDataSource.getClientAppName();
  }

  public final String getApplicationName() {
    return oracleDataSource.getApplicationName();
  }

  public final void setClientHostName(String h) {
    oracleDataSource.setClientHostName(h);
  }

  public final String getClientHostName() {
    return oracleDataSource.getClientHostName();
  }

  public final void setClientUser(String u) {
    oracleDataSource.setClientUser(u);
  }

  public final String getClientUser() {
    return oracleDataSource.getClientUser();
  }

  public final void setClientAcctInfo(String a) {
    oracleDataSource.setClientAcctInfo(a);
  }

  public final void setAccountingInfo(String a) {
    // setAccountingInfo and setClientAcctInfo call two different delegate setters, so each getter
    // reflects only its own setter.
    oracleDataSource.setAccountingInfo(a);
  }

  public final String getClientAcctInfo() {
    return oracleDataSource.getClientAcctInfo();
  }

  public final String getAccountingInfo() {
    return oracleDataSource.getAccountingInfo();
  }

  public final void setClientProgramID(String p) {
    oracleDataSource.setClientProgramID(p);
  }

  public final void setProgramID(String p) {
    // setProgramID and setClientProgramID call two different delegate setters. Setting one does
    // not change what the other getter returns.
    oracleDataSource.setProgramID(p);
  }

  public final String getClientProgramID() {
    return oracleDataSource.getClientProgramID();
  }

  public final String getProgramID() {
    return oracleDataSource.getProgramID();
  }

  public final int getWorkarounds() {
    return oracleDataSource.getWorkarounds();
  }

  public final void setWorkarounds(int workarounds) {
    oracleDataSource.setWorkarounds(workarounds);
  }

  public int getConvertNull() {
    // This pair is not final, unlike the workarounds pair above, so a subclass may override how
    // null conversion is set or reported.
    return oracleDataSource.getConvertNull();
  }

  public void setConvertNull(int convertNull) {
    oracleDataSource.setConvertNull(convertNull);
  }

  public final String getFailoverMode() {
    return oracleDataSource.getFailoverMode();
  }

  public final void setFailoverMode(String mode) {
    // The failover mode, granularity and preconnect settings are three independent delegate
    // properties. Setting one here does not change the others.
    oracleDataSource.setFailoverMode(mode);
  }

  public final String getFailoverGranularity() {
    return oracleDataSource.getFailoverGranularity();
  }

  public final void setFailoverGranularity(String granularity) {
    oracleDataSource.setFailoverGranularity(granularity);
  }

  public final boolean getFailoverPreconnect() {
    return oracleDataSource.getFailoverPreconnect();
  }

  public final void setFailoverPreconnect(boolean preconnect) {
    oracleDataSource.setFailoverPreconnect(preconnect);
  }

  public final String getAuthenticatedUser() throws SQLException {
    // Declares SQLException, so a checked failure from the delegate reaches the caller unchanged.
    return oracleDataSource.getAuthenticatedUser();
  }
}
