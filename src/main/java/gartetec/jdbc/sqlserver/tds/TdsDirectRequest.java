package gartetec.jdbc.sqlserver.tds;

import gartetec.jdbc.sqlserver.SessionState;
import gartetec.jdbc.sqlserver.TdsTypeInfo;
import gartetec.jdbc.sqlserverbase.BaseStatement;
import gartetec.jdbc.sqlserverbase.ParameterSets;
import gartetec.jdbc.sqlserverbase.ResultRow;

/**
 * SQL with parameters @P1, @P2...: an RPC of sp_executesql with the SQL, the declarations of the
 * parameters and their values; one RPC per parameter set of the statement, separated by the batch flag
 * 0xFF (SQL without parameters goes once).
 */
public class TdsDirectRequest extends TdsRequestBase {

    final boolean prepared;

    public TdsDirectRequest(TdsConnection tdsConnection, SessionState sessionState, TdsTypeInfo typeInfo,
            boolean prepared) {
        super(tdsConnection, sessionState, typeInfo);
        this.prepared = prepared;
    }

    @Override
    protected int writeRequest(BaseStatement statement) {
        ParameterSets sets = statement != null ? statement.getCursorParameters() : parameterSets;
        int count = sets.getRow(0).getParameterCount() == 0 ? 1 : sets.size();
        for (int set = 0; set < count; set++) {
            if (set > 0) {
                writer.write(0xFF);
            }
            ResultRow row = sets.getRow(set);
            StringBuilder declarations = new StringBuilder();
            for (int i = 1; i <= row.getParameterCount(); i++) {
                declarations.append(i > 1 ? "," : "").append("@P").append(i).append(' ')
                        .append(declaration(row.getValue(i))).append(row.getParameter(i, 2) != null ? " output" : "");
            }
            writer.writeUnicode("sp_executesql", true);
            writer.writeShort(0);
            writer.writeUnicode("@stmt", false);
            writer.write(0);
            writeValue(sql.length() > 4000 ? "nvarchar(max)" : "nvarchar(4000)", sql);
            writer.writeUnicode("@params", false);
            writer.write(0);
            writeValue(declarations.length() > 4000 ? "nvarchar(max)" : "nvarchar(4000)", declarations.toString());
            writeParameters(row);
        }
        return RPC;
    }
}
