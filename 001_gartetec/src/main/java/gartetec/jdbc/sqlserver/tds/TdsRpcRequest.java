package gartetec.jdbc.sqlserver.tds;

import gartetec.jdbc.sqlserver.SessionState;
import gartetec.jdbc.sqlserver.TdsTypeInfo;
import gartetec.jdbc.sqlserverbase.BaseStatement;

/**
 * A call of a named procedure as an RPC with the statement's parameters.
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
        writeParameters(parameterSets.getRow(0));
        return RPC;
    }
}
