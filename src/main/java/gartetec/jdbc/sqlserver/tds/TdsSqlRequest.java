package gartetec.jdbc.sqlserver.tds;

import java.nio.charset.StandardCharsets;

import gartetec.jdbc.sqlserver.SessionState;
import gartetec.jdbc.sqlserver.TdsTypeInfo;
import gartetec.jdbc.sqlserverbase.BaseStatement;

/**
 * A SQL batch: message type 0x01 whose payload is the SQL text in UTF-16LE.
 */
public class TdsSqlRequest extends TdsRequestBase {

    public TdsSqlRequest(TdsConnection tdsConnection, SessionState sessionState, TdsTypeInfo typeInfo) {
        super(tdsConnection, sessionState, typeInfo);
    }

    @Override
    protected int writeRequest(BaseStatement statement) {
        writer.writeBytes(sql.getBytes(StandardCharsets.UTF_16LE));
        return SQL_BATCH;
    }
}
