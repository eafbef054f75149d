/*
 * Answers JDBC metadata questions for one connection. A few answers are constants: the product
 * name, the driver version numbers, named-parameter support and a connection limit of 0. Others
 * are read on each call from the owning BaseConnection or from its ConnectionProperties, and the
 * wrapper checks are answered against this object itself. The remaining methods build error 6003
 * through notSupported, naming themselves, and throw it. The object keeps no state beyond the two
 * references the constructor sets once.
 */
package gartetec.jdbc.oraclebase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * What the connection tells of the server and of itself.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData {

    /**
     * getConnection hands this back, notSupported takes its exception factory and
     * getDatabaseProductVersion reads its implementation, so it must not be null when any of these
     * run.
     */
    final BaseConnection connection;
    /**
     * Read by key: getURL uses "URL" and getUserName uses "user". When built by
     * BaseDriver.parseURL, "URL" is the URL given to connect, and "user" comes from a ;user= part
     * or from the connect properties, the latter winning.
     */
    final ConnectionProperties properties;

    /**
     * Package-private, so only the driver package makes these. It stores both references as given,
     * without checks.
     */
    BaseDatabaseMetaData(BaseConnection connection, ConnectionProperties properties) {
        this.connection = connection;
        this.properties = properties;
    }

    /**
     * Returns the error rather than throwing it, so each caller writes throw notSupported(...) and
     * the compiler takes that as the method's exit whatever the return type. The one argument is
     * the qualified name, e.g. "DatabaseMetaData.getTables"; overloads pass the same name, so the
     * message doesn't tell them apart.
     */
    private SQLException notSupported(String method) {
        return connection.getExceptions().error(6003, new String[] {"DatabaseMetaData." + method});
    }

    /**
     * The owning BaseConnection, the same object on every call.
     */
    public Connection getConnection() throws SQLException {
        return connection;
    }

    public String getURL() throws SQLException {
        // From parseURL this is the URL exactly as connect got it, ;name=value parts included,
        // unless the connect properties also carried a "URL" key, which overwrites it.
        return properties.getProperty("URL");
    }

    public String getUserName() throws SQLException {
        // Read from the properties on each call, so it reports the user name they hold, not one
        // fetched from the server.
        return properties.getProperty("user");
    }

    public String getDatabaseProductName() throws SQLException {
        // A constant that doesn't depend on the server reached.
        return "Oracle";
    }

    public String getDatabaseProductVersion() throws SQLException {
        // Read from connection.implementation on each call. This string is the only server version
        // this class reports, since getDatabaseMajorVersion and getDatabaseMinorVersion throw.
        return connection.implementation.productVersion;
    }

    /**
     * A fixed true, answered without asking the server.
     */
    public boolean supportsNamedParameters() throws SQLException {
        return true;
    }

    /**
     * Fixed 1 and 0, the same numbers BaseDriver.getMajorVersion and getMinorVersion return; like
     * getMaxConnections they declare no SQLException and never throw.
     */
    public int getDriverMajorVersion() { return 1; }
    public int getDriverMinorVersion() { return 0; }
    /**
     * unwrap casts with Class.cast, so for an interface this object doesn't implement it throws
     * ClassCastException, not SQLException. isWrapperFor is true exactly when this object is an
     * instance of iface, so checking it first avoids that exception.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { return iface.cast(this); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    /**
     * From here to the end, every method but getMaxConnections throws the notSupported error for
     * its own name whatever its arguments. No parameter is read or checked, so a null pattern or
     * an unknown type code gives the same error as a valid one.
     */
    public boolean allProceduresAreCallable() throws SQLException { throw notSupported("allProceduresAreCallable"); }
    public boolean allTablesAreSelectable() throws SQLException { throw notSupported("allTablesAreSelectable"); }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw notSupported("autoCommitFailureClosesAllResultSets"); }
    /**
     * Transaction and DDL behaviour is not reported; code deciding whether to commit before DDL
     * gets an error here, not an answer.
     */
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw notSupported("dataDefinitionCausesTransactionCommit"); }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw notSupported("dataDefinitionIgnoredInTransactions"); }
    /**
     * The int type argument of the detection and visibility methods is never examined.
     */
    public boolean deletesAreDetected(int type) throws SQLException { throw notSupported("deletesAreDetected"); }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw notSupported("doesMaxRowSizeIncludeBlobs"); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { throw notSupported("generatedKeyAlwaysReturned"); }
    /**
     * Queries that would return a ResultSet throw instead of returning an empty one, so no
     * ResultSet is ever made here and none needs closing.
     */
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw notSupported("getAttributes"); }
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw notSupported("getBestRowIdentifier"); }
    /**
     * Catalog naming is not reported: separator, term and list all throw.
     */
    public String getCatalogSeparator() throws SQLException { throw notSupported("getCatalogSeparator"); }
    public String getCatalogTerm() throws SQLException { throw notSupported("getCatalogTerm"); }
    public ResultSet getCatalogs() throws SQLException { throw notSupported("getCatalogs"); }
    public ResultSet getClientInfoProperties() throws SQLException { throw notSupported("getClientInfoProperties"); }
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw notSupported("getColumnPrivileges"); }
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw notSupported("getColumns"); }
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw notSupported("getCrossReference"); }
    /**
     * Only getDatabaseProductVersion gives the server version; its numeric parts throw here.
     */
    public int getDatabaseMajorVersion() throws SQLException { throw notSupported("getDatabaseMajorVersion"); }
    public int getDatabaseMinorVersion() throws SQLException { throw notSupported("getDatabaseMinorVersion"); }
    /**
     * No default isolation level is reported.
     */
    public int getDefaultTransactionIsolation() throws SQLException { throw notSupported("getDefaultTransactionIsolation"); }
    /**
     * The name and version strings throw, though getDriverMajorVersion and getDriverMinorVersion
     * above answer 1 and 0.
     */
    public String getDriverName() throws SQLException { throw notSupported("getDriverName"); }
    public String getDriverVersion() throws SQLException { throw notSupported("getDriverVersion"); }
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw notSupported("getExportedKeys"); }
    public String getExtraNameCharacters() throws SQLException { throw notSupported("getExtraNameCharacters"); }
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw notSupported("getFunctionColumns"); }
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw notSupported("getFunctions"); }
    /**
     * No quote string is given, so identifier quoting is not reported.
     */
    public String getIdentifierQuoteString() throws SQLException { throw notSupported("getIdentifierQuoteString"); }
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw notSupported("getImportedKeys"); }
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw notSupported("getIndexInfo"); }
    /**
     * JDBC version numbers are not reported.
     */
    public int getJDBCMajorVersion() throws SQLException { throw notSupported("getJDBCMajorVersion"); }
    public int getJDBCMinorVersion() throws SQLException { throw notSupported("getJDBCMinorVersion"); }
    /**
     * Length and count limits throw, save getMaxConnections, which returns 0 and declares no
     * SQLException.
     */
    public int getMaxBinaryLiteralLength() throws SQLException { throw notSupported("getMaxBinaryLiteralLength"); }
    public int getMaxCatalogNameLength() throws SQLException { throw notSupported("getMaxCatalogNameLength"); }
    public int getMaxCharLiteralLength() throws SQLException { throw notSupported("getMaxCharLiteralLength"); }
    public int getMaxColumnNameLength() throws SQLException { throw notSupported("getMaxColumnNameLength"); }
    public int getMaxColumnsInGroupBy() throws SQLException { throw notSupported("getMaxColumnsInGroupBy"); }
    public int getMaxColumnsInIndex() throws SQLException { throw notSupported("getMaxColumnsInIndex"); }
    public int getMaxColumnsInOrderBy() throws SQLException { throw notSupported("getMaxColumnsInOrderBy"); }
    public int getMaxColumnsInSelect() throws SQLException { throw notSupported("getMaxColumnsInSelect"); }
    public int getMaxColumnsInTable() throws SQLException { throw notSupported("getMaxColumnsInTable"); }
    /**
     * 0: the driver knows of no limit to the server's connections.
     */
    public int getMaxConnections() { return 0; }
    /**
     * The remaining limits throw as well, statement count and row size included.
     */
    public int getMaxCursorNameLength() throws SQLException { throw notSupported("getMaxCursorNameLength"); }
    public int getMaxIndexLength() throws SQLException { throw notSupported("getMaxIndexLength"); }
    public int getMaxProcedureNameLength() throws SQLException { throw notSupported("getMaxProcedureNameLength"); }
    public int getMaxRowSize() throws SQLException { throw notSupported("getMaxRowSize"); }
    public int getMaxSchemaNameLength() throws SQLException { throw notSupported("getMaxSchemaNameLength"); }
    public int getMaxStatementLength() throws SQLException { throw notSupported("getMaxStatementLength"); }
    public int getMaxStatements() throws SQLException { throw notSupported("getMaxStatements"); }
    public int getMaxTableNameLength() throws SQLException { throw notSupported("getMaxTableNameLength"); }
    public int getMaxTablesInSelect() throws SQLException { throw notSupported("getMaxTablesInSelect"); }
    public int getMaxUserNameLength() throws SQLException { throw notSupported("getMaxUserNameLength"); }
    /**
     * The lists of numeric, string, system and time-date functions all throw.
     */
    public String getNumericFunctions() throws SQLException { throw notSupported("getNumericFunctions"); }
    /**
     * Primary keys throw like the imported-key, exported-key and index queries above.
     */
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { throw notSupported("getPrimaryKeys"); }
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { throw notSupported("getProcedureColumns"); }
    public String getProcedureTerm() throws SQLException { throw notSupported("getProcedureTerm"); }
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { throw notSupported("getProcedures"); }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw notSupported("getPseudoColumns"); }
    /**
     * Holdability is not reported, neither here nor through supportsResultSetHoldability.
     */
    public int getResultSetHoldability() throws SQLException { throw notSupported("getResultSetHoldability"); }
    /**
     * Row id lifetime is not reported. BaseStatement likewise rejects ROWID (-8) in validateType
     * and throws in setRowId and getRowId.
     */
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw notSupported("getRowIdLifetime"); }
    public String getSQLKeywords() throws SQLException { throw notSupported("getSQLKeywords"); }
    /**
     * The SQLSTATE convention is not reported, though errors such as BaseStatement's bad-index
     * error carry SQLState 07009.
     */
    public int getSQLStateType() throws SQLException { throw notSupported("getSQLStateType"); }
    public String getSchemaTerm() throws SQLException { throw notSupported("getSchemaTerm"); }
    public ResultSet getSchemas() throws SQLException { throw notSupported("getSchemas"); }
    /**
     * Both getSchemas overloads pass "getSchemas", so the error message is the same for either.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { throw notSupported("getSchemas"); }
    public String getSearchStringEscape() throws SQLException { throw notSupported("getSearchStringEscape"); }
    public String getStringFunctions() throws SQLException { throw notSupported("getStringFunctions"); }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw notSupported("getSuperTables"); }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw notSupported("getSuperTypes"); }
    public String getSystemFunctions() throws SQLException { throw notSupported("getSystemFunctions"); }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw notSupported("getTablePrivileges"); }
    public ResultSet getTableTypes() throws SQLException { throw notSupported("getTableTypes"); }
    /**
     * The types filter and both patterns are ignored; getTables throws even when they are null.
     */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException { throw notSupported("getTables"); }
    public String getTimeDateFunctions() throws SQLException { throw notSupported("getTimeDateFunctions"); }
    public ResultSet getTypeInfo() throws SQLException { throw notSupported("getTypeInfo"); }
    /**
     * The types array is not read.
     */
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw notSupported("getUDTs"); }
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw notSupported("getVersionColumns"); }
    public boolean insertsAreDetected(int type) throws SQLException { throw notSupported("insertsAreDetected"); }
    public boolean isCatalogAtStart() throws SQLException { throw notSupported("isCatalogAtStart"); }
    /**
     * Whether the database is read-only is not reported.
     */
    public boolean isReadOnly() throws SQLException { throw notSupported("isReadOnly"); }
    public boolean locatorsUpdateCopy() throws SQLException { throw notSupported("locatorsUpdateCopy"); }
    public boolean nullPlusNonNullIsNull() throws SQLException { throw notSupported("nullPlusNonNullIsNull"); }
    /**
     * All four null-ordering questions throw, so none can be used to infer the others.
     */
    public boolean nullsAreSortedAtEnd() throws SQLException { throw notSupported("nullsAreSortedAtEnd"); }
    public boolean nullsAreSortedAtStart() throws SQLException { throw notSupported("nullsAreSortedAtStart"); }
    public boolean nullsAreSortedHigh() throws SQLException { throw notSupported("nullsAreSortedHigh"); }
    public boolean nullsAreSortedLow() throws SQLException { throw notSupported("nullsAreSortedLow"); }
    public boolean othersDeletesAreVisible(int type) throws SQLException { throw notSupported("othersDeletesAreVisible"); }
    public boolean othersInsertsAreVisible(int type) throws SQLException { throw notSupported("othersInsertsAreVisible"); }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { throw notSupported("othersUpdatesAreVisible"); }
    public boolean ownDeletesAreVisible(int type) throws SQLException { throw notSupported("ownDeletesAreVisible"); }
    public boolean ownInsertsAreVisible(int type) throws SQLException { throw notSupported("ownInsertsAreVisible"); }
    public boolean ownUpdatesAreVisible(int type) throws SQLException { throw notSupported("ownUpdatesAreVisible"); }
    /**
     * How identifiers are stored, quoted or not, is not reported.
     */
    public boolean storesLowerCaseIdentifiers() throws SQLException { throw notSupported("storesLowerCaseIdentifiers"); }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw notSupported("storesLowerCaseQuotedIdentifiers"); }
    public boolean storesMixedCaseIdentifiers() throws SQLException { throw notSupported("storesMixedCaseIdentifiers"); }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw notSupported("storesMixedCaseQuotedIdentifiers"); }
    public boolean storesUpperCaseIdentifiers() throws SQLException { throw notSupported("storesUpperCaseIdentifiers"); }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw notSupported("storesUpperCaseQuotedIdentifiers"); }
    /**
     * SQL grammar levels are not reported.
     */
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw notSupported("supportsANSI92EntryLevelSQL"); }
    public boolean supportsANSI92FullSQL() throws SQLException { throw notSupported("supportsANSI92FullSQL"); }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { throw notSupported("supportsANSI92IntermediateSQL"); }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { throw notSupported("supportsAlterTableWithAddColumn"); }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { throw notSupported("supportsAlterTableWithDropColumn"); }
    public boolean supportsBatchUpdates() throws SQLException { throw notSupported("supportsBatchUpdates"); }
    /**
     * Catalog use in statements is not reported, nor is schema use in the supportsSchemasIn group
     * below.
     */
    public boolean supportsCatalogsInDataManipulation() throws SQLException { throw notSupported("supportsCatalogsInDataManipulation"); }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw notSupported("supportsCatalogsInIndexDefinitions"); }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw notSupported("supportsCatalogsInPrivilegeDefinitions"); }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw notSupported("supportsCatalogsInProcedureCalls"); }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw notSupported("supportsCatalogsInTableDefinitions"); }
    public boolean supportsColumnAliasing() throws SQLException { throw notSupported("supportsColumnAliasing"); }
    public boolean supportsConvert() throws SQLException { throw notSupported("supportsConvert"); }
    /**
     * Both supportsConvert overloads pass "supportsConvert", and the type pair is not read.
     */
    public boolean supportsConvert(int fromType, int toType) throws SQLException { throw notSupported("supportsConvert"); }
    public boolean supportsCoreSQLGrammar() throws SQLException { throw notSupported("supportsCoreSQLGrammar"); }
    public boolean supportsCorrelatedSubqueries() throws SQLException { throw notSupported("supportsCorrelatedSubqueries"); }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw notSupported("supportsDataDefinitionAndDataManipulationTransactions"); }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw notSupported("supportsDataManipulationTransactionsOnly"); }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw notSupported("supportsDifferentTableCorrelationNames"); }
    public boolean supportsExpressionsInOrderBy() throws SQLException { throw notSupported("supportsExpressionsInOrderBy"); }
    public boolean supportsExtendedSQLGrammar() throws SQLException { throw notSupported("supportsExtendedSQLGrammar"); }
    /**
     * Join support is not reported.
     */
    public boolean supportsFullOuterJoins() throws SQLException { throw notSupported("supportsFullOuterJoins"); }
    public boolean supportsGetGeneratedKeys() throws SQLException { throw notSupported("supportsGetGeneratedKeys"); }
    public boolean supportsGroupBy() throws SQLException { throw notSupported("supportsGroupBy"); }
    public boolean supportsGroupByBeyondSelect() throws SQLException { throw notSupported("supportsGroupByBeyondSelect"); }
    public boolean supportsGroupByUnrelated() throws SQLException { throw notSupported("supportsGroupByUnrelated"); }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw notSupported("supportsIntegrityEnhancementFacility"); }
    public boolean supportsLikeEscapeClause() throws SQLException { throw notSupported("supportsLikeEscapeClause"); }
    public boolean supportsLimitedOuterJoins() throws SQLException { throw notSupported("supportsLimitedOuterJoins"); }
    public boolean supportsMinimumSQLGrammar() throws SQLException { throw notSupported("supportsMinimumSQLGrammar"); }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { throw notSupported("supportsMixedCaseIdentifiers"); }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw notSupported("supportsMixedCaseQuotedIdentifiers"); }
    public boolean supportsMultipleOpenResults() throws SQLException { throw notSupported("supportsMultipleOpenResults"); }
    public boolean supportsMultipleResultSets() throws SQLException { throw notSupported("supportsMultipleResultSets"); }
    public boolean supportsMultipleTransactions() throws SQLException { throw notSupported("supportsMultipleTransactions"); }
    public boolean supportsNonNullableColumns() throws SQLException { throw notSupported("supportsNonNullableColumns"); }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw notSupported("supportsOpenCursorsAcrossCommit"); }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw notSupported("supportsOpenCursorsAcrossRollback"); }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw notSupported("supportsOpenStatementsAcrossCommit"); }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw notSupported("supportsOpenStatementsAcrossRollback"); }
    public boolean supportsOrderByUnrelated() throws SQLException { throw notSupported("supportsOrderByUnrelated"); }
    public boolean supportsOuterJoins() throws SQLException { throw notSupported("supportsOuterJoins"); }
    public boolean supportsPositionedDelete() throws SQLException { throw notSupported("supportsPositionedDelete"); }
    public boolean supportsPositionedUpdate() throws SQLException { throw notSupported("supportsPositionedUpdate"); }
    /**
     * The type, concurrency and holdability arguments are not read.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { throw notSupported("supportsResultSetConcurrency"); }
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { throw notSupported("supportsResultSetHoldability"); }
    public boolean supportsResultSetType(int type) throws SQLException { throw notSupported("supportsResultSetType"); }
    public boolean supportsSavepoints() throws SQLException { throw notSupported("supportsSavepoints"); }
    public boolean supportsSchemasInDataManipulation() throws SQLException { throw notSupported("supportsSchemasInDataManipulation"); }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw notSupported("supportsSchemasInIndexDefinitions"); }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw notSupported("supportsSchemasInPrivilegeDefinitions"); }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { throw notSupported("supportsSchemasInProcedureCalls"); }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { throw notSupported("supportsSchemasInTableDefinitions"); }
    public boolean supportsSelectForUpdate() throws SQLException { throw notSupported("supportsSelectForUpdate"); }
    public boolean supportsStatementPooling() throws SQLException { throw notSupported("supportsStatementPooling"); }
    /**
     * Support for stored routines is not reported.
     */
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw notSupported("supportsStoredFunctionsUsingCallSyntax"); }
    public boolean supportsStoredProcedures() throws SQLException { throw notSupported("supportsStoredProcedures"); }
    public boolean supportsSubqueriesInComparisons() throws SQLException { throw notSupported("supportsSubqueriesInComparisons"); }
    public boolean supportsSubqueriesInExists() throws SQLException { throw notSupported("supportsSubqueriesInExists"); }
    public boolean supportsSubqueriesInIns() throws SQLException { throw notSupported("supportsSubqueriesInIns"); }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw notSupported("supportsSubqueriesInQuantifieds"); }
    public boolean supportsTableCorrelationNames() throws SQLException { throw notSupported("supportsTableCorrelationNames"); }
    /**
     * The level argument is not read, so every isolation level gets the same error.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { throw notSupported("supportsTransactionIsolationLevel"); }
    public boolean supportsTransactions() throws SQLException { throw notSupported("supportsTransactions"); }
    public boolean supportsUnion() throws SQLException { throw notSupported("supportsUnion"); }
    public boolean supportsUnionAll() throws SQLException { throw notSupported("supportsUnionAll"); }
    public boolean updatesAreDetected(int type) throws SQLException { throw notSupported("updatesAreDetected"); }
    public boolean usesLocalFilePerTable() throws SQLException { throw notSupported("usesLocalFilePerTable"); }
    /**
     * Like every stub here, it builds its error from the connection's exception factory on each
     * call.
     */
    public boolean usesLocalFiles() throws SQLException { throw notSupported("usesLocalFiles"); }
}
