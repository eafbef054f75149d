/*
 * Copies named string entries from a JNDI Reference onto a DB2DataSource, converting each one to
 * the type its target expects. Strings are stored as they are, flags go through new
 * Boolean(String) or Boolean.parseBoolean, and numbers go through Integer.parseInt. An absent
 * entry leaves the data source's current value alone, with one exception: stripNewlines is set to
 * true when its entry is missing. Most values go through setters, but the key store, trust store,
 * certificate, function path, LOB protocol, optimization profile and timestamp entries are written
 * straight into package-visible fields.
 */
package gartetec.jdbcx.db2;

import javax.naming.RefAddr;
import javax.naming.Reference;

import gartetec.jdbcx.db2base.BaseDataSource;
import gartetec.jdbcx.db2base.BaseDataSourceFactory;

public class DB2DataSourceFactory extends BaseDataSourceFactory {
	private static String footprint =
			"$Revision: #2 $";

	/**
	 * Copies the DB2 specific properties found in the reference onto the data source.
	 */
	@Override
	protected void implLoadProperties (final Reference ref, final BaseDataSource bds)
	{
		// The cast fails with ClassCastException unless the base factory passes a DB2DataSource.
		final DB2DataSource jds = (DB2DataSource) bds;
		// The same holder is reassigned inside each condition, so each check sees only the entry
		// for its own name.
		RefAddr addr;


		// getContent returns Object, so an entry whose content is not a String, such as the byte
		// array of a BinaryRefAddr, fails this cast with ClassCastException.
		if ((addr = ref.get("collectionId")) != null)
			jds.setCollectionId((String) addr.getContent());
		if ((addr = ref.get("packageCollection")) != null)
			jds.setPackageCollection((String) addr.getContent());

		// new Boolean(String) is true only for "true" in any case, so "yes", "1" or null content
		// all give false rather than an error.
		if ((addr = ref.get("createDefaultPackage")) != null)
			jds.setCreateDefaultPackage(new Boolean((String) addr.getContent()));
		if ((addr = ref.get("forceFixRow")) != null)
			jds.setForceFixRow(new Boolean((String) addr.getContent()));

		if ((addr = ref.get("locationName")) != null)
			jds.setLocationName((String) addr.getContent());

		if ((addr = ref.get("password")) != null)
			jds.setPassword((String) addr.getContent());
		// A value that is not a plain decimal integer throws NumberFormatException. For example, "
		// 446" with a space fails, and properties copied before it stay set on the data source.
		if ((addr = ref.get("portNumber")) != null)
			jds.setPortNumber((Integer.parseInt ((String) addr.getContent())));
		if ((addr = ref.get("packageName")) != null)
			jds.setPackageName((String) addr.getContent());
		if ((addr = ref.get("serverName")) != null)
			jds.setServerName((String) addr.getContent());
		if ((addr = ref.get("user")) != null)
			jds.setUser((String) addr.getContent());

		if ((addr = ref.get("withHoldCursors")) != null)
			jds.setWithHoldCursors(new Boolean((String) addr.getContent()));

		if ((addr = ref.get("isolationLevel")) != null)
			jds.setIsolationLevel((String)addr.getContent());

		if ((addr = ref.get("addToCreateTable")) != null)
			jds.setAddToCreateTable((String)addr.getContent());

		if ((addr = ref.get("dynamicSections")) != null)
			jds.setDynamicSections(Integer.parseInt((String) addr.getContent()));
		// Boolean.parseBoolean follows the same rule as new Boolean(String): anything but "true",
		// ignoring case, is false.
		if ((addr = ref.get("grantExecute")) != null)
			jds.setGrantExecute(Boolean.parseBoolean ((String) addr.getContent()));

		if ((addr = ref.get("grantee")) != null)
			jds.setGrantee((String)addr.getContent());

		if ((addr = ref.get("packageOwner")) != null)
			jds.setPackageOwner((String)addr.getContent());
		if ((addr = ref.get("defaultQualifier")) != null)
			jds.setDefaultQualifier((String)addr.getContent());

		if ((addr = ref.get("replacePackage")) != null)
			jds.setReplacePackage(new Boolean((String)addr.getContent()));

		if ((addr = ref.get("versionName")) != null)
			jds.setVersionName((String)addr.getContent());

		if ((addr = ref.get("dropDefaultPackage")) != null)
			jds.setDropDefaultPackage(new Boolean((String)addr.getContent()));

		if ((addr = ref.get("alternateID")) != null)
			jds.setAlternateID((String)addr.getContent());

		if ((addr = ref.get("allowImplicitResultSetCloseForXA")) != null)
			jds.setAllowImplicitResultSetCloseForXA(new Boolean((String)addr.getContent()));

		// This is the only property that gets a default when absent. With no entry, newline
		// stripping is switched on rather than left at whatever the data source already held.
		if ((addr = ref.get("stripNewlines")) != null)
			jds.setStripNewlines(new Boolean((String)addr.getContent()));
		else
			jds.setStripNewlines(true);

		if ((addr = ref.get("sendStreamAsBlob")) != null)
			jds.setSendStreamAsBlob(new Boolean((String)addr.getContent()));

		// Connection properties

		if ((addr = ref.get("codePageOverride")) != null)
			jds.setCodePageOverride((String)addr.getContent());

		if ((addr = ref.get("securityMechanism")) != null)
			jds.setSecurityMechanism((String)addr.getContent());

		if ((addr = ref.get("authenticationMethod")) != null)
			jds.setAuthenticationMethod((String)addr.getContent());

		if ((addr = ref.get("charSetFor65535")) != null)
			jds.setCharSetFor65535((String)addr.getContent());

		if ((addr = ref.get("catalogSchema")) != null)
			jds.setCatalogSchema((String)addr.getContent());

		if ((addr = ref.get("useCurrentSchema")) != null)
			jds.setUseCurrentSchema(new Boolean((String)addr.getContent()));

		if ((addr = ref.get("enableCancelTimeout")) != null)
			jds.setEnableCancelTimeout(new Boolean((String)addr.getContent()));

		if ((addr = ref.get("encryptionMethod")) != null)
			jds.setEncryptionMethod((String)addr.getContent());

		if ((addr = ref.get("XMLDescribeType")) != null)
			jds.setXMLDescribeType((String)addr.getContent());
		
		// Direct field writes skip any checks or side effects the matching setters might have. Any
		// change to these field names must be made here too.
		if ((addr = ref.get("keyStore")) != null)
			jds.keyStore = (String)addr.getContent();
		
		if ((addr = ref.get("keyStorePassword")) != null)
			jds.keyStorePassword = (String)addr.getContent();
		
		if ((addr = ref.get("keyPassword")) != null)
			jds.keyPassword = (String)addr.getContent();
		
		if ((addr = ref.get("trustStore")) != null)
			jds.trustStore = (String)addr.getContent();
		
		if ((addr = ref.get("trustStorePassword")) != null)
			jds.trustStorePassword = (String)addr.getContent();
		
		// Here the flag is stored as a primitive, with the same true-only-for-"true" rule as the
		// setter-based flags.
		if ((addr = ref.get("validateServerCertificate")) != null)
			jds.validateServerCertificate = Boolean.parseBoolean((String)addr.getContent());
		
		if ((addr = ref.get("hostNameInCertificate")) != null)
			jds.hostNameInCertificate = (String)addr.getContent();
		
		if ((addr = ref.get("currentFunctionPath")) != null)
			jds.currentFunctionPath = (String)addr.getContent();

		if ((addr = ref.get("lobStreamingProtocol")) != null)
			jds.lobStreamingProtocol = (String)addr.getContent();

		if ((addr = ref.get("concurrentAccessResolution")) != null)
			jds.concurrentAccessResolution = (String)addr.getContent();

		// As with portNumber, a non-numeric value aborts loading with NumberFormatException
		// partway through the copy.
		if ((addr = ref.get("longDataCacheSize")) != null)
			jds.setLongDataCacheSize((Integer.parseInt((String) addr.getContent())));
		if ((addr = ref.get("currentQueryOptimization")) != null)
			jds.setCurrentQueryOptimization((Integer.parseInt((String) addr.getContent())));

		if ((addr = ref.get("optimizationProfile")) != null)
			jds.optimizationProfile = (String)addr.getContent();
		if ((addr = ref.get("optimizationProfileToFlush")) != null)
			jds.optimizationProfileToFlush = (String)addr.getContent();

		// The value is kept as the raw string, so no parsing or validation happens here.
		if ((addr = ref.get("fetchSWTZAsTimestamp")) != null)
			jds.fetchSWTZAsTimestamp = (String)addr.getContent();
	}
}
