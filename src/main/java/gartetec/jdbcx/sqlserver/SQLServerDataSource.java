package gartetec.jdbcx.sqlserver;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbcx.sqlserverbase.BaseXAResource;
import gartetec.jdbcx.sqlserverbase.XAConnectionOwner;
import gartetec.sqlserverutil.AuthenticationUtil;
import gartetec.sqlserverutil.SspiException;
import gartetec.sqlserverutil.SspiLibrary;

/**
 * Bean-structured data source for SQL Server connections. Each driver property has a getter and a setter,
 * and the properties can be stored in and restored from a JNDI Reference.
 */

public class SQLServerDataSource extends XAConnectionOwner
{
	private static String footprint = "$Revision: #2 $";
	
	/**
	 * These defaults hold until a setter or SQLServerDataSourceFactory replaces them. String
	 * fields left null are not written to a Reference, so a restored instance keeps the
	 * constructor default for them.
	 */
	boolean alwaysReportTriggerResults = false;
	String authenticationMethod = "auto";
	String codePageOverride = "";
	boolean enableCancelTimeout = false;
	int hostProcess = 0;
	String netAddress = "000000000000";
	int packetSize = -1;
	int longDataCacheSize = 2048 ;
	String programName = "";
	String dateTimeInputParameterType = "auto";
	String dateTimeOutputParameterType = "auto";
	String selectMethod = "direct";
	/**
	 * This field has no default and stays null until set. While null,
	 * getSendStringParametersAsUnicode returns false and the property is left out of both the
	 * Reference and the name/value pair string.
	 */
	String stringInputParameterType;
	String stringOutputParameterType = "nvarchar";
	boolean snapshotSerializable = false;
	String transactionMode = "implicit";
	/**
	 * This starts as null so that the first setDescribeParameters call can take effect. See the
	 * first-value-wins rule in that method.
	 */
	String describeInputParameters = null;
	String describeOutputParameters = "noDescribe";
	boolean useServerSideUpdatableCursors = false;
	String workstationId = "";
	String XATransactionGroup = "";
	String encryptionMethod = "";
	String trustStore = "";
	String trustStorePassword = "";
	boolean validateServerCertificate = true;
	String hostNameInCertificate = "";
	String XMLDescribeType = "";
	int defaultScale = 4;
	String fetchTimestampWithTimeZone = "";
	String fetchTimeWithoutTimeZone = "";
	String truncateFractionalSeconds = "";
	int bulkLoadOptions = 2;
	boolean suppressConnectionWarnings = false;
	String domain = null;
	String applicationIntent = "";
	
	/** Constructs a SQLServerDataSource instance. */
	public SQLServerDataSource() {
		// These properties belong to the base class. They get their initial values through the
		// inherited setters rather than through field defaults.
		setConnectionRetryCount(5);
		setAlternateServers("");
		setDatabaseName("");
		setBatchPerformanceWorkaround(false);
		setServerName("");
		setUser("");
		setResultsetMetaDataOptions(0);
		setJavaDoubleToString(false);
		setConnectionRetryDelay(1);
		setPassword("");
		setInsensitiveResultSetBufferSize(2048);
		setMaxPooledStatements(0);		
		setLoadBalancing(false);
	}

	/** Gets an indicator of whether results raised from trigger code are always reported.
	 * 
	 * @return a true value means "YES", a  False value means "NO".
	 */
	public boolean getAlwaysReportTriggerResults() { return alwaysReportTriggerResults; }

	/** Sets an indicator of whether results raised from trigger code are always reported.
	 * 
	 * @param alwaysReportTriggerResults (true: "YES" ; false: "NO")
	 */
	public void setAlwaysReportTriggerResults(boolean alwaysReportTriggerResults) { this.alwaysReportTriggerResults = alwaysReportTriggerResults; }

	/** Get the authentication mechanism used by the JDBC driver. */
	public String getAuthenticationMethod() { return authenticationMethod; }

	/**
     * Sets the authentication mechanism used by the JDBC Driver.
     * 
     * @param authenticationMethod specifies the authentication mechanism used by the JDBC driver. 
     */
	public void setAuthenticationMethod(String authenticationMethod) { this.authenticationMethod = authenticationMethod; }
	
	/** Gets the code page supplied by the user to override the default code page used by the JDBC driver. */
	public String getCodePageOverride() { return codePageOverride; }

