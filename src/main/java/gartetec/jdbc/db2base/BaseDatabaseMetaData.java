/*
 * Answers DatabaseMetaData by routing each catalog query to a server-side SYSIBM catalog procedure
 * through one private helper, and by returning a few fixed facts taken from constants or from the
 * owning connection. The helper builds a CALL with one parameter marker per argument and prepares
 * it on the connection. It then tags the inner statement with a function id, lets the underlying
 * connection adjust the call and its parameters, binds every argument as a string, and runs the
 * query. The returned result set closes its statement once it is closed. Every capability question
 * that neither route answers throws the connection's notSupported error under its own method name.
 */
package gartetec.jdbc.db2base;

import java.sql.*;

/**
 * What the connection tells of the server and the driver. The catalog queries come with the metadata
 * jobs; what no job reaches throws 6003.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData {

    /**
     * Owning connection; supplies the URL, the user, the product facts, the prepared statements
     * and the notSupported error, and getConnection returns it.
     */
    private final BaseConnection connection;

    BaseDatabaseMetaData(BaseConnection connection) {
        this.connection = connection;
    }

    SQLException notSupported(String method) {
        // Delegates so that every refusal in this class carries the connection's own SQLException
        // text and state.
        return connection.notSupported(method);
    }

    /**
     * Calls the server's catalog procedure SYSIBM.procedure with the arguments; functionId tells the
     * rows' descriptor how to reshape them (0: as they come).
     */
    private ResultSet catalog(int functionId, String procedure, String... args) throws SQLException {
        // One marker per argument, with commas between them: SQLPRIMARYKEYS with three arguments
        // gives "CALL SYSIBM.SQLPRIMARYKEYS(?,?,?)", and a call with no arguments gives "CALL
        // SYSIBM.SQLCATALOGS()".
        StringBuilder sql = new StringBuilder("CALL SYSIBM.").append(procedure).append('(');
        for (int i = 0; i < args.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        // The cast gives access to the inner statement and params fields that the next three steps
        // need.
        BasePreparedStatement statement = (BasePreparedStatement) connection.prepareStatement(sql.append(')').toString());
        // Set before executeQuery, so the id is already on the statement when the rows come back.
        statement.statement.functionId = functionId;
        // The statement never reaches the caller. Closing the returned result set is therefore
        // what closes the statement, as JDBC's closeOnCompletion provides.
        statement.closeOnCompletion();
        // Runs after prepareStatement and before any argument is bound, and receives the same
        // inner statement and parameter list that setString and executeQuery then use.
        connection.implConnection.prepareCatalogCall(statement.statement, statement.params);
        for (int i = 0; i < args.length; i++) {
            // Arguments bind in the order given, at 1-based positions, and a null pattern is
            // passed to setString as it is.
            statement.setString(i + 1, args[i]);
        }
        return statement.executeQuery();
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
        // The type names are joined with commas, so {"TABLE", "VIEW"} is sent as "TABLE,VIEW"; a
        // null array stays null and is bound as such.
        return catalog(1, "SQLTABLES", catalog, schemaPattern, tablePattern, types == null ? null : String.join(",", types));
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
        // The four arguments go in JDBC order, under function id 2.
        return catalog(2, "SQLCOLUMNS", catalog, schemaPattern, tablePattern, columnPattern);
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException {
        // Function id 5, with catalog, schema pattern and procedure pattern.
        return catalog(5, "SQLPROCEDURES", catalog, schemaPattern, procedurePattern);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern) throws SQLException {
        // Function id 6; the column pattern follows the three procedure arguments.
        return catalog(6, "SQLPROCEDURECOLS", catalog, schemaPattern, procedurePattern, columnPattern);
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        // Shares SQLSPECIALCOLUMNS and function id 7 with getVersionColumns; the leading argument
        // is "1" here and "2" there. Scope and nullable are sent as text, so scope 0 and nullable
        // true become "0" and "true".
        return catalog(7, "SQLSPECIALCOLUMNS", "1", catalog, schema, table, String.valueOf(scope), String.valueOf(nullable));
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        // The scope and nullable places are fixed at "0" and "true", since this JDBC method has no
        // such parameters.
        return catalog(7, "SQLSPECIALCOLUMNS", "2", catalog, schema, table, "0", "true");
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // Function id 9, with catalog, schema and table.
        return catalog(9, "SQLPRIMARYKEYS", catalog, schema, table);
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog,
            String foreignSchema, String foreignTable) throws SQLException {
        // All six arguments are sent, parent side first, under function id 10.
        return catalog(10, "SQLFOREIGNKEYS", parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // The same procedure as getCrossReference, with the foreign half left null and function id
        // 11, so only the parent table is named.
        return catalog(11, "SQLFOREIGNKEYS", catalog, schema, table, null, null, null);
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // The mirror of getExportedKeys: the parent half is null, the given table fills the
        // foreign half, and the function id is 12.
        return catalog(12, "SQLFOREIGNKEYS", null, null, null, catalog, schema, table);
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        // Only unique is sent, as "true" or "false"; approximate is not part of the call.
        return catalog(13, "SQLSTATISTICS", catalog, schema, table, String.valueOf(unique));
    }

    public ResultSet getSchemas() throws SQLException {
        // Both places are null, the same as calling getSchemas(null, null).
        return getSchemas(null, null);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // Function id 15, with catalog and schema pattern.
        return catalog(15, "SQLSCHEMAS", catalog, schemaPattern);
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tablePattern) throws SQLException {
        // Function id 16, with catalog, schema pattern and table pattern.
        return catalog(16, "SQLTABLEPRIVILEGES", catalog, schemaPattern, tablePattern);
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionPattern) throws SQLException {
        // Function id 23, the same argument shape as getProcedures.
        return catalog(23, "SQLFUNCTIONS", catalog, schemaPattern, functionPattern);
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionPattern, String columnPattern) throws SQLException {
        // Function id 24, the same argument shape as getProcedureColumns.
        return catalog(24, "SQLFUNCTIONCOLS", catalog, schemaPattern, functionPattern, columnPattern);
    }

    public ResultSet getCatalogs() throws SQLException {
        // getCatalogs, getTableTypes and getTypeInfo pass no arguments and function id 0, so their
        // rows come back as the procedure sends them.
        return catalog(0, "SQLCATALOGS");
    }

    public ResultSet getTableTypes() throws SQLException {
        return catalog(0, "SQLTABLETYPES");
    }

    public ResultSet getTypeInfo() throws SQLException {
        return catalog(0, "SQLGETTYPEINFO");
    }

    /**
     * The URL and user are read from the connection's fields; the product name and version come
     * from the underlying connection.
     */
    public Connection getConnection() { return connection; }
    public String getURL() { return connection.url; }
    public String getUserName() { return connection.user; }
    public String getDatabaseProductName() { return connection.implConnection.getProductName(); }
    public String getDatabaseProductVersion() { return connection.implConnection.getProductVersion(); }
    /**
     * Fixed driver facts; version 1.0 matches BaseDriver's getMajorVersion and getMinorVersion,
     * and the JDBC level reported is 4.2.
     */
    public String getDriverName() { return "gartetec DB2"; }
    public String getDriverVersion() { return "1.0"; }
    public int getDriverMajorVersion() { return 1; }
    public int getDriverMinorVersion() { return 0; }
    public int getJDBCMajorVersion() { return 4; }
    public int getJDBCMinorVersion() { return 2; }
    /**
     * True for any class or interface this object is an instance of, such as
     * DatabaseMetaData.class. unwrap casts in that same case and otherwise throws
     * notSupported("unwrap").
     */
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw notSupported("unwrap"); }
    /**
     * From here to the end of the class, each method only throws the connection's notSupported
     * error, passing its own name. A caller that asks any of these questions must be ready to
     * catch the SQLException.
     */
    public boolean allProceduresAreCallable() throws SQLException { throw notSupported("allProceduresAreCallable"); }
    public boolean allTablesAreSelectable() throws SQLException { throw notSupported("allTablesAreSelectable"); }
    public boolean isReadOnly() throws SQLException { throw notSupported("isReadOnly"); }
    public boolean nullsAreSortedHigh() throws SQLException { throw notSupported("nullsAreSortedHigh"); }
    public boolean nullsAreSortedLow() throws SQLException { throw notSupported("nullsAreSortedLow"); }
    public boolean nullsAreSortedAtStart() throws SQLException { throw notSupported("nullsAreSortedAtStart"); }
    public boolean nullsAreSortedAtEnd() throws SQLException { throw notSupported("nullsAreSortedAtEnd"); }
    public boolean usesLocalFiles() throws SQLException { throw notSupported("usesLocalFiles"); }
    public boolean usesLocalFilePerTable() throws SQLException { throw notSupported("usesLocalFilePerTable"); }
    /**
     * The identifier case questions have no answer here, so tools that rely on them to quote names
     * get the exception instead.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException { throw notSupported("supportsMixedCaseIdentifiers"); }
    public boolean storesUpperCaseIdentifiers() throws SQLException { throw notSupported("storesUpperCaseIdentifiers"); }
    public boolean storesLowerCaseIdentifiers() throws SQLException { throw notSupported("storesLowerCaseIdentifiers"); }
    public boolean storesMixedCaseIdentifiers() throws SQLException { throw notSupported("storesMixedCaseIdentifiers"); }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw notSupported("supportsMixedCaseQuotedIdentifiers"); }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw notSupported("storesUpperCaseQuotedIdentifiers"); }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw notSupported("storesLowerCaseQuotedIdentifiers"); }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw notSupported("storesMixedCaseQuotedIdentifiers"); }
    /**
     * The quote string, keyword list and function lists are refused as well, including
     * getSearchStringEscape, which pattern arguments such as those of getTables would need.
     */
    public String getIdentifierQuoteString() throws SQLException { throw notSupported("getIdentifierQuoteString"); }
    public String getSQLKeywords() throws SQLException { throw notSupported("getSQLKeywords"); }
    public String getNumericFunctions() throws SQLException { throw notSupported("getNumericFunctions"); }
    public String getStringFunctions() throws SQLException { throw notSupported("getStringFunctions"); }
    public String getSystemFunctions() throws SQLException { throw notSupported("getSystemFunctions"); }
    public String getTimeDateFunctions() throws SQLException { throw notSupported("getTimeDateFunctions"); }
    public String getSearchStringEscape() throws SQLException { throw notSupported("getSearchStringEscape"); }
    public String getExtraNameCharacters() throws SQLException { throw notSupported("getExtraNameCharacters"); }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { throw notSupported("supportsAlterTableWithAddColumn"); }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { throw notSupported("supportsAlterTableWithDropColumn"); }
    public boolean supportsColumnAliasing() throws SQLException { throw notSupported("supportsColumnAliasing"); }
    public boolean nullPlusNonNullIsNull() throws SQLException { throw notSupported("nullPlusNonNullIsNull"); }
    public boolean supportsConvert() throws SQLException { throw notSupported("supportsConvert"); }
    /**
     * Both supportsConvert overloads pass the same name, so the error does not tell them apart.
     */
    public boolean supportsConvert(int fromType, int toType) throws SQLException { throw notSupported("supportsConvert"); }
    public boolean supportsTableCorrelationNames() throws SQLException { throw notSupported("supportsTableCorrelationNames"); }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw notSupported("supportsDifferentTableCorrelationNames"); }
    public boolean supportsExpressionsInOrderBy() throws SQLException { throw notSupported("supportsExpressionsInOrderBy"); }
    public boolean supportsOrderByUnrelated() throws SQLException { throw notSupported("supportsOrderByUnrelated"); }
    public boolean supportsGroupBy() throws SQLException { throw notSupported("supportsGroupBy"); }
    public boolean supportsGroupByUnrelated() throws SQLException { throw notSupported("supportsGroupByUnrelated"); }
    public boolean supportsGroupByBeyondSelect() throws SQLException { throw notSupported("supportsGroupByBeyondSelect"); }
    public boolean supportsLikeEscapeClause() throws SQLException { throw notSupported("supportsLikeEscapeClause"); }
    public boolean supportsMultipleResultSets() throws SQLException { throw notSupported("supportsMultipleResultSets"); }
    public boolean supportsMultipleTransactions() throws SQLException { throw notSupported("supportsMultipleTransactions"); }
    public boolean supportsNonNullableColumns() throws SQLException { throw notSupported("supportsNonNullableColumns"); }
    /**
     * The grammar and ANSI level questions are refused just like the feature flags above.
     */
    public boolean supportsMinimumSQLGrammar() throws SQLException { throw notSupported("supportsMinimumSQLGrammar"); }
    public boolean supportsCoreSQLGrammar() throws SQLException { throw notSupported("supportsCoreSQLGrammar"); }
    public boolean supportsExtendedSQLGrammar() throws SQLException { throw notSupported("supportsExtendedSQLGrammar"); }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw notSupported("supportsANSI92EntryLevelSQL"); }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { throw notSupported("supportsANSI92IntermediateSQL"); }
    public boolean supportsANSI92FullSQL() throws SQLException { throw notSupported("supportsANSI92FullSQL"); }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw notSupported("supportsIntegrityEnhancementFacility"); }
    public boolean supportsOuterJoins() throws SQLException { throw notSupported("supportsOuterJoins"); }
    public boolean supportsFullOuterJoins() throws SQLException { throw notSupported("supportsFullOuterJoins"); }
    public boolean supportsLimitedOuterJoins() throws SQLException { throw notSupported("supportsLimitedOuterJoins"); }
    /**
     * The term and catalog separator questions give no text; each throws.
     */
    public String getSchemaTerm() throws SQLException { throw notSupported("getSchemaTerm"); }
    public String getProcedureTerm() throws SQLException { throw notSupported("getProcedureTerm"); }
    public String getCatalogTerm() throws SQLException { throw notSupported("getCatalogTerm"); }
    public boolean isCatalogAtStart() throws SQLException { throw notSupported("isCatalogAtStart"); }
    public String getCatalogSeparator() throws SQLException { throw notSupported("getCatalogSeparator"); }
    /**
     * The schema and catalog placement questions cover DML, procedure calls and table, index and
     * privilege definitions, and all of them throw.
     */
    public boolean supportsSchemasInDataManipulation() throws SQLException { throw notSupported("supportsSchemasInDataManipulation"); }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { throw notSupported("supportsSchemasInProcedureCalls"); }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { throw notSupported("supportsSchemasInTableDefinitions"); }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw notSupported("supportsSchemasInIndexDefinitions"); }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw notSupported("supportsSchemasInPrivilegeDefinitions"); }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { throw notSupported("supportsCatalogsInDataManipulation"); }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw notSupported("supportsCatalogsInProcedureCalls"); }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw notSupported("supportsCatalogsInTableDefinitions"); }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw notSupported("supportsCatalogsInIndexDefinitions"); }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw notSupported("supportsCatalogsInPrivilegeDefinitions"); }
    /**
     * Positioned update and delete, stored procedures, subquery forms and unions are not reported
     * either way.
     */
    public boolean supportsPositionedDelete() throws SQLException { throw notSupported("supportsPositionedDelete"); }
    public boolean supportsPositionedUpdate() throws SQLException { throw notSupported("supportsPositionedUpdate"); }
    public boolean supportsSelectForUpdate() throws SQLException { throw notSupported("supportsSelectForUpdate"); }
    public boolean supportsStoredProcedures() throws SQLException { throw notSupported("supportsStoredProcedures"); }
    public boolean supportsSubqueriesInComparisons() throws SQLException { throw notSupported("supportsSubqueriesInComparisons"); }
    public boolean supportsSubqueriesInExists() throws SQLException { throw notSupported("supportsSubqueriesInExists"); }
    public boolean supportsSubqueriesInIns() throws SQLException { throw notSupported("supportsSubqueriesInIns"); }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw notSupported("supportsSubqueriesInQuantifieds"); }
    public boolean supportsCorrelatedSubqueries() throws SQLException { throw notSupported("supportsCorrelatedSubqueries"); }
    public boolean supportsUnion() throws SQLException { throw notSupported("supportsUnion"); }
    public boolean supportsUnionAll() throws SQLException { throw notSupported("supportsUnionAll"); }
    /**
     * Cursor and statement survival across commit and rollback is refused.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw notSupported("supportsOpenCursorsAcrossCommit"); }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw notSupported("supportsOpenCursorsAcrossRollback"); }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw notSupported("supportsOpenStatementsAcrossCommit"); }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw notSupported("supportsOpenStatementsAcrossRollback"); }
    /**
     * Each size and count limit throws instead of returning 0, so no caller can read a limit as
     * unlimited.
     */
    public int getMaxBinaryLiteralLength() throws SQLException { throw notSupported("getMaxBinaryLiteralLength"); }
    public int getMaxCharLiteralLength() throws SQLException { throw notSupported("getMaxCharLiteralLength"); }
    public int getMaxColumnNameLength() throws SQLException { throw notSupported("getMaxColumnNameLength"); }
    public int getMaxColumnsInGroupBy() throws SQLException { throw notSupported("getMaxColumnsInGroupBy"); }
    public int getMaxColumnsInIndex() throws SQLException { throw notSupported("getMaxColumnsInIndex"); }
    public int getMaxColumnsInOrderBy() throws SQLException { throw notSupported("getMaxColumnsInOrderBy"); }
    public int getMaxColumnsInSelect() throws SQLException { throw notSupported("getMaxColumnsInSelect"); }
    public int getMaxColumnsInTable() throws SQLException { throw notSupported("getMaxColumnsInTable"); }
    public int getMaxConnections() throws SQLException { throw notSupported("getMaxConnections"); }
    public int getMaxCursorNameLength() throws SQLException { throw notSupported("getMaxCursorNameLength"); }
    public int getMaxIndexLength() throws SQLException { throw notSupported("getMaxIndexLength"); }
    public int getMaxSchemaNameLength() throws SQLException { throw notSupported("getMaxSchemaNameLength"); }
    public int getMaxProcedureNameLength() throws SQLException { throw notSupported("getMaxProcedureNameLength"); }
    public int getMaxCatalogNameLength() throws SQLException { throw notSupported("getMaxCatalogNameLength"); }
    public int getMaxRowSize() throws SQLException { throw notSupported("getMaxRowSize"); }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw notSupported("doesMaxRowSizeIncludeBlobs"); }
    public int getMaxStatementLength() throws SQLException { throw notSupported("getMaxStatementLength"); }
    public int getMaxStatements() throws SQLException { throw notSupported("getMaxStatements"); }
    public int getMaxTableNameLength() throws SQLException { throw notSupported("getMaxTableNameLength"); }
    public int getMaxTablesInSelect() throws SQLException { throw notSupported("getMaxTablesInSelect"); }
    public int getMaxUserNameLength() throws SQLException { throw notSupported("getMaxUserNameLength"); }
    /**
     * Transaction defaults and isolation support are refused; the isolation level argument is not
     * examined.
     */
    public int getDefaultTransactionIsolation() throws SQLException { throw notSupported("getDefaultTransactionIsolation"); }
    public boolean supportsTransactions() throws SQLException { throw notSupported("supportsTransactions"); }
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { throw notSupported("supportsTransactionIsolationLevel"); }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw notSupported("supportsDataDefinitionAndDataManipulationTransactions"); }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw notSupported("supportsDataManipulationTransactionsOnly"); }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw notSupported("dataDefinitionCausesTransactionCommit"); }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw notSupported("dataDefinitionIgnoredInTransactions"); }
    /**
     * Unlike the other catalog queries above, column privileges do not go to a catalog procedure;
     * this call throws.
     */
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw notSupported("getColumnPrivileges"); }
    /**
     * Result set type, concurrency and visibility questions throw whatever type or concurrency
     * value is passed.
     */
    public boolean supportsResultSetType(int type) throws SQLException { throw notSupported("supportsResultSetType"); }
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { throw notSupported("supportsResultSetConcurrency"); }
    public boolean ownUpdatesAreVisible(int type) throws SQLException { throw notSupported("ownUpdatesAreVisible"); }
    public boolean ownDeletesAreVisible(int type) throws SQLException { throw notSupported("ownDeletesAreVisible"); }
    public boolean ownInsertsAreVisible(int type) throws SQLException { throw notSupported("ownInsertsAreVisible"); }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { throw notSupported("othersUpdatesAreVisible"); }
    public boolean othersDeletesAreVisible(int type) throws SQLException { throw notSupported("othersDeletesAreVisible"); }
    public boolean othersInsertsAreVisible(int type) throws SQLException { throw notSupported("othersInsertsAreVisible"); }
    public boolean updatesAreDetected(int type) throws SQLException { throw notSupported("updatesAreDetected"); }
    public boolean deletesAreDetected(int type) throws SQLException { throw notSupported("deletesAreDetected"); }
    public boolean insertsAreDetected(int type) throws SQLException { throw notSupported("insertsAreDetected"); }
    /**
     * Batch updates, savepoints, named parameters, multiple open results and generated keys are
     * refused.
     */
    public boolean supportsBatchUpdates() throws SQLException { throw notSupported("supportsBatchUpdates"); }
    /**
     * The user-defined type, super type and attribute queries throw instead of returning an empty
     * result set.
     */
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw notSupported("getUDTs"); }
    public boolean supportsSavepoints() throws SQLException { throw notSupported("supportsSavepoints"); }
    public boolean supportsNamedParameters() throws SQLException { throw notSupported("supportsNamedParameters"); }
    public boolean supportsMultipleOpenResults() throws SQLException { throw notSupported("supportsMultipleOpenResults"); }
    public boolean supportsGetGeneratedKeys() throws SQLException { throw notSupported("supportsGetGeneratedKeys"); }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw notSupported("getSuperTypes"); }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw notSupported("getSuperTables"); }
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw notSupported("getAttributes"); }
    /**
     * Holdability support and the default holdability are refused.
     */
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { throw notSupported("supportsResultSetHoldability"); }
    public int getResultSetHoldability() throws SQLException { throw notSupported("getResultSetHoldability"); }
    /**
     * The numeric database versions throw even though getDatabaseProductVersion answers from the
     * underlying connection.
     */
    public int getDatabaseMajorVersion() throws SQLException { throw notSupported("getDatabaseMajorVersion"); }
    public int getDatabaseMinorVersion() throws SQLException { throw notSupported("getDatabaseMinorVersion"); }
    public int getSQLStateType() throws SQLException { throw notSupported("getSQLStateType"); }
    public boolean locatorsUpdateCopy() throws SQLException { throw notSupported("locatorsUpdateCopy"); }
    public boolean supportsStatementPooling() throws SQLException { throw notSupported("supportsStatementPooling"); }
    /**
     * Row id lifetime, client info properties, pseudo columns and generated key behaviour are
     * refused, through to the last method of the class.
     */
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw notSupported("getRowIdLifetime"); }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw notSupported("supportsStoredFunctionsUsingCallSyntax"); }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw notSupported("autoCommitFailureClosesAllResultSets"); }
    public ResultSet getClientInfoProperties() throws SQLException { throw notSupported("getClientInfoProperties"); }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw notSupported("getPseudoColumns"); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { throw notSupported("generatedKeyAlwaysReturned"); }
}
