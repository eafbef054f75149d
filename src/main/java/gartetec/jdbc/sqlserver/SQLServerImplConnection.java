/*
 * Runs a SQL Server session over a TDS connection that open creates and links back to this object
 * through its context. The database name, product name, version, socket and close all go to that
 * connection, so open must come first. Statements share the same TDS connection, and createData
 * picks the value object that reads each column by its type code. getBulkColumns checks a column
 * list against a table's columns taken from an empty query, and drainResults finishes any reply
 * still pending.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsConnection;
import gartetec.jdbc.sqlserver.tds.TdsContext;
import gartetec.jdbc.sqlserver.tds.TdsSqlRequest;
import gartetec.jdbc.sqlserver.tds.TdsXaRequest;
import gartetec.jdbc.sqlserver.tds.XaState;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.BaseStatement;
import gartetec.jdbc.sqlserverbase.ColumnTypeInfo;
import gartetec.jdbc.sqlserverbase.ConnectionBase;
import gartetec.jdbc.sqlserverbase.ConnectionProperties;
import gartetec.jdbc.sqlserverbase.ConnectionSettings;
import gartetec.jdbc.sqlserverbase.ResultMetadata;
import gartetec.jdbc.sqlserverbase.BaseWarnings;
import gartetec.sqlserverutil.ConnectionMonitor;

/**
 * A session on SQL Server, over one TDS connection, with the session settings its statements follow.
 */
public class SQLServerImplConnection extends ConnectionBase {

    /**
     * The text size the server starts a session with.
     */
    public static int defaultTextSize = Integer.MAX_VALUE;

    public TdsConnection tdsConnection;
    public TdsContext tdsContext;
    public VersionInfo versionInfo;

    /**
     * The JDBC type that catalogs report xml columns as.
     */
    public short extendedTypeCode = (short) java.sql.Types.SQLXML;

    /**
     * The SET ROWCOUNT and SET TEXTSIZE values the session has.
     */
    public int currentRowCount;
    /**
     * Copied from defaultTextSize when the object is built, so changing the static later only
     * affects connections created afterwards.
     */
    public int currentTextSize = defaultTextSize;

    public boolean useAlternateTimeType;
    public boolean useAlternateDateTimeOffsetType;
    public boolean resetAfterStatement;
    public boolean procedureRpc;
    public boolean directExecution;
    public boolean updatableCursors;
    public int textBindMode;
    public int describeParamMode;
    public int parameterMode;
    public int unicodeMode;
    public int cursorMode;
    public Object bindOptions;

    /**
     * False while the session is enlisted in a distributed transaction.
     */
    public boolean autoCommitAllowed = true;
    private TdsXaRequest xaSession;

    /**
     * The session's part in distributed transactions.
     */
    public XaState createXaState() {
        // Each call makes a new request on the TDS connection and keeps it for getSession,
        // replacing any earlier one; getSession returns null before the first call.
        return xaSession = new TdsXaRequest(tdsConnection);
    }

    public TdsXaRequest getSession() {
        return xaSession;
    }

    public java.net.Socket getSocket() {
        return tdsConnection.socket;
    }

    @Override
    public void open(ConnectionProperties properties) throws SQLException {
        settings = new ConnectionSettings(properties);
        tdsConnection = new TdsConnection(exceptionFactory);
        tdsContext = tdsConnection.context;
        // The context points back to this connection before the TDS connection opens.
        tdsContext.connection = this;
        // Integer.parseInt throws NumberFormatException when portNumber is absent or not a number,
        // before the TDS connection is opened.
        tdsConnection.open(properties.getProperty("serverName"), Integer.parseInt(properties.getProperty("portNumber")),
                properties.getProperty("user"), properties.getProperty("password"),
                properties.getProperty("databaseName"));
        // Only "true" in any case turns updatable cursors on, and an absent property gives false;
        // cursorMode is 1 only for selectMethod "direct" in any case, else 0.
        updatableCursors = Boolean.parseBoolean(properties.getProperty("useServerSideUpdatableCursors"));
        cursorMode = "direct".equalsIgnoreCase(properties.getProperty("selectMethod")) ? 1 : 0;
        // Read after open, from the protocol level and major version the TDS connection reports.
        versionInfo = new VersionInfo(tdsConnection.getProtocolLevel(), tdsConnection.getServerMajorVersion());
    }