	/** Sets user supplied code page to override the default code page used by the JDBC driver */
	public void setCodePageOverride(String codePageOverride) { this.codePageOverride = codePageOverride; }

	/** Gets an indicator of whether cancel timeout is enabled.
	 * 
	 * @return a true value means "YES", a  False value means "NO".
	 */
	public boolean getEnableCancelTimeout() { return enableCancelTimeout; }

	/** Sets an indicator of whether cancel timeout is enabled.
	 * 
	 * @param enableCancelTimeout (true: "YES" ; false: "NO")
	 */
	public void setEnableCancelTimeout(boolean enableCancelTimeout) { this.enableCancelTimeout = enableCancelTimeout; }

	/** Gets the host process identifier of the application. */
	public int getHostProcess() { return hostProcess; }

	/**
     * Sets the host process identifier of the application.
     * 
     * @param hostProcess the host process identifier of the application.
     */
	public void setHostProcess(int hostProcess) { this.hostProcess = hostProcess; }

	/** Gets the network address of the end point on which the client application is running. */
	public String getNetAddress() { return netAddress; }

	/** Sets the network address of the end point on which the client application is running. */
	public void setNetAddress(String netAddress) { this.netAddress = netAddress; }

	/** Gets the requested network packet size. */
	public int getPacketSize() { return packetSize; }

	/** Sets the requested network packet size. */
	public void setPacketSize(int packetSize) { this.packetSize = packetSize; }

	/** Gets the long data cache size. */
	public int getLongDataCacheSize() { return longDataCacheSize; }

	/**
     * Sets the Long Data Cache property.
     * 
     * @param longDataCacheSize the long data cache size; values below -1 fall back to 2048
     */
	public void setLongDataCacheSize(int longDataCacheSize)
	{
		// A value of -1 is kept as is, and anything lower falls back to 2048. For example, -5
		// becomes 2048, while 0 and 4096 are stored unchanged.
		if (longDataCacheSize < -1)
			this.longDataCacheSize = 2048;
		else
			this.longDataCacheSize = longDataCacheSize;
	
	}

	/** Gets the name of the client application. */
	public String getProgramName() { return programName; }

	/** Sets the name of the client application. */
	public void setProgramName(String programName) { this.programName = programName; }

	/** Get the domain name used for domain authentication. */
	public String getDomain() { return domain; }

	/** Set the domain name to use for domain authentication. */
	public void setDomain(String domain) { this.domain = domain; }

	/** Gets the string output parameter type, or the describe output setting when no type is set. */
	public String getReceiveStringParameterType()
	{
		// stringOutputParameterType starts as "nvarchar". The describeOutputParameters fallback is
		// returned only after that field has been set to null.
		if (stringOutputParameterType != null) {
			return stringOutputParameterType;
		} else
			return describeOutputParameters;
	}

	/** Sets the type of parameters returned By Stored Procedure
	 * DESCRIBE -> describeOutputParameters = describeIfString
	 * VARCHAR
	 * NVARCHAR
	 */
	public void setReceiveStringParameterType(String type)
	{
		// Matching ignores case, and the lower-case form is stored. A null argument or any other
		// value changes nothing.
		if (type != null) {
			if (type.equalsIgnoreCase("nvarchar")) {
				stringOutputParameterType = "nvarchar";
			} else if (type.equalsIgnoreCase("varchar")) {
				stringOutputParameterType = "varchar";
			} else if (type.equalsIgnoreCase("describe")) {
				// "describe" clears the output type, so getReceiveStringParameterType returns
				// describeOutputParameters.
				describeOutputParameters = "describeIfString";
				stringOutputParameterType = null;
		    }
		}
	}

	/** Gets the DateTime Input Parameter Type property. */
	public String getDateTimeInputParameterType() { return dateTimeInputParameterType; }

	/** Sets the DateTime Input Parameter Type property. */
	public void setDateTimeInputParameterType(String dateTimeInputParameterType) { this.dateTimeInputParameterType = dateTimeInputParameterType; }

	/** Gets the DateTime Output Parameter Type property. */
	public String getDateTimeOutputParameterType() { return dateTimeOutputParameterType; }

	/** Sets the DateTime Output Parameter Type property. */
	public void setDateTimeOutputParameterType(String dateTimeOutputParameterType) { this.dateTimeOutputParameterType = dateTimeOutputParameterType; }

	/** Gets the method used for SELECT queries. */
	public String getSelectMethod() { return selectMethod; }

