/*
 * Serves JDBC connections for DB2 by passing each request to one wrapped data source and wrapping
 * what comes back. Plain, pooled and XA requests each call the matching method on the wrapped
 * instance. The result is passed, with this object's runtime class, to ConnectionImpl,
 * PooledConnectionImpl or XAConnectionImpl. unwrap, isWrapperFor and getParentLogger reach the
 * wrapped instance by method name through DriverUtil.invokeMethod, and any exception becomes a
 * null or false result. A package-private constructor and getter let a subclass supply a different
 * wrapped instance and reach it later.
 */
package dratalix.jdbc.db2;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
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
 * Facade over gartetec.jdbcx.db2.DB2DataSource that serves plain, pooled and XA
 * connections from one wrapped object. It keeps no state of its own: every property accessor
 * forwards to the wrapped instance. No argument is checked or converted here, so any range or
 * format rule lies with that instance.
 */
public class DB2DataSource implements Serializable, Referenceable, ConnectionPoolDataSource, DataSource, XADataSource
{
	
	/**
	 * Sole state of the facade: every method reads it, and only the constructors assign it. It is
	 * not transient, so serializing this object also writes the wrapped instance, and that throws
	 * NotSerializableException if the wrapped class is not serializable.
	 */
	private gartetec.jdbcx.db2.DB2DataSource db2DataSource;

	/**
	 * Starts from a new wrapped instance, so every property begins at whatever default that class
	 * gives it.
	 */
	public DB2DataSource()
	{
		db2DataSource = new gartetec.jdbcx.db2.DB2DataSource();
	}

	/**
	 * Lets a subclass in this package supply its own wrapped instance, as DB2DataSource40 does.
	 * The instance is kept by reference, so changes made through either reference are seen by
	 * both. A null argument makes every later call throw NullPointerException.
	 */
	DB2DataSource(gartetec.jdbcx.db2.DB2DataSource db2DataSource)
	{
		this.db2DataSource = db2DataSource;
	}

	/**
	 * Returns the live wrapped instance, not a copy, so a subclass can cast it to the type it gave
	 * the constructor and call methods this facade does not forward.
	 */
	gartetec.jdbcx.db2.DB2DataSource getDb2DataSource()
	{
		return db2DataSource;
	}

	/**
	 * Each call asks the wrapped instance for a new XA connection and wraps it. getClass() yields
	 * the runtime class, so a subclass such as DB2DataSource40 passes its own class here rather
	 * than this one.
	 */
	public XAConnection getXAConnection() throws SQLException
	{
		return new XAConnectionImpl(db2DataSource.getXAConnection(), getClass());
	}

	/**
	 * The credentials go to the wrapped instance unchanged. If that call throws, the SQLException
	 * reaches the caller and no wrapper is built.
	 */
	public XAConnection getXAConnection(String user, String password) throws SQLException
	{
		return new XAConnectionImpl(db2DataSource.getXAConnection(user, password), getClass());
	}

	public PrintWriter getLogWriter() throws SQLException
	{
		return db2DataSource.getLogWriter();
	}

	/**
	 * This facade keeps no writer of its own; the value, null included, is stored only in the
	 * wrapped instance, and getLogWriter reads it back from there.
	 */
	public void setLogWriter(PrintWriter value) throws SQLException
	{
		db2DataSource.setLogWriter(value);
	}

	public void setLoginTimeout(int value) throws SQLException
	{
		db2DataSource.setLoginTimeout(value);
	}

	public int getLoginTimeout() throws SQLException
	{
		return db2DataSource.getLoginTimeout();
	}

	/**
	 * The method is looked up by name through reflection, so this class does not need the wrapped
	 * class to declare it at compile time. Any exception, including a missing method, is
	 * swallowed, so callers get null rather than SQLFeatureNotSupportedException.
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		try
		{
			return (Logger)  DriverUtil.invokeMethod(db2DataSource, "getParentLogger", null);
		}
		catch (Exception e)
		{
		}
		// Reached only when the reflective call threw.
		return null;
	}

	/**
	 * Every call opens a new connection on the wrapped instance. If that call throws, the
	 * SQLException propagates and nothing is wrapped.
	 */
	public Connection getConnection() throws SQLException
	{
		Connection connection =  db2DataSource.getConnection();
		// Because getClass() is the runtime class, a DB2DataSource40 passes DB2DataSource40.class
		// to ConnectionImpl here.
		return new ConnectionImpl(connection, getClass());
	}

