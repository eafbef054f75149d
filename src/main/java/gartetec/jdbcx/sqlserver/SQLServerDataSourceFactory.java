/*
 * Rebuilds a SQLServerDataSource's driver-specific fields from a JNDI Reference, using the same
 * address names that SQLServerDataSource.implAddProperties writes. implLoadProperties receives an
 * already created data source and assigns its package-private fields directly, so setter rules
 * such as the longDataCacheSize fallback or the only-if-unset rule of setDescribeParameters are
 * not applied. Each property is read in its own try block, so a missing address skips just that
 * field and loading moves on to the next one.
 */
package gartetec.jdbcx.sqlserver;

import javax.naming.Reference;

import gartetec.jdbcx.sqlserverbase.BaseDataSource;
import gartetec.jdbcx.sqlserverbase.BaseDataSourceFactory;

/**
 * SQLServerDataSourceFactory restores the SQLServerDataSource properties from a JNDI Reference.
 */

public final class SQLServerDataSourceFactory extends BaseDataSourceFactory
{
    private static String footprint = "$Revision: #2 $";

    /**
     * Loads driver specific connection properties from the Reference; properties missing from it are left unchanged.
     *
     * @param reference
     *      the Reference instance
     * @param baseDataSource
     *      the BaseDataSource instance
     */
    @Override
    protected void implLoadProperties(Reference reference, BaseDataSource baseDataSource) 
    {
        // The cast requires the data source to be a SQLServerDataSource; any other BaseDataSource
        // subclass throws ClassCastException here, before any field is touched.
        SQLServerDataSource sqlServerDataSource = (SQLServerDataSource) baseDataSource;

        // Reference.get returns null when no address has that name, so getContent throws
        // NullPointerException; catching it leaves the field at its constructor default or earlier
        // value. Every block below follows this pattern.
        try {
            // new Boolean(String) is true only for "true" in any letter case, so "yes", "1" or
            // null content all load as false.
            sqlServerDataSource.alwaysReportTriggerResults = (new Boolean((String) reference.get("alwaysReportTriggerResults").getContent())).booleanValue();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.authenticationMethod = (String) reference.get("authenticationMethod").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.codePageOverride = (String) reference.get("codePageOverride").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.enableCancelTimeout = (new Boolean((String) reference.get("enableCancelTimeout").getContent())).booleanValue();
        } catch (NullPointerException e) {}

        try {
            // Integer.parseInt throws NumberFormatException on null or non-numeric content; that
            // is not a NullPointerException, so it leaves this method and the fields after this
            // one stay unread.
            sqlServerDataSource.hostProcess = Integer.parseInt((String) reference.get("hostProcess").getContent());
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.netAddress = (String) reference.get("netAddress").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.packetSize = Integer.parseInt((String) reference.get("packetSize").getContent());
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.programName = (String) reference.get("programName").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.dateTimeInputParameterType = (String) reference.get("dateTimeInputParameterType").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.dateTimeOutputParameterType = (String) reference.get("dateTimeOutputParameterType").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.selectMethod = (String) reference.get("selectMethod").getContent();
        } catch (NullPointerException e) {}

        try {
            // The field has no default, so when the address is missing it stays null and
            // getSendStringParametersAsUnicode returns false.
            sqlServerDataSource.stringInputParameterType = (String) reference.get("stringInputParameterType").getContent();
        } catch (NullPointerException e) {}

        try {
            // Loading null content here makes getReceiveStringParameterType fall back to
            // describeOutputParameters, as the "describe" setting does.
            sqlServerDataSource.stringOutputParameterType = (String) reference.get("stringOutputParameterType").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.snapshotSerializable = (new Boolean((String) reference.get("snapshotSerializable").getContent())).booleanValue();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.transactionMode = (String) reference.get("transactionMode").getContent();
        } catch (NullPointerException e) {}

        try {
            // Plain assignment replaces any value already present, unlike setDescribeParameters,
            // which only fills an unset field.
            sqlServerDataSource.describeInputParameters = (String) reference.get("describeInputParameters").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.describeOutputParameters = (String) reference.get("describeOutputParameters").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.useServerSideUpdatableCursors = (new Boolean((String) reference.get("useServerSideUpdatableCursors").getContent())).booleanValue();
        } catch (NullPointerException e) {}

        try {
            // The address is named "WSID", not after the field, matching the name
            // implAddProperties stores and the getWSID accessor.
            sqlServerDataSource.workstationId = (String) reference.get("WSID").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.XATransactionGroup = (String) reference.get("XATransactionGroup").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.encryptionMethod = (String) reference.get("encryptionMethod").getContent();
        } catch (NullPointerException e) {}
        try {
            sqlServerDataSource.trustStore = (String) reference.get("trustStore").getContent();
        } catch (NullPointerException e) {}
        try {
            sqlServerDataSource.trustStorePassword = (String) reference.get("trustStorePassword").getContent();
        } catch (NullPointerException e) {}
        try {
            // A missing address keeps the default of true, but a present value other than "true"
            // (for example "yes") turns validation off.
            sqlServerDataSource.validateServerCertificate = (new Boolean((String) reference.get("validateServerCertificate").getContent())).booleanValue();
        } catch (NullPointerException e) {}
        try {
            sqlServerDataSource.hostNameInCertificate = (String) reference.get("hostNameInCertificate").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.XMLDescribeType = (String) reference.get("XMLDescribeType").getContent();
        } catch (NullPointerException e) {}
        try {
            // Because setLongDataCacheSize is bypassed, a stored value such as -5 is kept as -5
            // rather than replaced by 2048.
            sqlServerDataSource.longDataCacheSize = Integer.parseInt((String) reference.get("longDataCacheSize").getContent());
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.defaultScale = Integer.parseInt((String) reference.get("defaultScale").getContent());
        } catch (NullPointerException e) {}

        try {
            // Reference.get compares address names by exact string, so the capitalized
            // "FetchTSWTZasTimestamp" must match the name implAddProperties wrote; a differently
            // cased name is treated as missing.
            sqlServerDataSource.fetchTimestampWithTimeZone = (String) reference.get("FetchTSWTZasTimestamp").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.fetchTimeWithoutTimeZone = (String) reference.get("FetchTWFSasTime").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.truncateFractionalSeconds = (String) reference.get("TruncateFractionalSeconds").getContent();
        } catch (NullPointerException e) {}

        try {
            sqlServerDataSource.bulkLoadOptions = Integer.parseInt((String) reference.get("bulkLoadOptions").getContent());
        } catch (NullPointerException e) {}

        try {
            // The Reference uses lowercase "suppressConnectionWarnings", as implAddProperties
            // writes it, even though the name-value pair string spells it with a capital S.
            sqlServerDataSource.suppressConnectionWarnings = (new Boolean((String) reference.get("suppressConnectionWarnings").getContent())).booleanValue();
        } catch (NullPointerException e) {}
        
        try {
            sqlServerDataSource.domain = (String) reference.get("domain").getContent();
        } catch (NullPointerException e) {}

        try {
            // This is the final property; a parse failure in any earlier integer field means this
            // line is never reached.
            sqlServerDataSource.applicationIntent = (String) reference.get("applicationIntent").getContent();
        } catch (NullPointerException e) {}
    }
}