	/** Sets the method to use for SELECT queries. */
	public void setSelectMethod(String selectMethod) { this.selectMethod = selectMethod; }

	/** Gets an indicator of whether string parameters are sent to the server as Unicode. */
	public boolean getSendStringParametersAsUnicode() { return "nvarchar".equalsIgnoreCase(stringInputParameterType); }

	/** Sets an indicator of whether string parameters are sent to the server as Unicode. (true = nvarchar; false = varchar) */
	public void setSendStringParametersAsUnicode(boolean sendStringParametersAsUnicode)
	{ 
		// Both this setter and setStringInputParameterType write the same field. The getter
		// compares without case, so "NVARCHAR" set through the plain setter also reads as true.
		if (sendStringParametersAsUnicode)
			stringInputParameterType = "nvarchar";
		else
			stringInputParameterType = "varchar";
	}

	/** Gets the string input parameter type. */
	public String getStringInputParameterType() { return stringInputParameterType; }

	/** Sets the string input parameter type. */
	public void setStringInputParameterType(String stringInputParameterType) { this.stringInputParameterType = stringInputParameterType; }

	/** Gets the string output parameter type. */
	public String getStringOutputParameterType() { return stringOutputParameterType; }

	/** Sets the string output parameter type. */
	public void setStringOutputParameterType(String stringOutputParameterType) { this.stringOutputParameterType = stringOutputParameterType; }
	
	/** Gets an indicator of whether snapshot serialization is enabled. */
	public boolean getSnapshotSerializable() { return snapshotSerializable; }

	/** Sets an indicator of whether snapshot serialization is enabled.
	 * 
	 * @param snapshotSerializable (true: "YES" ; false: "NO")
	 */
	public void setSnapshotSerializable(boolean snapshotSerializable) { this.snapshotSerializable = snapshotSerializable; }

	/** Gets the transaction mode. */
	public String getTransactionMode() { return transactionMode; }

	/**
     * Sets the transaction mode.
     * 
     * @param transactionMode the transaction mode.
     */
	public void setTransactionMode(String transactionMode) { this.transactionMode = transactionMode; }

	/** Gets a value specifying whether type information is described for the input parameters. */
	public String getDescribeParameters() { return describeInputParameters; }

	/** Sets the value specifying whether type information is described for the input parameters, unless one is already set. */
	public void setDescribeParameters(String describeInputParameters)
	{
		// The first non-null value wins, and later calls are ignored once a value is set.
		// setDescribeInputParameters overwrites unconditionally. A null argument leaves the field
		// unset.
		if (this.describeInputParameters == null) {
			this.describeInputParameters = describeInputParameters;
		}
	}

	/** Gets a value specifying whether type information is described for the input parameters. */
	public String getDescribeInputParameters() { return describeInputParameters; }

	/** Sets a value specifying whether type information is described for the input parameters. */
	public void setDescribeInputParameters(String describeInputParameters) { this.describeInputParameters = describeInputParameters; }

	/** Gets a value specifying whether type information is described for the output parameters. */
	public String getDescribeOutputParameters() { return describeOutputParameters; }

	/** Sets a value specifying whether type information is described for the output parameters. */
	public void setDescribeOutputParameters(String describeOutputParameters) { this.describeOutputParameters = describeOutputParameters; }

	/** Gets an indicator of whether server side updatable cursors are used. */
	public boolean getUseServerSideUpdatableCursors() { return useServerSideUpdatableCursors; }

	/** Sets an indicator of whether server side updatable cursors are used.
	 * 
	 * @param useServerSideUpdatableCursors (true: "YES" ; false: "NO")
	 */
	public void setUseServerSideUpdatableCursors(boolean useServerSideUpdatableCursors) { this.useServerSideUpdatableCursors = useServerSideUpdatableCursors; }

	/** Gets the ID of the workstation. */
	public String getWSID() { return workstationId; }

	/** Sets the ID of the workstation. */
	public void setWSID(String workstationId) { this.workstationId = workstationId; }

	/** Gets the XA Transaction Group. */
	public String getXATransactionGroup() { return XATransactionGroup; }

	/** Sets the XA Transaction Group. */
	public void setXATransactionGroup(String XATransactionGroup) { this.XATransactionGroup = XATransactionGroup; }

	/** Gets the encryption method to use. */
	public String getEncryptionMethod() { return encryptionMethod; }