	public Connection getConnection(String user, String password) throws SQLException
	{
		// The credentials go to the wrapped instance unchanged; the resulting connection is
		// wrapped exactly as in the no-argument form.
		Connection connection = db2DataSource.getConnection(user, password);
		return new ConnectionImpl(connection, getClass());
	}

	/**
	 * The question is put to the wrapped instance, so iface is tested against that object, not
	 * against this facade. The cast to T is unchecked because of erasure: a result of the wrong
	 * type fails only where the caller assigns it. Any exception gives null instead of an
	 * SQLException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		try
		{
			return (T) DriverUtil.invokeMethod(db2DataSource, "unwrap", iface);
		}
		catch (Exception e)
		{
		}
		// Reached only when the reflective call threw, so callers must be ready for null.
		return null;
	}

	/**
	 * Unboxing a null result throws NullPointerException, which the catch below also absorbs. So a
	 * failed call and a null answer both give false.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		try
		{
			return (Boolean) DriverUtil.invokeMethod(db2DataSource, "isWrapperFor", iface);
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Wraps the pooled connection from the wrapped instance with this object's runtime class, just
	 * as getConnection does for plain connections.
	 */
	public PooledConnection  getPooledConnection() throws SQLException
	{
		return new PooledConnectionImpl(db2DataSource.getPooledConnection(), getClass());
	}

	public PooledConnection getPooledConnection(String user, String password) throws SQLException
	{
		return new PooledConnectionImpl(db2DataSource.getPooledConnection(user, password), getClass());
	}

	/**
	 * Returned unchanged from the wrapped instance, so its class name and factory describe that
	 * instance, not this facade. A JNDI lookup through it yields whatever that reference's factory
	 * builds.
	 */
	public Reference getReference() throws NamingException
	{
		return db2DataSource.getReference();
	}

	/**
	 * Declared final, like many accessors here, so subclasses such as DB2DataSource40 cannot
	 * change how this property is forwarded. Only the accessors without final can be overridden.
	 */
	public final boolean getEnableCancelTimeout()
	{
		return db2DataSource.getEnableCancelTimeout();
	}

	/**
	 * The port is passed on as an int without a range check here, so 0, negative values or values
	 * above 65535 reach the wrapped instance as given.
	 */
	public int getPortNumber()
	{
		return db2DataSource.getPortNumber();
	}

	public void setPortNumber(int value)
	{
		db2DataSource.setPortNumber(value);
	}

	public String getServerName()
	{
		return db2DataSource.getServerName();
	}

	public void setServerName(String value)
	{
		db2DataSource.setServerName(value);
	}

	public String getFetchTSWTZasTimestamp()
	{
		return db2DataSource.getFetchTSWTZasTimestamp();
	}

	public void setFetchTSWTZasTimestamp(String value)
	{
		db2DataSource.setFetchTSWTZasTimestamp(value);
	}

	public String getCodePageOverride()
	{
		return db2DataSource.getCodePageOverride();
	}

	public void setCodePageOverride(String value)
	{
		db2DataSource.setCodePageOverride(value);
	}

	public final void setEnableCancelTimeout(boolean value)
	{
		db2DataSource.setEnableCancelTimeout(value);
	}

	public String getAuthenticationMethod()
	{
		return db2DataSource.getAuthenticationMethod();
	}

	public void setAuthenticationMethod(String value)
	{
		db2DataSource.setAuthenticationMethod(value);
	}

	public String getEncryptionMethod()
	{
		return db2DataSource.getEncryptionMethod();
	}

	public void setEncryptionMethod(String value)
	{
		db2DataSource.setEncryptionMethod(value);
	}

	public final boolean getValidateServerCertificate()
	{
		return db2DataSource.getValidateServerCertificate();
	}

	public final void setValidateServerCertificate(boolean value)
	{
		db2DataSource.setValidateServerCertificate(value);
	}