    /**
     * The columns of the table that a bulk load of the column list fills: the table qualifies when the
     * list names its columns other than the identity, in order; else null.
     */
    public ColumnMetadata[] getBulkColumns(String table, String columnList) throws SQLException {
        TdsSqlRequest request = new TdsSqlRequest(tdsConnection, tdsConnection.getSessionState(), tdsConnection.getTypeInfo());
        // 0=1 makes the query return no rows, so only its column metadata comes back.
        request.setSql("SELECT * FROM " + table + " WHERE 0=1");
        request.setStatement(null);
        request.readResults(1, new BaseWarnings());
        ResultMetadata metadata = request.getMetadata();
        // Warnings from reading and finishing go into fresh BaseWarnings objects that are then
        // dropped.
        request.finish(new BaseWarnings());
        StringBuilder columns = new StringBuilder();
        // Builds a comma list of the non-identity column names in ordinal order; a null metadata
        // leaves it empty.
        for (int i = 1; metadata != null && i <= metadata.getColumnCount(0); i++) {
            if (!metadata.getColumn(i).autoIncrement) {
                columns.append(columns.length() > 0 ? "," : "").append(metadata.getColumn(i).columnName);
            }
        }
        // Whitespace, brackets and double quotes are stripped before a case-blind compare: with
        // columns id (identity), Code and Name, the list [code], "NAME" becomes code,NAME and
        // matches Code,Name.
        if (!columnList.replaceAll("[\\s\\[\\]\"]", "").equalsIgnoreCase(columns.toString())) {
            return null;
        }
        ColumnMetadata[] bulkColumns = new ColumnMetadata[columns.toString().split(",").length];
        // One empty ColumnMetadata per listed column; no column details are filled in.
        java.util.Arrays.setAll(bulkColumns, i -> new ColumnMetadata());
        return bulkColumns;
    }

    @Override
    public String getDatabase() {
        return tdsConnection.getDatabase();
    }

    @Override
    public String getDatabaseProductName() {
        return tdsConnection.getProgramName();
    }

    @Override
    public String getDatabaseProductVersion() {
        return tdsConnection.getServerVersion();
    }

    @Override
    public void close() {
        tdsConnection.close();
    }

    @Override
    public BaseStatement createStatement(int resultSetType, int resultSetConcurrency) {
        SqlServerStatement statement = new SqlServerStatement(tdsConnection, resultSetType, resultSetConcurrency,
                exceptionFactory);
        statement.setConnection(this);
        return statement;
    }

    @Override
    public void drainResults() throws SQLException {
        // Only a request whose reply is still being read is finished; its warnings go to a
        // BaseWarnings that is then dropped.
        if (tdsConnection.getSessionState().activeRequest != null) {
            tdsConnection.getSessionState().activeRequest.finish(new BaseWarnings());
        }
    }

    /**
     * The value object for a value type code: 51 int, 53 varchar, 54 char, 55 tinyint, 57 smallint,
     * 59 bigint, 61 real, 63 float, 65 smallmoney, 67 money, 69 nvarchar, 70 nchar, 71 bit, 76 a (max)
     * character type, 151 uniqueidentifier, 152 datetime, 153 smalldatetime, 159 decimal and numeric,
     * 160 and 161 time, 162 date, 163 binary, 164 varbinary, 166 datetime2, 167 and 168 datetimeoffset,
     * 169 sql_variant.
     */
    @Override
    public BaseData createData(int type, ColumnTypeInfo typeInfo) {
        switch (type) {
        case 53:
        case 54:
            return new CursorDataValue(baseConnection, typeInfo);
        case 69:
            // nvarchar takes only its length from the column's typeInfo and decodes with the
            // context's default converter.
            return new CursorDataValue(baseConnection, typeInfo.getLength(), tdsContext.defaultCharsetConverter);
        case 70:
            // nchar takes its length in characters: the byte length halved, as each UTF-16
            // character is two bytes, so an nchar(10) column of 20 bytes gives 10.
            return new FixedCharDataValue(baseConnection, typeInfo.getLength() / 2);
        case 76:
            // The (max) types read in chunks, decoding with the converter the column's type info
            // picks for the connection's properties.
            return new ChunkedDataValue(baseConnection, typeInfo.getCharsetConverter(baseConnection.getProperties()));
        case 163:
        case 164:
            return new BinaryDataValue(baseConnection);
        case 169:
            return new SqlVariantValue(baseConnection);
        case 51:
        case 55:
        case 57:
        case 59:
        case 61:
        case 63:
        case 65:
        case 67:
        case 71:
        case 151:
        case 152:
        case 153:
        case 159:
        case 160:
        case 161:
        case 162:
        case 166:
        case 167:
        case 168:
            // These types all share ScalarDataValue, which decodes by this same type code.
            return new ScalarDataValue(baseConnection, type, typeInfo);
        default:
            // Any other code is passed to ConnectionMonitor.check with a false condition; if that
            // returns, the caller gets null.
            ConnectionMonitor.check("Unexpected data type.", false);
            return null;
        }
    }
}