	/** Sets the encryption used to communicate between the client and the server. */
	public void setEncryptionMethod(String encryptionMethod) { this.encryptionMethod = encryptionMethod; }
	
	/** Gets the trust store. */
	final public String getTrustStore() { return trustStore; }

	/** Sets the trust store. */
	final public void setTrustStore(String trustStore) { this.trustStore = trustStore; }

	/** Gets the trust store password. */
	final public String getTrustStorePassword() { return trustStorePassword; }

	/** Sets the trust store password. */
	final public void setTrustStorePassword(String trustStorePassword) { this.trustStorePassword = trustStorePassword; }

	/** Gets an indicator of whether the certificate sent by the server is validated. */
	final public boolean getValidateServerCertificate() { return validateServerCertificate; }

	/** Sets an indicator of whether the certificate sent by the server is validated. */
	final public void setValidateServerCertificate(boolean validateServerCertificate) { this.validateServerCertificate = validateServerCertificate; }

	/**
     * Gets the name used in SQL Server's SSL certificate.
     * 
     * @return host name in certificate.
     */
	public String getHostNameInCertificate() { return hostNameInCertificate; }

	/**
     * Sets the name used in SQL Server's SSL certificate.
     * 
     * @param hostNameInCertificate host name in certificate.
     */
	public void setHostNameInCertificate(String hostNameInCertificate) { this.hostNameInCertificate = hostNameInCertificate; }

	/**
     * Gets the return type when describing an output column that contains FOR XML data.
     * 
     * @return FOR XML output describe type.
     */
	public String getXMLDescribeType() { return XMLDescribeType; }

	/**
     * Sets the return type when describing an output column that contains FOR XML data.
	 * 
     * @param describeType the FOR XML output describe type; null is ignored.
     */
	public void setXMLDescribeType(String describeType)
	{
		if (describeType != null) {
			this.XMLDescribeType = describeType;
		}
	}
	
	/**
     * Gets the default scale property.
     * 
     * @return the default scale
     */
	public int getDefaultScale() { return defaultScale; }

	/**
     * Sets the default scale property.
     * 
     * @param defaultScale the default scale
     */
	public void setDefaultScale(int defaultScale) { this.defaultScale = defaultScale; }

	/** Gets the FetchTSWTZasTimestamp property. */
	public String getFetchTSWTZasTimestamp() { return fetchTimestampWithTimeZone; }

	/**
     * Sets the FetchTSWTZasTimestamp property.
     * 
     * @param fetchTSWTZasTimestamp the property value.
     */
	public void setFetchTSWTZasTimestamp(String fetchTSWTZasTimestamp) { this.fetchTimestampWithTimeZone = fetchTSWTZasTimestamp; }

	/** Gets the FetchTWFSasTime property. */
	public String getFetchTWFSasTime() { return fetchTimeWithoutTimeZone; }

	/**
     * Sets the FetchTWFSasTime property.
     * 
     * @param fetchTWFSasTime the property value.
     */
	public void setFetchTWFSasTime(String fetchTWFSasTime) { this.fetchTimeWithoutTimeZone = fetchTWFSasTime; }

	/** Gets the TruncateFractionalSeconds property. */
	public String getTruncateFractionalSeconds() { return truncateFractionalSeconds; }

	/**
     * Sets the TruncateFractionalSeconds property.
     * 
     * @param truncateFractionalSeconds specifies whether fractional seconds of a value will be truncated
     */
	public void setTruncateFractionalSeconds(String truncateFractionalSeconds) { this.truncateFractionalSeconds = truncateFractionalSeconds; }

	/** Gets the Bulk Load Options property used to configure bulk load operations. */
	public int getBulkLoadOptions() { return bulkLoadOptions; }

	/**
     * Sets Bulk Load Options property used to configure bulk load operations.
     * 
     * @param bulkLoadOptions an integer value specifying bulk load options.
     */
	public void setBulkLoadOptions(int bulkLoadOptions) { this.bulkLoadOptions = bulkLoadOptions; }

	/** Get the flag that indicates whether to suppress warnings normally raised when connecting to the database. */
	public boolean getSuppressConnectionWarnings() { return suppressConnectionWarnings; }

	/**
     * Sets the flag that indicates whether to suppress warnings normally raised when connecting to the database.
     * 
     * @param suppressConnectionWarnings (true: "YES" ; false: "NO")
     */
	public void setSuppressConnectionWarnings(boolean suppressConnectionWarnings) { this.suppressConnectionWarnings = suppressConnectionWarnings; }
	