	public String getHostNameInCertificate()
	{
		return db2DataSource.getHostNameInCertificate();
	}

	public void setHostNameInCertificate(String value)
	{
		db2DataSource.setHostNameInCertificate(value);
	}

	/**
	 * The value comes back exactly as the wrapped instance returns it; this facade neither caches
	 * nor alters it.
	 */
	public String getKeyPassword()
	{
		return db2DataSource.getKeyPassword();
	}

	public void setKeyPassword(String value)
	{
		db2DataSource.setKeyPassword(value);
	}

	public String getKeyStore()
	{
		return db2DataSource.getKeyStore();
	}

	public void setKeyStore(String value)
	{
		db2DataSource.setKeyStore(value);
	}

	public String getKeyStorePassword()
	{
		return db2DataSource.getKeyStorePassword();
	}

	public void setKeyStorePassword(String value)
	{
		db2DataSource.setKeyStorePassword(value);
	}

	public String getTrustStore()
	{
		return db2DataSource.getTrustStore();
	}

	public void setTrustStore(String value)
	{
		db2DataSource.setTrustStore(value);
	}

	public String getTrustStorePassword()
	{
		return db2DataSource.getTrustStorePassword();
	}

	public void setTrustStorePassword(String value)
	{
		db2DataSource.setTrustStorePassword(value);
	}

	public void setInsensitiveResultSetBufferSize(int value)
	{
		db2DataSource.setInsensitiveResultSetBufferSize(value);
	}

	public int getInsensitiveResultSetBufferSize()
	{
		return db2DataSource.getInsensitiveResultSetBufferSize();
	}

	/**
	 * Declared final, as are the retry, load-balancing and failover accessors that follow. A
	 * subclass therefore cannot intercept any of these settings.
	 */
	public final String getAlternateServers()
	{
		return db2DataSource.getAlternateServers();
	}

	public final void setAlternateServers(String value)
	{
		db2DataSource.setAlternateServers(value);
	}

	public final void setConnectionRetryCount(int value)
	{
		db2DataSource.setConnectionRetryCount(value);
	}

	public final int getConnectionRetryCount()
	{
		return db2DataSource.getConnectionRetryCount();
	}

	public final void setConnectionRetryDelay(int value)
	{
		db2DataSource.setConnectionRetryDelay(value);
	}

	public final int getConnectionRetryDelay()
	{
		return db2DataSource.getConnectionRetryDelay();
	}

	public final void setLoadBalancing(boolean value)
	{
		db2DataSource.setLoadBalancing(value);
	}

	public final boolean getLoadBalancing()
	{
		return db2DataSource.getLoadBalancing();
	}

	public final void setJavaDoubleToString(boolean value)
	{
		db2DataSource.setJavaDoubleToString(value);
	}

	public final boolean getJavaDoubleToString()
	{
		return db2DataSource.getJavaDoubleToString();
	}

	public final void setEnableBulkLoad(boolean value)
	{
		db2DataSource.setEnableBulkLoad(value);
	}

	public final boolean getEnableBulkLoad()
	{
		return db2DataSource.getEnableBulkLoad();
	}

	/**
	 * This getter is not final while its setter below is, so a subclass may override how the batch
	 * size is read but not how it is written.
	 */
	public int getBulkLoadBatchSize()
	{
		return db2DataSource.getBulkLoadBatchSize();
	}

	public final void setBulkLoadBatchSize(int value)
	{
		db2DataSource.setBulkLoadBatchSize(value);
	}

	public final void setJDBCBehavior(int value)
	{
		db2DataSource.setJDBCBehavior(value);
	}

	public final int getJDBCBehavior()
	{
		return db2DataSource.getJDBCBehavior();
	}

	public final void setResultsetMetaDataOptions(int value)
	{
		db2DataSource.setResultsetMetaDataOptions(value);
	}

	public final int getResultsetMetaDataOptions()
	{
		return db2DataSource.getResultsetMetaDataOptions();
	}

	public final String getInitializationString()
	{
		return db2DataSource.getInitializationString();
	}

	public final void setInitializationString(String value)
	{
		db2DataSource.setInitializationString(value);
	}

