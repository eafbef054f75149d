/*
 * Holds the DB2-specific connection settings as plain fields next to the base data source's
 * properties, and hands them to the base class through its three hooks. implAddProperties puts
 * them into a JNDI Reference, implGetPropertyNameValuePairs turns them into name=value; text for
 * the connection URL, and createImplXAResource gives the XA resource for a connection. Both the
 * Reference and the URL text come from ownProperties, which reads the fields by reflection, so a
 * field added here is carried by both without further code. getAuthenticatedUser returns the empty
 * string for any user name.
 */
package gartetec.jdbcx.db2;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import gartetec.jdbc.db2base.BaseConnection;
import gartetec.jdbcx.db2base.BaseDataSource;
import gartetec.jdbcx.db2base.BaseXAResource;

/**
 * Bean-structured data source for DB2 connections. Beside the base properties, each DB2 property is a
 * field of this class with a getter and a setter; the Reference and the connection URL hold each field by
 * its name (DB2DataSourceFactory reads the same names), the strings only when set. The property
 * FetchTSWTZasTimestamp is kept under the name fetchSWTZAsTimestamp, and goes to the driver under its own.
 */
public class DB2DataSource extends BaseDataSource {

    /**
     * These fields stay non-static so that ownProperties picks them up, and each field name is the
     * property name, so renaming a field renames the property in the Reference and the URL. The
     * boolean and int fields box to non-null values and are always exported, e.g.
     * dynamicSections=0 and forceFixRow=false even when never set. Only the String fields drop
     * out, while they are null.
     */
    String collectionId;
    String packageCollection;
    boolean createDefaultPackage;
    boolean forceFixRow;
    String locationName;
    String packageName;
    /**
     * Defaults to true, so unless it is set to false the URL carries withHoldCursors=true.
     */
    boolean withHoldCursors = true;
    String isolationLevel;
    String addToCreateTable;
    int dynamicSections;
    boolean grantExecute;
    String grantee;
    String packageOwner;
    String defaultQualifier;
    boolean replacePackage;
    String versionName;
    boolean dropDefaultPackage;
    String alternateID;
    boolean allowImplicitResultSetCloseForXA;
    /**
     * Also defaults to true, and is exported as stripNewlines=true when left untouched.
     */
    boolean stripNewlines = true;
    boolean sendStreamAsBlob;
    String codePageOverride;
    String securityMechanism;
    String authenticationMethod;
    String charSetFor65535;
    String catalogSchema;
    boolean useCurrentSchema;
    boolean enableCancelTimeout;
    String encryptionMethod;
    String XMLDescribeType;
    String keyStore;
    String keyStorePassword;
    String keyPassword;
    String trustStore;
    String trustStorePassword;
    boolean validateServerCertificate;
    String hostNameInCertificate;
    String currentFunctionPath;
    String lobStreamingProtocol;
    String concurrentAccessResolution;
    int longDataCacheSize;
    int currentQueryOptimization;
    String optimizationProfile;
    String optimizationProfileToFlush;
    /**
     * implGetPropertyNameValuePairs matches this exact field name as a string literal, so the
     * field and that literal must change together.
     */
    String fetchSWTZAsTimestamp;