	/** Gets the application intent. */
	public String getApplicationIntent() { return applicationIntent; }

	/**
     * Sets the application intent.
     * @param appIntent the application intent
     */
	public void setApplicationIntent(String appIntent) { this.applicationIntent = appIntent; }

	/**
     * Adds the driver specific properties to the Reference object.
     * 
     * @param reference the reference instance
     */
	@Override
	protected void implAddProperties(Reference reference)
	{
		// Primitive properties are always written, while string properties are written only when
		// non-null. Each address name must match the key read in
		// SQLServerDataSourceFactory.implLoadProperties, or the value is not restored.
		try { reference.add(new StringRefAddr("alwaysReportTriggerResults", new Boolean(alwaysReportTriggerResults).toString())); } catch (Exception e) {}
		if (authenticationMethod != null) { reference.add(new StringRefAddr("authenticationMethod", authenticationMethod)); }
		if (codePageOverride != null) { reference.add(new StringRefAddr("codePageOverride", codePageOverride)); }
		try { reference.add(new StringRefAddr("enableCancelTimeout", new Boolean(enableCancelTimeout).toString())); } catch (Exception e) {}
		try { reference.add(new StringRefAddr("hostProcess", Integer.toString(hostProcess))); } catch (Exception e) {}
		if (netAddress != null) { reference.add(new StringRefAddr("netAddress", netAddress)); }
		try { reference.add(new StringRefAddr("packetSize", Integer.toString(packetSize))); } catch (Exception e) {}
		if (programName != null) { reference.add(new StringRefAddr("programName", programName)); }
		if (dateTimeInputParameterType != null) { reference.add(new StringRefAddr("dateTimeInputParameterType", dateTimeInputParameterType)); }
		if (dateTimeOutputParameterType != null) {reference.add(new StringRefAddr("dateTimeOutputParameterType", dateTimeOutputParameterType));}
		if (selectMethod != null) { reference.add(new StringRefAddr("selectMethod", selectMethod)); }
		if (stringInputParameterType != null) { reference.add(new StringRefAddr("stringInputParameterType",stringInputParameterType)); }
		if (stringOutputParameterType != null) {reference.add(new StringRefAddr("stringOutputParameterType",stringOutputParameterType));}
		try { reference.add(new StringRefAddr("snapshotSerializable", new Boolean(snapshotSerializable).toString())); } catch (Exception e) {}
		if (transactionMode != null) { reference.add(new StringRefAddr("transactionMode", transactionMode)); }
		if (describeInputParameters != null) { reference.add(new StringRefAddr("describeInputParameters", describeInputParameters)); }
		if (describeOutputParameters != null) { reference.add(new StringRefAddr("describeOutputParameters", describeOutputParameters)); }
		try { reference.add(new StringRefAddr("useServerSideUpdatableCursors", new Boolean(useServerSideUpdatableCursors).toString())); } catch (Exception e) {}
		// This is stored under "WSID" rather than the field name, and the factory reads the same
		// key.
		if (workstationId != null) { reference.add(new StringRefAddr("WSID", workstationId)); }
		if (XATransactionGroup != null) { reference.add(new StringRefAddr("XATransactionGroup", XATransactionGroup)); }
		if (encryptionMethod != null) {reference.add(new StringRefAddr("encryptionMethod",encryptionMethod));}
		if (trustStore != null) {reference.add(new StringRefAddr("trustStore",trustStore));}
		if (trustStorePassword != null) {reference.add(new StringRefAddr("trustStorePassword",trustStorePassword));}
		try { reference.add(new StringRefAddr("validateServerCertificate", new Boolean(validateServerCertificate).toString())); } catch (Exception e) {}
		if (hostNameInCertificate != null) { reference.add(new StringRefAddr("hostNameInCertificate", hostNameInCertificate)); }
		if (XMLDescribeType != null) { reference.add(new StringRefAddr("XMLDescribeType", XMLDescribeType)); }
		try { reference.add(new StringRefAddr("longDataCacheSize", Integer.toString(longDataCacheSize))); } catch (Exception e) {}
		try { reference.add(new StringRefAddr("defaultScale", Integer.toString(defaultScale))); } catch (Exception e) {}
		// These capitalised key names differ from the field names and must match the keys the
		// factory reads.
		if (fetchTimestampWithTimeZone != null) {
			reference.add(new StringRefAddr("FetchTSWTZasTimestamp",fetchTimestampWithTimeZone));} 
		if (fetchTimeWithoutTimeZone != null) {reference.add(new StringRefAddr("FetchTWFSasTime",fetchTimeWithoutTimeZone));} 
		if (truncateFractionalSeconds != null) {
			reference.add(new StringRefAddr("TruncateFractionalSeconds",truncateFractionalSeconds));}
		try { reference.add(new StringRefAddr("bulkLoadOptions", Integer.toString(bulkLoadOptions))); } catch (Exception e) {}
		try { reference.add(new StringRefAddr("suppressConnectionWarnings", new Boolean(suppressConnectionWarnings).toString())); } catch (Exception e) {}
		if (domain != null) { reference.add(new StringRefAddr("domain", domain)); }
		if (applicationIntent != null) { reference.add(new StringRefAddr("applicationIntent", applicationIntent)); }
	}