	public final String getLoadLibraryPath()
	{
		return db2DataSource.getLoadLibraryPath();
	}

	public final void setLoadLibraryPath(String value)
	{
		db2DataSource.setLoadLibraryPath(value);
	}

	/**
	 * setClientAppName and setApplicationName call two separate methods on the wrapped instance.
	 * Whether they share one value is decided there, so read back with the getter that matches the
	 * setter used.
	 */
	public final void setClientAppName(String value)
	{
		db2DataSource.setClientAppName(value);
	}

	public final void setApplicationName(String value)
	{
		db2DataSource.setApplicationName(value);
	}

	public final String getClientAppName()
	{
		return db2DataSource.getClientAppName();
	}

	public final String getApplicationName()
	{
		return db2DataSource.getApplicationName();
	}

	public final void setClientHostName(String value)
	{
		db2DataSource.setClientHostName(value);
	}

	public final String getClientHostName()
	{
		return db2DataSource.getClientHostName();
	}

	public final void setClientUser(String value)
	{
		db2DataSource.setClientUser(value);
	}

	public final String getClientUser()
	{
		return db2DataSource.getClientUser();
	}

	/**
	 * setClientAcctInfo and setAccountingInfo forward to two distinct wrapped methods, just as the
	 * application-name pair does. Whether one value sets the other depends on the wrapped
	 * instance.
	 */
	public final void setClientAcctInfo(String value)
	{
		db2DataSource.setClientAcctInfo(value);
	}

	public final void setAccountingInfo(String value)
	{
		db2DataSource.setAccountingInfo(value);
	}

	public final String getClientAcctInfo()
	{
		return db2DataSource.getClientAcctInfo();
	}

	public final String getAccountingInfo()
	{
		return db2DataSource.getAccountingInfo();
	}

	/**
	 * setClientProgramID and setProgramID form another pair of distinct forwards. Pair each setter
	 * with its own getter when reading back.
	 */
	public final void setClientProgramID(String value)
	{
		db2DataSource.setClientProgramID(value);
	}

	public final void setProgramID(String value)
	{
		db2DataSource.setProgramID(value);
	}

	public final String getClientProgramID()
	{
		return db2DataSource.getClientProgramID();
	}

	public final String getProgramID()
	{
		return db2DataSource.getProgramID();
	}

	public final int getWorkarounds()
	{
		return db2DataSource.getWorkarounds();
	}

	public final void setWorkarounds(int value)
	{
		db2DataSource.setWorkarounds(value);
	}

	public int getConvertNull()
	{
		return db2DataSource.getConvertNull();
	}

	public void setConvertNull(int value)
	{
		db2DataSource.setConvertNull(value);
	}

	public final String getFailoverMode()
	{
		return db2DataSource.getFailoverMode();
	}

	public final void setFailoverMode(String value)
	{
		db2DataSource.setFailoverMode(value);
	}

	public final String getFailoverGranularity()
	{
		return db2DataSource.getFailoverGranularity();
	}

	public final void setFailoverGranularity(String value)
	{
		db2DataSource.setFailoverGranularity(value);
	}

	public final boolean getFailoverPreconnect()
	{
		return db2DataSource.getFailoverPreconnect();
	}

	public final void setFailoverPreconnect(boolean value)
	{
		db2DataSource.setFailoverPreconnect(value);
	}

	/**
	 * Unlike most getters here it declares SQLException, and any such exception from the wrapped
	 * call propagates to the caller.
	 */
	public final String getAuthenticatedUser() throws SQLException
	{
		return db2DataSource.getAuthenticatedUser();
	}

	/**
	 * The argument is passed through unchanged. This overload is not final, unlike the no-argument
	 * form above.
	 */
	public String getAuthenticatedUser(String value) throws SQLException
	{
		return db2DataSource.getAuthenticatedUser(value);
	}

	/**
	 * From here to getOptimizationProfileToFlush only getters appear. Their setters are grouped
	 * further down, starting at setAllowImplicitResultSetCloseForXA, and each pair forwards to the
	 * same-named pair on the wrapped instance.
	 */
	public String getCollectionId()
	{
		return db2DataSource.getCollectionId();
	}

