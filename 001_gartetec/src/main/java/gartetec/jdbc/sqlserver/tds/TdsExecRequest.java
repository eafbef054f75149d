package gartetec.jdbc.sqlserver.tds;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.SessionState;
import gartetec.jdbc.sqlserver.TdsTypeInfo;
import gartetec.jdbc.sqlserverbase.BaseStatement;

/**
 * The request that interrupts a running statement.
 */
public class TdsExecRequest extends TdsSession {

    public TdsExecRequest(TdsConnection tdsConnection, SessionState sessionState, TdsTypeInfo typeInfo) {
        super(tdsConnection, sessionState, typeInfo);
    }

    @Override
    protected int writeRequest(BaseStatement statement) throws SQLException {
        throw tdsConnection.exceptions.createException(6003, new String[] {"TdsExecRequest"});
    }
}
