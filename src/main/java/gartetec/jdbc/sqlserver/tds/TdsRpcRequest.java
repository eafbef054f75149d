package gartetec.jdbc.sqlserver.tds;

import gartetec.jdbc.sqlserver.SessionState;
import gartetec.jdbc.sqlserver.TdsTypeInfo;
import gartetec.jdbc.sqlserverbase.BaseStatement;
import gartetec.jdbc.sqlserverbase.ResultRow;

/**
 * A call of a named procedure as an RPC with the statement's parameters, by position (no names). The
 * first parameter of a call with a return value takes the return status and is not sent.
 */
public class TdsRpcRequest extends TdsRequestBase {

    final String procedureName;
    final boolean withReturnValue;

    public TdsRpcRequest(TdsConnection tdsConnection, SessionState sessionState, TdsTypeInfo typeInfo,
            String procedureName, boolean withReturnValue) {
        super(tdsConnection, sessionState, typeInfo);
        this.procedureName = procedureName;
        this.withReturnValue = withReturnValue;
    }

    @Override
    protected int writeRequest(BaseStatement statement) {
        writer.writeUnicode(procedureName, true);
        writer.writeShort(0);
        ResultRow row = parameterSets.getRow(0);
        outputCells.clear();
        outputIndex = 0;
        for (int i = withReturnValue ? 2 : 1; i <= row.getParameterCount(); i++) {
            writeParameter(row, i, "");
        }
        return RPC;
    }
}