	public String getPackageCollection()
	{
		return db2DataSource.getPackageCollection();
	}

	public boolean getForceFixRow()
	{
		return db2DataSource.getForceFixRow();
	}

	public String getLocationName()
	{
		return db2DataSource.getLocationName();
	}

	public String getPackageName()
	{
		return db2DataSource.getPackageName();
	}

	public boolean getWithHoldCursors()
	{
		return db2DataSource.getWithHoldCursors();
	}

	public boolean getCreateDefaultPackage()
	{
		return db2DataSource.getCreateDefaultPackage();
	}

	public boolean getDropDefaultPackage()
	{
		return db2DataSource.getDropDefaultPackage();
	}

	public String getAddToCreateTable()
	{
		return db2DataSource.getAddToCreateTable();
	}

	public boolean getStripNewlines()
	{
		return db2DataSource.getStripNewlines();
	}

	public String getAlternateID()
	{
		return db2DataSource.getAlternateID();
	}

	public String getSecurityMechanism()
	{
		return db2DataSource.getSecurityMechanism();
	}

	public String getCharSetFor65535()
	{
		return db2DataSource.getCharSetFor65535();
	}

	public String getCatalogSchema()
	{
		return db2DataSource.getCatalogSchema();
	}

	public boolean getUseCurrentSchema()
	{
		return db2DataSource.getUseCurrentSchema();
	}

	public boolean getSendStreamAsBlob()
	{
		return db2DataSource.getSendStreamAsBlob();
	}

	public boolean getGrantExecute()
	{
		return db2DataSource.getGrantExecute();
	}

	public String getGrantee()
	{
		return db2DataSource.getGrantee();
	}

	public String getIsolationLevel()
	{
		return db2DataSource.getIsolationLevel();
	}

	public int getDynamicSections()
	{
		return db2DataSource.getDynamicSections();
	}

	public int getLongDataCacheSize()
	{
		return db2DataSource.getLongDataCacheSize();
	}

	public boolean getReplacePackage()
	{
		return db2DataSource.getReplacePackage();
	}

	public String getVersionName()
	{
		return db2DataSource.getVersionName();
	}

	public String getPackageOwner()
	{
		return db2DataSource.getPackageOwner();
	}

	public String getDefaultQualifier()
	{
		return db2DataSource.getDefaultQualifier();
	}

	public boolean getAllowImplicitResultSetCloseForXA()
	{
		return db2DataSource.getAllowImplicitResultSetCloseForXA();
	}

	public int getCurrentQueryOptimization()
	{
		return db2DataSource.getCurrentQueryOptimization();
	}

	public String getOptimizationProfile()
	{
		return db2DataSource.getOptimizationProfile();
	}

	public String getOptimizationProfileToFlush()
	{
		return db2DataSource.getOptimizationProfileToFlush();
	}

	/**
	 * Setters for the getters grouped above begin here. A new property needs its getter and setter
	 * both added, one in each group.
	 */
	public void setAllowImplicitResultSetCloseForXA(boolean value)
	{
		db2DataSource.setAllowImplicitResultSetCloseForXA(value);
	}

	public void setStripNewlines(boolean value)
	{
		db2DataSource.setStripNewlines(value);
	}

	public void setAlternateID(String value)
	{
		db2DataSource.setAlternateID(value);
	}

	public void setCollectionId(String value)
	{
		db2DataSource.setCollectionId(value);
	}

	public void setPackageCollection(String value)
	{
		db2DataSource.setPackageCollection(value);
	}

	public void setForceFixRow(boolean value)
	{
		db2DataSource.setForceFixRow(value);
	}

	public void setLocationName(String value)
	{
		db2DataSource.setLocationName(value);
	}

	public void setPackageName(String value)
	{
		db2DataSource.setPackageName(value);
	}

	public void setWithHoldCursors(boolean value)
	{
		db2DataSource.setWithHoldCursors(value);
	}

	public void setCreateDefaultPackage(boolean value)
	{
		db2DataSource.setCreateDefaultPackage(value);
	}

	public void setDropDefaultPackage(boolean value)
	{
		db2DataSource.setDropDefaultPackage(value);
	}