    /**
     * The accessors only read or write their field: no value is checked or converted here, and a
     * String set to null is left out of ownProperties.
     */
    public String getCollectionId() { return collectionId; }
    public void setCollectionId(String value) { collectionId = value; }
    public String getPackageCollection() { return packageCollection; }
    public void setPackageCollection(String value) { packageCollection = value; }
    public boolean getCreateDefaultPackage() { return createDefaultPackage; }
    public void setCreateDefaultPackage(boolean value) { createDefaultPackage = value; }
    public boolean getForceFixRow() { return forceFixRow; }
    public void setForceFixRow(boolean value) { forceFixRow = value; }
    public String getLocationName() { return locationName; }
    public void setLocationName(String value) { locationName = value; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String value) { packageName = value; }
    public boolean getWithHoldCursors() { return withHoldCursors; }
    public void setWithHoldCursors(boolean value) { withHoldCursors = value; }
    public String getIsolationLevel() { return isolationLevel; }
    public void setIsolationLevel(String value) { isolationLevel = value; }
    public String getAddToCreateTable() { return addToCreateTable; }
    public void setAddToCreateTable(String value) { addToCreateTable = value; }
    public int getDynamicSections() { return dynamicSections; }
    public void setDynamicSections(int value) { dynamicSections = value; }
    public boolean getGrantExecute() { return grantExecute; }
    public void setGrantExecute(boolean value) { grantExecute = value; }
    public String getGrantee() { return grantee; }
    public void setGrantee(String value) { grantee = value; }
    public String getPackageOwner() { return packageOwner; }
    public void setPackageOwner(String value) { packageOwner = value; }
    public String getDefaultQualifier() { return defaultQualifier; }
    public void setDefaultQualifier(String value) { defaultQualifier = value; }
    public boolean getReplacePackage() { return replacePackage; }
    public void setReplacePackage(boolean value) { replacePackage = value; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String value) { versionName = value; }
    public boolean getDropDefaultPackage() { return dropDefaultPackage; }
    public void setDropDefaultPackage(boolean value) { dropDefaultPackage = value; }
    public String getAlternateID() { return alternateID; }
    public void setAlternateID(String value) { alternateID = value; }
    public boolean getAllowImplicitResultSetCloseForXA() { return allowImplicitResultSetCloseForXA; }
    public void setAllowImplicitResultSetCloseForXA(boolean value) { allowImplicitResultSetCloseForXA = value; }
    public boolean getStripNewlines() { return stripNewlines; }
    public void setStripNewlines(boolean value) { stripNewlines = value; }
    public boolean getSendStreamAsBlob() { return sendStreamAsBlob; }
    public void setSendStreamAsBlob(boolean value) { sendStreamAsBlob = value; }
    public String getCodePageOverride() { return codePageOverride; }
    public void setCodePageOverride(String value) { codePageOverride = value; }
    public String getSecurityMechanism() { return securityMechanism; }
    public void setSecurityMechanism(String value) { securityMechanism = value; }
    public String getAuthenticationMethod() { return authenticationMethod; }
    public void setAuthenticationMethod(String value) { authenticationMethod = value; }
    public String getCharSetFor65535() { return charSetFor65535; }
    public void setCharSetFor65535(String value) { charSetFor65535 = value; }
    public String getCatalogSchema() { return catalogSchema; }
    public void setCatalogSchema(String value) { catalogSchema = value; }
    public boolean getUseCurrentSchema() { return useCurrentSchema; }
    public void setUseCurrentSchema(boolean value) { useCurrentSchema = value; }
    public boolean getEnableCancelTimeout() { return enableCancelTimeout; }
    public void setEnableCancelTimeout(boolean value) { enableCancelTimeout = value; }
    public String getEncryptionMethod() { return encryptionMethod; }
    public void setEncryptionMethod(String value) { encryptionMethod = value; }
    public String getXMLDescribeType() { return XMLDescribeType; }
    public void setXMLDescribeType(String value) { XMLDescribeType = value; }
    public String getKeyStore() { return keyStore; }
    public void setKeyStore(String value) { keyStore = value; }
    public String getKeyStorePassword() { return keyStorePassword; }
    public void setKeyStorePassword(String value) { keyStorePassword = value; }
    public String getKeyPassword() { return keyPassword; }
    public void setKeyPassword(String value) { keyPassword = value; }
    public String getTrustStore() { return trustStore; }
    public void setTrustStore(String value) { trustStore = value; }
    public String getTrustStorePassword() { return trustStorePassword; }
    public void setTrustStorePassword(String value) { trustStorePassword = value; }
    public boolean getValidateServerCertificate() { return validateServerCertificate; }
    public void setValidateServerCertificate(boolean value) { validateServerCertificate = value; }
    public String getHostNameInCertificate() { return hostNameInCertificate; }
    public void setHostNameInCertificate(String value) { hostNameInCertificate = value; }
    public String getCurrentFunctionPath() { return currentFunctionPath; }
    public void setCurrentFunctionPath(String value) { currentFunctionPath = value; }
    public String getLobStreamingProtocol() { return lobStreamingProtocol; }
    public void setLobStreamingProtocol(String value) { lobStreamingProtocol = value; }
    public String getConcurrentAccessResolution() { return concurrentAccessResolution; }
    public void setConcurrentAccessResolution(String value) { concurrentAccessResolution = value; }
    public int getLongDataCacheSize() { return longDataCacheSize; }
    public void setLongDataCacheSize(int value) { longDataCacheSize = value; }
    public int getCurrentQueryOptimization() { return currentQueryOptimization; }
    public void setCurrentQueryOptimization(int value) { currentQueryOptimization = value; }
    public String getOptimizationProfile() { return optimizationProfile; }
    public void setOptimizationProfile(String value) { optimizationProfile = value; }
    public String getOptimizationProfileToFlush() { return optimizationProfileToFlush; }
    public void setOptimizationProfileToFlush(String value) { optimizationProfileToFlush = value; }
    public String getFetchTSWTZasTimestamp() { return fetchSWTZAsTimestamp; }
    public void setFetchTSWTZasTimestamp(String value) { fetchSWTZAsTimestamp = value; }

