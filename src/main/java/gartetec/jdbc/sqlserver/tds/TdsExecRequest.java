package gartetec.jdbc.sqlserver.tds;

import java.io.IOException;
import java.sql.SQLException;

import gartetec.jdbc.sqlserver.SessionState;
import gartetec.jdbc.sqlserver.TdsTypeInfo;
import gartetec.jdbc.sqlserverbase.BaseStatement;

/**
 * The request that interrupts a running statement: an attention, message type 0x06 with no payload. It
 * is sent while another request's reply is being read, which goes on being read to its end.
 */
public class TdsExecRequest extends TdsSession {

    static final int ATTENTION = 0x06;

    public TdsExecRequest(TdsConnection tdsConnection, SessionState sessionState, TdsTypeInfo typeInfo) {
        super(tdsConnection, sessionState, typeInfo);
    }

    @Override
    protected int writeRequest(BaseStatement statement) {
        return ATTENTION;
    }

    @Override
    public void setStatement(BaseStatement statement) throws SQLException {
        try {
            tdsConnection.sendMessage(writeRequest(statement), new byte[0]);
        } catch (IOException e) {
            throw tdsConnection.exceptions.wrapIOException(e);
        }
    }
}