	public void setGrantExecute(boolean value)
	{
		db2DataSource.setGrantExecute(value);
	}

	public void setGrantee(String value)
	{
		db2DataSource.setGrantee(value);
	}

	public void setIsolationLevel(String value)
	{
		db2DataSource.setIsolationLevel(value);
	}

	public void setAddToCreateTable(String value)
	{
		db2DataSource.setAddToCreateTable(value);
	}

	public void setDynamicSections(int value)
	{
		db2DataSource.setDynamicSections(value);
	}

	public void setLongDataCacheSize(int value)
	{
		db2DataSource.setLongDataCacheSize(value);
	}

	public void setReplacePackage(boolean value)
	{
		db2DataSource.setReplacePackage(value);
	}

	public void setVersionName(String value)
	{
		db2DataSource.setVersionName(value);
	}

	public void setPackageOwner(String value)
	{
		db2DataSource.setPackageOwner(value);
	}

	public void setDefaultQualifier(String value)
	{
		db2DataSource.setDefaultQualifier(value);
	}

	public void setSecurityMechanism(String value)
	{
		db2DataSource.setSecurityMechanism(value);
	}

	public void setCharSetFor65535(String value)
	{
		db2DataSource.setCharSetFor65535(value);
	}

	public void setCatalogSchema(String value)
	{
		db2DataSource.setCatalogSchema(value);
	}

	public void setUseCurrentSchema(boolean value)
	{
		db2DataSource.setUseCurrentSchema(value);
	}

	public void setSendStreamAsBlob(boolean value)
	{
		db2DataSource.setSendStreamAsBlob(value);
	}

	public String getXMLDescribeType()
	{
		return db2DataSource.getXMLDescribeType();
	}

	public void setXMLDescribeType(String value)
	{
		db2DataSource.setXMLDescribeType(value);
	}

	public String getCurrentFunctionPath()
	{
		return db2DataSource.getCurrentFunctionPath();
	}

	public void setCurrentFunctionPath(String value)
	{
		db2DataSource.setCurrentFunctionPath(value);
	}

	public String getLobStreamingProtocol()
	{
		return db2DataSource.getLobStreamingProtocol();
	}

	public String getConcurrentAccessResolution()
	{
		return db2DataSource.getConcurrentAccessResolution();
	}

	public void setLobStreamingProtocol(String value)
	{
		db2DataSource.setLobStreamingProtocol(value);
	}

	public void setConcurrentAccessResolution(String value)
	{
		db2DataSource.setConcurrentAccessResolution(value);
	}

	/**
	 * The int is forwarded as given; any range of valid optimization levels is enforced, if at
	 * all, by the wrapped instance.
	 */
	public void setCurrentQueryOptimization(int value)
	{
		db2DataSource.setCurrentQueryOptimization(value);
	}

	public void setOptimizationProfile(String value)
	{
		db2DataSource.setOptimizationProfile(value);
	}

	public void setOptimizationProfileToFlush(String value)
	{
		db2DataSource.setOptimizationProfileToFlush(value);
	}

	/**
	 * The int is forwarded as a whole, so any bit or option encoding it carries is read only by
	 * the wrapped instance.
	 */
	public int getCatalogOptions()
	{
		return db2DataSource.getCatalogOptions();
	}

	public void setCatalogOptions(int value)
	{
		db2DataSource.setCatalogOptions(value);
	}

	public boolean getCatalogIncludesSynonyms()
	{
		return db2DataSource.getCatalogIncludesSynonyms();
	}

	public void setCatalogIncludesSynonyms(boolean value)
	{
		db2DataSource.setCatalogIncludesSynonyms(value);
	}

	public final String getDatabaseName()
	{
		return db2DataSource.getDatabaseName();
	}

	public final void setDatabaseName(String value)
	{
		db2DataSource.setDatabaseName(value);
	}

	public final String getDataSourceName()
	{
		return db2DataSource.getDataSourceName();
	}

	public final void setDataSourceName(String value)
	{
		db2DataSource.setDataSourceName(value);
	}

	public final String getDescription()
	{
		return db2DataSource.getDescription();
	}