    /**
     * The fields of this class by name, those left null out.
     */
    Map<String, String> ownProperties() {
        // LinkedHashMap keeps the order that getDeclaredFields returned. The Java platform does
        // not fix that order, so neither the Reference nor the URL text has a guaranteed property
        // order.
        Map<String, String> values = new LinkedHashMap<>();
        // The class literal is used, not getClass(), so for a subclass such as DB2DataSource40
        // only the fields declared here are read, never fields that a subclass adds.
        for (Field field : DB2DataSource.class.getDeclaredFields()) {
            try {
                // Static fields are skipped by treating them as null. No setAccessible call is
                // needed because the fields are read from inside their own class.
                Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(this);
                if (value != null) {
                    // toString turns a boxed boolean into true or false and an int into its
                    // decimal digits, e.g. a longDataCacheSize of 64 becomes 64.
                    values.put(field.getName(), value.toString());
                }
            } catch (IllegalAccessException e) {
                // The checked exception is rethrown unchecked because implAddProperties, which
                // declares no checked exceptions, calls this method.
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    @Override
    protected void implAddProperties(Reference reference) {
        // Each value is added under its field name, fetchSWTZAsTimestamp included, after the base
        // properties that getReference has already added.
        for (Map.Entry<String, String> value : ownProperties().entrySet()) {
            reference.add(new StringRefAddr(value.getKey(), value.getValue()));
        }
    }

    @Override
    protected String implGetPropertyNameValuePairs() throws SQLException {
        StringBuilder pairs = new StringBuilder();
        for (Map.Entry<String, String> value : ownProperties().entrySet()) {
            // This is the only name that is translated; e.g. fetchSWTZAsTimestamp=true becomes
            // FetchTSWTZasTimestamp=true;.
            String name = value.getKey().equals("fetchSWTZAsTimestamp") ? "FetchTSWTZasTimestamp" : value.getKey();
            // Every pair ends with ';', so connect can append this text straight after its own
            // pairs. An empty map gives an empty string.
            pairs.append(name).append('=').append(value.getValue()).append(';');
        }
        return pairs.toString();
    }

    @Override
    protected BaseXAResource createImplXAResource(BaseConnection connection) {
        // Builds the DB2 form of the XA resource over the given connection.
        return new DB2ImplXAResource(connection);
    }

    /**
     * The driver logs in with the user and password given (security mechanism 3): no other user is
     * authenticated, which is "", as for the SQL Server data source's user-and-password logins.
     */
    @Override
    public String getAuthenticatedUser(String userName) {
        // The argument is ignored, so getAuthenticatedUser() with the stored user also yields "".
        return "";
    }
}