	/**
     * Gets the SQLServerDriver specific properties.
     * 
     * @return the property names and values separated by ";" (";" separates property from next property, "=" separates propertyname from propertyvalue)
     */
	@Override
	protected String implGetPropertyNameValuePairs() throws SQLException
	{
		// Primitive values always appear in the result, and string values only when they are
		// non-null.
		String pairs = "";

		try { pairs += "alwaysReportTriggerResults=" + (new Boolean(alwaysReportTriggerResults)).toString() + ";"; } catch (Exception e) {}
		if (authenticationMethod != null) { pairs += "authenticationMethod=" + authenticationMethod + ";"; }
		if (codePageOverride != null) { pairs += "codePageOverride=" + codePageOverride + ";"; }
		try { pairs += "enableCancelTimeout=" + (new Boolean(enableCancelTimeout)).toString() + ";"; } catch (Exception e) {}
		try { pairs += "hostProcess=" + Integer.toString(hostProcess) + ";"; } catch (Exception e) {}
		if (netAddress != null) { pairs += "netAddress=" + netAddress + ";"; }
		try { pairs += "packetSize=" + Integer.toString(packetSize) + ";"; } catch (Exception e) {}
		if (programName != null) { pairs += "programName=" + programName + ";"; }
		if (dateTimeInputParameterType != null) { pairs += "dateTimeInputParameterType=" + dateTimeInputParameterType + ";"; }
		if (dateTimeOutputParameterType != null) {pairs += "dateTimeOutputParameterType=" + dateTimeOutputParameterType + ";";}
		if (selectMethod != null) { pairs += "selectMethod=" + selectMethod + ";"; }
		if (stringInputParameterType != null) { pairs += "stringInputParameterType=" + stringInputParameterType + ";"; }
		if (stringOutputParameterType != null) {pairs += "stringOutputParameterType=" + stringOutputParameterType + ";";}
		try { pairs += "snapshotSerializable=" + (new Boolean(snapshotSerializable)).toString() + ";"; } catch (Exception e) {}
		if (transactionMode != null) { pairs += "transactionMode=" + transactionMode + ";"; }
		if (describeInputParameters != null) { pairs += "describeInputParameters=" + describeInputParameters + ";"; }
		if (describeOutputParameters != null) { pairs += "describeOutputParameters=" + describeOutputParameters + ";"; }
		try { pairs += "useServerSideUpdatableCursors=" + (new Boolean(useServerSideUpdatableCursors)).toString() + ";"; } catch (Exception e) {}
		if (workstationId != null) { pairs += "WSID=" + workstationId + ";"; }
		if (XATransactionGroup != null) { pairs += "XATransactionGroup=" + XATransactionGroup + ";"; }
		if (encryptionMethod != null) { pairs += "encryptionMethod=" + encryptionMethod + ";"; }
		if (trustStore != null) { pairs += ";trustStore=" + trustStore; }
		if (trustStorePassword != null) { pairs += ";trustStorePassword=" + trustStorePassword; }
		if (hostNameInCertificate != null) { pairs += ";hostNameInCertificate=" + hostNameInCertificate + ";"; }
		String pairs1;
		if (pairs == null)
			pairs1 = "validateServerCertificate=" + validateServerCertificate;
		else
			pairs1 = pairs + ";validateServerCertificate=" + validateServerCertificate;

		if (XMLDescribeType != null) { pairs1 += ";XMLDescribeType=" + XMLDescribeType; }

		try { pairs1 += ";longDataCacheSize=" + Integer.toString(longDataCacheSize) + ";"; } catch (Exception e) {}
		try { pairs1 += ";defaultScale=" + Integer.toString(defaultScale) + ";"; } catch (Exception e) {}
		if (fetchTimestampWithTimeZone != null) {
			if (pairs1 == null)
				pairs1 = "FetchTSWTZasTimestamp=" + fetchTimestampWithTimeZone;
			else
				pairs1 += ";FetchTSWTZasTimestamp=" + fetchTimestampWithTimeZone;
		}
		if (fetchTimeWithoutTimeZone != null) {
			if (pairs1 == null)
				pairs1 = "FetchTWFSasTime=" + fetchTimeWithoutTimeZone;
			else
				pairs1 += ";FetchTWFSasTime=" + fetchTimeWithoutTimeZone;
		}

		if (truncateFractionalSeconds != null) {
			if (pairs1 == null)
				pairs1 = "TruncateFractionalSeconds=" + truncateFractionalSeconds;
			else
				pairs1 += ";TruncateFractionalSeconds=" + truncateFractionalSeconds;
		}
		
		try { pairs1 += ";bulkLoadOptions=" + Integer.toString(bulkLoadOptions); } catch (Exception e) {}
		if (pairs1 == null)
			pairs1 = "SuppressConnectionWarnings=" + suppressConnectionWarnings;
		else
			pairs1 += ";SuppressConnectionWarnings=" + suppressConnectionWarnings;

		if (domain != null) { pairs1 += ";domain=" + domain + ";"; }

		if (applicationIntent != null) {
			if (pairs1 == null)
				pairs1 = "applicationIntent=" + applicationIntent;
			else
				pairs1 += ";applicationIntent=" + applicationIntent;
		}
		return (pairs1);
	}

