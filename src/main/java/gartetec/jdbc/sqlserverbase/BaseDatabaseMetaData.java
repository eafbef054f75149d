/*
 * Answers JDBC metadata queries for one connection. Product name, version, URL and user come from
 * the connection itself. Each catalog query goes through the private catalog helper, which turns a
 * "NAME type" column list into column descriptors, runs a procedure call or SELECT on a new
 * forward-only, read-only statement, and tags the returned LoadResultSet with a metadataKind
 * number and a parameter row. The other DatabaseMetaData methods throw the connection's error 6003
 * with the method name, except getConnection and the two driver version numbers, which are fixed
 * at 1 and 0.
 */
package gartetec.jdbc.sqlserverbase;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

import gartetec.jdbc.sqlserver.tds.TdsColumnMeta;

/**
 * What the connection knows of the server: the product name and version it sent at login, the URL
 * and the user; the catalog result sets come from the server's catalog procedures.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData {

    /**
     * Every answer reads this connection: its properties, its implConnection and its exception
     * factory. Nothing is cached here, so each call sees the connection's current state.
     */
    private final BaseConnection connection;

    /**
     * The constructor is package-private, so only classes in this package can create an instance
     * for a connection.
     */
    BaseDatabaseMetaData(BaseConnection connection) {
        this.connection = connection;
    }

    /**
     * Builds error 6003 but does not throw it; its one argument is "DatabaseMetaData." plus the
     * method name. Callers write "throw notSupported(...)" so that methods returning a value still
     * compile without a return statement.
     */
    private SQLException notSupported(String method) {
        return connection.getExceptions().createException(6003, new String[] {"DatabaseMetaData." + method});
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    /**
     * URL and user are looked up in the connection's properties under the exact keys "URL" and
     * "user"; nothing is parsed or checked here.
     */
    public String getURL() throws SQLException {
        return connection.properties.getProperty("URL");
    }

    public String getUserName() throws SQLException {
        return connection.properties.getProperty("user");
    }

    /**
     * Product name and version are taken from implConnection on each call.
     */
    public String getDatabaseProductName() throws SQLException {
        return connection.implConnection.getDatabaseProductName();
    }

    public String getDatabaseProductVersion() throws SQLException {
        return connection.implConnection.getDatabaseProductVersion();
    }

    /**
     * Each column list separates its entries with ", ". An entry is either a bare name, which
     * becomes VARCHAR, or a name, a space and a java.sql.Types code. TABLES has only bare names,
     * so all ten columns are VARCHAR. The order of names fixes the 1-based column indexes of the
     * result.
     */
    static final String TABLES = "TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, REMARKS, TYPE_CAT, TYPE_SCHEM, TYPE_NAME,"
            + " SELF_REFERENCING_COL_NAME, REF_GENERATION";
    /**
     * The 24 getColumns columns. The codes used are Types values: 4 is INTEGER and 5 is SMALLINT,
     * so DATA_TYPE is INTEGER and SOURCE_DATA_TYPE is SMALLINT.
     */
    static final String COLUMNS = "TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE 4, TYPE_NAME, COLUMN_SIZE 4,"
            + " BUFFER_LENGTH 4, DECIMAL_DIGITS 4, NUM_PREC_RADIX 4, NULLABLE 4, REMARKS, COLUMN_DEF, SQL_DATA_TYPE 4,"
            + " SQL_DATETIME_SUB 4, CHAR_OCTET_LENGTH 4, ORDINAL_POSITION 4, IS_NULLABLE, SCOPE_CATALOG, SCOPE_SCHEMA,"
            + " SCOPE_TABLE, SOURCE_DATA_TYPE 5, IS_AUTOINCREMENT, IS_GENERATEDCOLUMN";
    /**
     * getImportedKeys and getExportedKeys share these 14 columns. KEY_SEQ, UPDATE_RULE,
     * DELETE_RULE and DEFERRABILITY are SMALLINT (code 5); the rest are VARCHAR.
     */
    static final String KEYS = "PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME, FKTABLE_CAT, FKTABLE_SCHEM,"
            + " FKTABLE_NAME, FKCOLUMN_NAME, KEY_SEQ 5, UPDATE_RULE 5, DELETE_RULE 5, FK_NAME, PK_NAME, DEFERRABILITY 5";
    /**
     * getBestRowIdentifier and getVersionColumns share these 8 columns, so both results have the
     * same layout and differ only in their metadataKind and the procedure's last argument.
     */
    static final String ROW_ID = "SCOPE 5, COLUMN_NAME, DATA_TYPE 4, TYPE_NAME, COLUMN_SIZE 4, BUFFER_LENGTH 4,"
            + " DECIMAL_DIGITS 5, PSEUDO_COLUMN 5";
    /**
     * The ten-column middle block shared by getProcedureColumns and getFunctionColumns. It is
     * spliced in after their three name columns, so its positions start at index 4 in both
     * results.
     */
    static final String PROCEDURE_COLUMNS = "COLUMN_NAME, COLUMN_TYPE 5, DATA_TYPE 4, TYPE_NAME, PRECISION 4, LENGTH 4,"
            + " SCALE 5, RADIX 5, NULLABLE 5, REMARKS";

    /**
     * A catalog result set: the SQL (a catalog procedure called with the arguments by position) runs on
     * the server, and the result's rows are reshaped into the JDBC columns by metadataKind
     * (ColumnMetadataAccessor; 0 passes them through). The columns are "NAME" (VARCHAR) or "NAME type".
     */
    private ResultSet catalog(int metadataKind, String columns, String sql, Object... arguments) throws SQLException {
        // The split needs exactly comma-space between entries. A name joined by a bare comma would
        // stay attached to its neighbour and give a wrong column name or an unparsable type.
        String[] names = columns.split(", ");
        // Metadata is sized to the number of names, and its columns are addressed from 1, hence i
        // + 1 below.
        ResultMetadata metadata = new ResultMetadata(names.length);
        for (int i = 0; i < names.length; i++) {
            ColumnDescriptor column = metadata.getColumn(i + 1);
            TdsColumnMeta type = new TdsColumnMeta();
            // For "DATA_TYPE 4", split(" ") gives ["DATA_TYPE", "4"]. The name is DATA_TYPE,
            // sqlType is 4, and JDBCType.valueOf(4).getName() gives "INTEGER". For "TABLE_CAT"
            // there is no space, so sqlType is VARCHAR. A code that JDBCType does not know makes
            // valueOf throw IllegalArgumentException.
            column.columnName = names[i].split(" ")[0];
            column.label = column.columnName;
            column.sqlType = names[i].contains(" ") ? Integer.parseInt(names[i].split(" ")[1]) : Types.VARCHAR;
            column.typeName = JDBCType.valueOf(column.sqlType).getName();
            // Every declared column is marked nullable, whatever the server returns.
            column.nullable = true;
            // Each column gets its own TdsColumnMeta carrying the same JDBC type code, stored as
            // the column's typeInfo next to its sqlType.
            type.jdbcType = column.sqlType;
            column.typeInfo = type;
        }
        // Each catalog query creates a new statement from implConnection, so queries do not share
        // statement state.
        BaseStatement statement = connection.implConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
        statement.executionKind = 3;
        // The SQL and its ? placeholders are wrapped around the new statement, and the prepared
        // call is given the metadata built above as catalogColumns before any argument is bound.
        LoadPreparedStatement call = new LoadPreparedStatement(connection, statement, sql, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
        call.catalogColumns = metadata;
        // Arguments are bound in the order given, to positions 1 to n. Each caller must therefore
        // list its arguments in the procedure's order, not the JDBC method's order. Null arguments
        // are passed to setObject unchanged.
        for (int i = 0; i < arguments.length; i++) {
            call.setObject(i + 1, arguments[i]);
        }
        // execute's return value is handed to firstResultSet, which yields the result this method
        // returns.
        LoadResultSet result = call.firstResultSet(call.execute());
        // metadataKind is set after execution and selects how ColumnMetadataAccessor reshapes the
        // server's rows into the declared columns.
        result.metadataKind = metadataKind;
        // The result's parameters are row 0 of the parameterSets of the statement created above,
        // not of the prepared call.
        result.parameters = statement.parameterSets.getRow(0);
        return result;
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        // The types become one quoted, comma-separated string. For {"TABLE", "VIEW"} it is
        // "'TABLE','VIEW'". An empty array gives "''". A null array stays null and is bound as
        // null.
        String typeList = types == null ? null : "'" + String.join("','", types) + "'";
        // sp_tables takes table pattern, schema pattern, catalog and type list, which reverses the
        // order of the first three JDBC parameters. Kind 1 reshapes the rows into the ten TABLES
        // columns.
        return catalog(1, TABLES, "EXEC sp_tables ?, ?, ?, ?", tableNamePattern, schemaPattern, catalog, typeList);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws SQLException {
        // sp_columns takes its arguments in the same reversed order as sp_tables, with the column
        // pattern last. Kind 2 maps the rows onto the 24 COLUMNS columns.
        return catalog(2, COLUMNS, "EXEC sp_columns ?, ?, ?, ?", tableNamePattern, schemaPattern, catalog,
                columnNamePattern);
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // With kind 0 the six declared columns must line up position by position with sp_pkeys's
        // result; KEY_SEQ is declared SMALLINT.
        return catalog(0, "TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, KEY_SEQ 5, PK_NAME", "EXEC sp_pkeys ?, ?, ?",
                table, schema, catalog);
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // sp_fkeys takes three primary-side arguments, then three foreign-side ones. For imported
        // keys the table fills the last three, so the given table is the foreign-key side and the
        // first three are null.
        return catalog(0, KEYS, "EXEC sp_fkeys ?, ?, ?, ?, ?, ?", null, null, null, table, schema, catalog);
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // For exported keys the table fills the first three arguments, so the given table is the
        // primary-key side and the foreign side is left null.
        return catalog(0, KEYS, "EXEC sp_fkeys ?, ?, ?, ?, ?, ?", table, schema, catalog, null, null, null);
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
            throws SQLException {
        // sp_statistics gets a fixed "%" as its fourth argument. unique becomes "Y" or "N" and
        // approximate becomes "Q" or "E". NON_UNIQUE is declared BIT (-7), and CARDINALITY and
        // PAGES BIGINT (-5). Kind 13 reshapes the rows into the 13 declared columns.
        return catalog(13, "TABLE_CAT, TABLE_SCHEM, TABLE_NAME, NON_UNIQUE -7, INDEX_QUALIFIER, INDEX_NAME, TYPE 5,"
                + " ORDINAL_POSITION 5, COLUMN_NAME, ASC_OR_DESC, CARDINALITY -5, PAGES -5, FILTER_CONDITION",
                "EXEC sp_statistics ?, ?, ?, ?, ?, ?", table, schema, catalog, "%", unique ? "Y" : "N",
                approximate ? "Q" : "E");
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
            throws SQLException {
        // Procedures come from sp_stored_procedures with pattern, schema and catalog in that
        // order, reshaped by kind 5 into nine columns. PROCEDURE_TYPE is SMALLINT.
        return catalog(5, "PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, RESERVED1, RESERVED2, RESERVED3, REMARKS,"
                + " PROCEDURE_TYPE 5, SPECIFIC_NAME", "EXEC sp_stored_procedures ?, ?, ?", procedureNamePattern,
                schemaPattern, catalog);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
        // The 20 columns are the three name columns, the ten PROCEDURE_COLUMNS, and seven more
        // ending with SPECIFIC_NAME. sp_sproc_columns gets procedure pattern, schema, catalog and
        // column pattern; kind 6 reshapes the rows.
        return catalog(6, "PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, " + PROCEDURE_COLUMNS + ", COLUMN_DEF,"
                + " SQL_DATA_TYPE 4, SQL_DATETIME_SUB 4, CHAR_OCTET_LENGTH 4, ORDINAL_POSITION 4, IS_NULLABLE,"
                + " SPECIFIC_NAME", "EXEC sp_sproc_columns ?, ?, ?, ?", procedureNamePattern, schemaPattern, catalog,
                columnNamePattern);
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
            throws SQLException {
        // Runs the same procedure call as getProcedures. Only kind 23 and the six FUNCTION_
        // columns differ, so any filtering of functions from procedures is up to the reshaping for
        // kind 23.
        return catalog(23, "FUNCTION_CAT, FUNCTION_SCHEM, FUNCTION_NAME, REMARKS, FUNCTION_TYPE 5, SPECIFIC_NAME",
                "EXEC sp_stored_procedures ?, ?, ?", functionNamePattern, schemaPattern, catalog);
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
            String columnNamePattern) throws SQLException {
        // Uses the same sp_sproc_columns call as getProcedureColumns, with 17 columns: three name
        // columns, the ten shared ones and four more. Kind 24 selects the function layout.
        return catalog(24, "FUNCTION_CAT, FUNCTION_SCHEM, FUNCTION_NAME, " + PROCEDURE_COLUMNS
                + ", CHAR_OCTET_LENGTH 4, ORDINAL_POSITION 4, IS_NULLABLE, SPECIFIC_NAME",
                "EXEC sp_sproc_columns ?, ?, ?, ?", functionNamePattern, schemaPattern, catalog, columnNamePattern);
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
            throws SQLException {
        // The scope and nullable parameters are not passed on; sp_special_columns always gets "R"
        // as its fourth argument here, and kind 7 reshapes the rows into ROW_ID.
        return catalog(7, ROW_ID, "EXEC sp_special_columns ?, ?, ?, ?", table, schema, catalog, "R");
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        // The same procedure with "V" as the fourth argument, reshaped by kind 18 into the same
        // ROW_ID layout.
        return catalog(18, ROW_ID, "EXEC sp_special_columns ?, ?, ?, ?", table, schema, catalog, "V");
    }

    /**
     * The schemas, with the catalog asked for, else the connection's, as their catalog.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // Unlike the others, this runs a SELECT with one LIKE argument; a null pattern becomes
        // "%", which matches every schema name. After catalog() returns, the parameter row it
        // attached is replaced by a new two-value row whose second value carries the catalog, so
        // the replacement must come after the call. The cast holds because catalog() returns a
        // LoadResultSet.
        ResultSet schemas = catalog(15, "TABLE_SCHEM, TABLE_CATALOG", "SELECT SCHEMA_NAME, CATALOG_NAME FROM"
                + " INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME LIKE ? ORDER BY SCHEMA_NAME",
                schemaPattern == null ? "%" : schemaPattern);
        ((LoadResultSet) schemas).parameters = new ResultRow(2);
        ((LoadResultSet) schemas).parameters.getValue(2).value = catalog == null ? connection.getCatalog() : catalog;
        return schemas;
    }

    public ResultSet getSchemas() throws SQLException {
        // Passing two nulls lists every schema, with the connection's current catalog as their
        // catalog.
        return getSchemas(null, null);
    }

    public ResultSet getCatalogs() throws SQLException {
        // sp_databases takes no arguments; its rows pass through kind 0 as one VARCHAR column,
        // TABLE_CAT.
        return catalog(0, "TABLE_CAT", "EXEC sp_databases");
    }

    public ResultSet getTableTypes() throws SQLException {
        // DISTINCT lists each table type once, and 'BASE TABLE' is renamed 'TABLE'; every other
        // type is returned as stored.
        return catalog(0, "TABLE_TYPE", "SELECT DISTINCT CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END"
                + " FROM INFORMATION_SCHEMA.TABLES");
    }

    public ResultSet getTypeInfo() throws SQLException {
        // Eighteen declared columns pass through kind 0, so sp_datatype_info's columns must match
        // them in order. CASE_SENSITIVE, UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE and AUTO_INCREMENT
        // are BIT; PRECISION, SQL_DATA_TYPE, SQL_DATETIME_SUB and NUM_PREC_RADIX are INTEGER.
        return catalog(0, "TYPE_NAME, DATA_TYPE 4, PRECISION 4, LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS,"
                + " NULLABLE 5, CASE_SENSITIVE -7, SEARCHABLE 5, UNSIGNED_ATTRIBUTE -7, FIXED_PREC_SCALE -7,"
                + " AUTO_INCREMENT -7, LOCAL_TYPE_NAME, MINIMUM_SCALE 5, MAXIMUM_SCALE 5, SQL_DATA_TYPE 4,"
                + " SQL_DATETIME_SUB 4, NUM_PREC_RADIX 4", "EXEC sp_datatype_info");
    }

    /**
     * From here on each method builds error 6003 through notSupported and throws it, so a caller
     * gets an SQLException instead of a default value.
     */
    public boolean allProceduresAreCallable() throws SQLException { throw notSupported("allProceduresAreCallable"); }
    public boolean allTablesAreSelectable() throws SQLException { throw notSupported("allTablesAreSelectable"); }
    public boolean isReadOnly() throws SQLException { throw notSupported("isReadOnly"); }
    public boolean nullsAreSortedHigh() throws SQLException { throw notSupported("nullsAreSortedHigh"); }
    public boolean nullsAreSortedLow() throws SQLException { throw notSupported("nullsAreSortedLow"); }
    public boolean nullsAreSortedAtStart() throws SQLException { throw notSupported("nullsAreSortedAtStart"); }
    public boolean nullsAreSortedAtEnd() throws SQLException { throw notSupported("nullsAreSortedAtEnd"); }
    /**
     * The driver name and version strings throw error 6003, while the two version numbers below
     * return constants.
     */
    public String getDriverName() throws SQLException { throw notSupported("getDriverName"); }
    public String getDriverVersion() throws SQLException { throw notSupported("getDriverVersion"); }
    /**
     * The driver's major and minor versions are fixed at 1 and 0 and declare no SQLException, so
     * they never fail.
     */
    public int getDriverMajorVersion() { return 1; }
    public int getDriverMinorVersion() { return 0; }
    public boolean usesLocalFiles() throws SQLException { throw notSupported("usesLocalFiles"); }
    public boolean usesLocalFilePerTable() throws SQLException { throw notSupported("usesLocalFilePerTable"); }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { throw notSupported("supportsMixedCaseIdentifiers"); }
    public boolean storesUpperCaseIdentifiers() throws SQLException { throw notSupported("storesUpperCaseIdentifiers"); }
    public boolean storesLowerCaseIdentifiers() throws SQLException { throw notSupported("storesLowerCaseIdentifiers"); }
    public boolean storesMixedCaseIdentifiers() throws SQLException { throw notSupported("storesMixedCaseIdentifiers"); }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw notSupported("supportsMixedCaseQuotedIdentifiers"); }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw notSupported("storesUpperCaseQuotedIdentifiers"); }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw notSupported("storesLowerCaseQuotedIdentifiers"); }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw notSupported("storesMixedCaseQuotedIdentifiers"); }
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
     * Both supportsConvert overloads report the same name, "supportsConvert", in the error.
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
    public String getSchemaTerm() throws SQLException { throw notSupported("getSchemaTerm"); }
    public String getProcedureTerm() throws SQLException { throw notSupported("getProcedureTerm"); }
    public String getCatalogTerm() throws SQLException { throw notSupported("getCatalogTerm"); }
    public boolean isCatalogAtStart() throws SQLException { throw notSupported("isCatalogAtStart"); }
    public String getCatalogSeparator() throws SQLException { throw notSupported("getCatalogSeparator"); }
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
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw notSupported("supportsOpenCursorsAcrossCommit"); }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw notSupported("supportsOpenCursorsAcrossRollback"); }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw notSupported("supportsOpenStatementsAcrossCommit"); }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw notSupported("supportsOpenStatementsAcrossRollback"); }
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
     * The transaction questions all throw; no isolation default is read from the connection.
     */
    public int getDefaultTransactionIsolation() throws SQLException { throw notSupported("getDefaultTransactionIsolation"); }
    public boolean supportsTransactions() throws SQLException { throw notSupported("supportsTransactions"); }
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { throw notSupported("supportsTransactionIsolationLevel"); }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw notSupported("supportsDataDefinitionAndDataManipulationTransactions"); }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw notSupported("supportsDataManipulationTransactionsOnly"); }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw notSupported("dataDefinitionCausesTransactionCommit"); }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw notSupported("dataDefinitionIgnoredInTransactions"); }
    /**
     * Privilege and cross-reference queries are not routed through catalog(), so they throw
     * instead of running a procedure.
     */
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw notSupported("getColumnPrivileges"); }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw notSupported("getTablePrivileges"); }
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw notSupported("getCrossReference"); }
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
    public boolean supportsBatchUpdates() throws SQLException { throw notSupported("supportsBatchUpdates"); }
    /**
     * getUDTs, getSuperTypes, getSuperTables and getAttributes throw error 6003 rather than
     * returning an empty result set.
     */
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw notSupported("getUDTs"); }
    public boolean supportsSavepoints() throws SQLException { throw notSupported("supportsSavepoints"); }
    public boolean supportsNamedParameters() throws SQLException { throw notSupported("supportsNamedParameters"); }
    public boolean supportsMultipleOpenResults() throws SQLException { throw notSupported("supportsMultipleOpenResults"); }
    public boolean supportsGetGeneratedKeys() throws SQLException { throw notSupported("supportsGetGeneratedKeys"); }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw notSupported("getSuperTypes"); }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw notSupported("getSuperTables"); }
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw notSupported("getAttributes"); }
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { throw notSupported("supportsResultSetHoldability"); }
    public int getResultSetHoldability() throws SQLException { throw notSupported("getResultSetHoldability"); }
    /**
     * The major and minor database versions throw, even though getDatabaseProductVersion above
     * returns the product version string.
     */
    public int getDatabaseMajorVersion() throws SQLException { throw notSupported("getDatabaseMajorVersion"); }
    public int getDatabaseMinorVersion() throws SQLException { throw notSupported("getDatabaseMinorVersion"); }
    public int getJDBCMajorVersion() throws SQLException { throw notSupported("getJDBCMajorVersion"); }
    public int getJDBCMinorVersion() throws SQLException { throw notSupported("getJDBCMinorVersion"); }
    public int getSQLStateType() throws SQLException { throw notSupported("getSQLStateType"); }
    public boolean locatorsUpdateCopy() throws SQLException { throw notSupported("locatorsUpdateCopy"); }
    public boolean supportsStatementPooling() throws SQLException { throw notSupported("supportsStatementPooling"); }
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw notSupported("getRowIdLifetime"); }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw notSupported("supportsStoredFunctionsUsingCallSyntax"); }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw notSupported("autoCommitFailureClosesAllResultSets"); }
    /**
     * getClientInfoProperties and getPseudoColumns also throw instead of returning an empty
     * result.
     */
    public ResultSet getClientInfoProperties() throws SQLException { throw notSupported("getClientInfoProperties"); }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw notSupported("getPseudoColumns"); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { throw notSupported("generatedKeyAlwaysReturned"); }
    /**
     * unwrap and isWrapperFor throw too, so callers cannot reach another interface through this
     * object.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { throw notSupported("unwrap"); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw notSupported("isWrapperFor"); }
}