	public final void setDescription(String value)
	{
		db2DataSource.setDescription(value);
	}

	/**
	 * Returns whatever the wrapped instance holds for the password, null if none was set there.
	 */
	public final String getPassword()
	{
		return db2DataSource.getPassword();
	}

	public final void setPassword(String value)
	{
		db2DataSource.setPassword(value);
	}

	public final String getRoleName()
	{
		return db2DataSource.getRoleName();
	}

	public final void setRoleName(String value)
	{
		db2DataSource.setRoleName(value);
	}

	public final String getImportStatementPool()
	{
		return db2DataSource.getImportStatementPool();
	}

	public final void setImportStatementPool(String value)
	{
		db2DataSource.setImportStatementPool(value);
	}

	public final String getExtendedOptions()
	{
		return db2DataSource.getExtendedOptions();
	}

	public final void setExtendedOptions(String value)
	{
		db2DataSource.setExtendedOptions(value);
	}

	public final String getUser()
	{
		return db2DataSource.getUser();
	}

	public final void setUser(String value)
	{
		db2DataSource.setUser(value);
	}

	public final boolean getBatchPerformanceWorkaround()
	{
		return db2DataSource.getBatchPerformanceWorkaround();
	}

	public final void setBatchPerformanceWorkaround(boolean value)
	{
		db2DataSource.setBatchPerformanceWorkaround(value);
	}

	/**
	 * This property is not part of the DataSource interfaces, so it is reachable only through this
	 * class or a cast to it.
	 */
	public void setQueryTimeout(int value)
	{
		db2DataSource.setQueryTimeout(value);
	}

	public int getQueryTimeout()
	{
		return db2DataSource.getQueryTimeout();
	}

	public final String getSpyAttributes()
	{
		return db2DataSource.getSpyAttributes();
	}

	public final void setSpyAttributes(String value)
	{
		db2DataSource.setSpyAttributes(value);
	}

	public final boolean getEmbedded()
	{
		return db2DataSource.getEmbedded();
	}

	public final void setEmbedded(boolean value)
	{
		db2DataSource.setEmbedded(value);
	}

	/**
	 * setMaxStatements and setMaxPooledStatements forward to two distinct wrapped methods. Read
	 * each back with its own getter, since this facade does not link them.
	 */
	public void setMaxStatements(int n)
	{
		db2DataSource.setMaxStatements(n);
	}

	public void setMaxPooledStatements(int n)
	{
		db2DataSource.setMaxPooledStatements(n);
	}

	public int getMaxStatements()
	{
		return db2DataSource.getMaxStatements();
	}

	public int getMaxPooledStatements()
	{
		return db2DataSource.getMaxPooledStatements();
	}

	/**
	 * The initial, minimum and maximum pool sizes are forwarded one by one with no cross-check.
	 * For example, setMinPoolSize(10) followed by setMaxPoolSize(5) reaches the wrapped instance
	 * as given, and any ordering rule lies there.
	 */
	public void setInitialPoolSize(int n)
	{
		db2DataSource.setInitialPoolSize(n);
	}

	public int getInitialPoolSize()
	{
		return db2DataSource.getInitialPoolSize();
	}

	public void setMinPoolSize(int n)
	{
		db2DataSource.setMinPoolSize(n);
	}

	public int getMinPoolSize()
	{
		return db2DataSource.getMinPoolSize();
	}

	public void setMaxPoolSize(int n)
	{
		db2DataSource.setMaxPoolSize(n);
	}

	public int getMaxPoolSize()
	{
		return db2DataSource.getMaxPoolSize();
	}

	/**
	 * The idle time is forwarded as a bare int; its unit and the meaning of zero are defined by
	 * the wrapped instance.
	 */
	public void setMaxIdleTime(int n)
	{
		db2DataSource.setMaxIdleTime(n);
	}

	public int getMaxIdleTime()
	{
		return db2DataSource.getMaxIdleTime();
	}

	public void setPropertyCycle(int n)
	{
		db2DataSource.setPropertyCycle(n);
	}

	public int getPropertyCycle()
	{
		return db2DataSource.getPropertyCycle();
	}

}