	/**
     * Creates an implementation XAResource instance.
     * 
     * @return the BaseXAResource instance that implements the concrete XAResource object
     * @param baseConnection the BaseConnection instance
     */
	@Override
	protected BaseXAResource createImplXAResource(BaseConnection baseConnection) { return new SQLServerImplXAResource(this, baseConnection); }
	
	/**
     * Determines the user to authenticate as when no explicit user is given.
     * 
     * @return an empty string, or the user supplied by AuthenticationUtil when that user is to be used
     * @param userName the user name
     */
	@Override
	public String getAuthenticatedUser(String userName)
	{		
		// This is built before the checks but used only by the SSPI load below. For example,
		// server "db1" on port 1433 gives "MSSQLSvc/db1:1433".
		String serviceName = "MSSQLSvc/" + getServerName() + ":" + getPortNumber();
		
		// authenticationMethod must be non-null here. ntlm and kerberos are checked before the
		// user name, so they decide the result even when a user name is given; kerberos always
		// yields the anonymous user.
		if (authenticationMethod.equalsIgnoreCase("ntlm")) {
			return "";
		}
		if (authenticationMethod.equalsIgnoreCase("kerberos")) {
			return AuthenticationUtil.anonymousUser();
		}

		// For any other method, a non-empty user name returns "" before the remaining method
		// checks run.
		if (userName != null && userName.length() > 0) {
			return "";
		}
		
		else if (authenticationMethod.equalsIgnoreCase("type2")){
			return "";
		}
		else if (authenticationMethod.equalsIgnoreCase("type4")){
			return AuthenticationUtil.anonymousUser();
		}
		// Skip the SspiLibrary
		else if (authenticationMethod.equalsIgnoreCase("none")
				 ||  authenticationMethod.equalsIgnoreCase("UserIdPassword")
				){
			return "";
		}
		else if (System.getProperty("os.name").startsWith("Windows")) {
			
			// Check for SSPI library and whether it is loadable
			try {
				// Only whether load throws SspiException decides the result; any other exception
				// propagates to the caller. This branch is reached on Windows for "auto" and any
				// method not listed above.
				SspiLibrary.load(serviceName, getLoadLibraryPath());
			} catch( SspiException e ) {
				// If unable to load use anonymous
				return AuthenticationUtil.anonymousUser();
			}
			
			return "";
		} else {
			// On systems other than Windows, any method not listed above, including the default
			// "auto", always gets the anonymous user.
			return AuthenticationUtil.anonymousUser();
		}		
	}
}
