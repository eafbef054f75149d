/*
 * Rewrites the statement's parameter markers as @P1, @P2 and so on, sends the text to
 * sp_describe_undeclared_parameters as one NVARCHAR argument, and copies each answered row into
 * the TdsColumnMeta at that ordinal in parameterMetadata. The SQL type name becomes a
 * java.sql.Types code through a fixed name table, with OTHER for names it lacks.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import gartetec.jdbc.sqlserver.tds.TdsColumnMeta;
import gartetec.jdbc.sqlserver.tds.TdsConnection;
import gartetec.jdbc.sqlserver.tds.TdsRpcRequest;
import gartetec.jdbc.sqlserverbase.BaseWarnings;
import gartetec.jdbc.sqlserverbase.CellValue;
import gartetec.jdbc.sqlserverbase.ErrorFactory;
import gartetec.jdbc.sqlserverbase.ParameterSets;
import gartetec.jdbc.sqlserverbase.SqlToken;
import gartetec.jdbc.sqlserverbase.SqlTokenizer;
import gartetec.sqlserverutil.LongList;

/**
 * Asks the server for the types of a statement's parameters and fixes the parameter metadata: the RPC
 * sp_describe_undeclared_parameters with the SQL (markers as @P1, @P2...) answers a row per parameter:
 * its ordinal, name, type name (such as nvarchar(20)), maximum length, precision and scale.
 */
public class SqlAnalyzer {

    static final Map<String, Integer> JDBC_TYPES = new HashMap<>();

    static {
        // Maps a type name without its length to a java.sql.Types code; money and smallmoney map
        // to DECIMAL and uniqueidentifier to CHAR.
        for (String entry : ("int 4, bigint -5, smallint 5, tinyint -6, bit -7, decimal 3, numeric 2, money 3,"
                + " smallmoney 3, float 8, real 7, date 91, time 92, datetime2 93, datetime 93, smalldatetime 93,"
                + " datetimeoffset 2014, char 1, varchar 12, nchar -15, nvarchar -9, binary -2, varbinary -3,"
                + " uniqueidentifier 1").split(", ")) {
            // Each entry is a name and a code split on the space.
            JDBC_TYPES.put(entry.split(" ")[0], Integer.parseInt(entry.split(" ")[1]));
        }
    }

    final ErrorFactory errorFactory;
    final TdsConnection tdsConnection;
    final SessionState sessionState;
    final TdsTypeInfo typeInfo;
    final String sql;
    final LongList parameterMetadata;
    final boolean rpc;

    public SqlAnalyzer(ErrorFactory errorFactory, TdsConnection tdsConnection, SessionState sessionState,
            TdsTypeInfo typeInfo, String sql, LongList parameterMetadata, boolean rpc) {
        this.errorFactory = errorFactory;
        this.tdsConnection = tdsConnection;
        this.sessionState = sessionState;
        this.typeInfo = typeInfo;
        this.sql = sql;
        this.parameterMetadata = parameterMetadata;
        this.rpc = rpc;
    }

    /**
     * Describes each parameter in parameterMetadata: the one at its position, or a new one.
     */
    public void analyze() throws SQLException {
        StringBuilder text = new StringBuilder();
        SqlTokenizer tokenizer = new SqlTokenizer();
        tokenizer.setInput(sql, '\'', '"');
        int marker = 0;
        // Tokens of type 8 are the markers and become @P with a running count; the rest are copied
        // as they are, up to the type 6 token that ends the loop.
        for (SqlToken token = tokenizer.next(); token.type != 6; token = tokenizer.next()) {
            text.append(token.type == 8 ? "@P" + ++marker : token.text);
        }
        ParameterSets parameters = new ParameterSets(1);
        // The single argument is value 1 of the only parameter row.
        CellValue tsql = parameters.getRow(0).getValue(1);
        tsql.sqlType = Types.NVARCHAR;
        tsql.value = text.toString();
        TdsRpcRequest request = new TdsRpcRequest(tdsConnection, sessionState, typeInfo,
                "sp_describe_undeclared_parameters", false);
        request.bindParameters(parameters, 0, true, 0, null);
        BaseWarnings warnings = new BaseWarnings();
        request.setStatement(null);
        request.readResults(1, warnings);
        // Rows are read only while the request's state is 2 and another row arrives.
        while (request.getState() == 2 && request.nextRow(warnings)) {
            int ordinal = request.getColumn(1, 0).value.getInt(null);
            // An ordinal one past the list's end appends a new TdsColumnMeta, which the get below
            // then returns.
            if (ordinal > parameterMetadata.size()) {
                parameterMetadata.add(new TdsColumnMeta());
            }
            TdsColumnMeta meta = (TdsColumnMeta) parameterMetadata.get(ordinal - 1);
            meta.typeName = request.getColumn(3, 0).value.getString(Types.VARCHAR, null);
            // Everything from the first parenthesis is cut: nvarchar(20) looks up nvarchar and
            // gets -9.
            meta.jdbcType = JDBC_TYPES.getOrDefault(meta.typeName.replaceAll("\\(.*", ""), Types.OTHER);
            meta.maxLength = request.getColumn(4, 0).value.getInt(null);
            meta.precision = request.getColumn(5, 0).value.getInt(null);
            meta.scale = request.getColumn(6, 0).value.getInt(null);
        }
        // Finished with the same warnings object, which is then dropped.
        request.finish(warnings);
    }
}
