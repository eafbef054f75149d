package gartetec.jdbc.sqlserver.tds;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import gartetec.jdbc.sqlserverbase.BaseStatement;
import gartetec.jdbc.sqlserverbase.BaseWarnings;

/**
 * Enlists the session in a distributed transaction branch: a transaction-manager request (message 0x0E)
 * of type 1 (propagate) whose payload is the request type (2 bytes) and the branch's start data as a
 * US_VARBYTE (2-byte length, then the bytes); empty start data ends the enlistment. The reply is a DONE,
 * after an ERROR when the server refuses.
 */
public class TdsXaRequest extends TdsSession implements XaState {

    static final int TRANSACTION_MANAGER = 0x0E;
    static final int PROPAGATE = 1;

    private static final AtomicLong SESSION_IDS = new AtomicLong();

    /**
     * The number of this session among the driver's enlisted ones: its key in sessionCache.
     */
    public final long sessionId = SESSION_IDS.incrementAndGet();
    private byte[] startData;

    public TdsXaRequest(TdsConnection tdsConnection) {
        super(tdsConnection, tdsConnection.getSessionState(), tdsConnection.getTypeInfo());
    }

    @Override
    protected int writeRequest(BaseStatement statement) {
        writer.writeShort(PROPAGATE);
        writer.writeShort(startData.length);
        writer.writeBytes(startData);
        return TRANSACTION_MANAGER;
    }

    public void begin(byte[] startData) throws SQLException {
        propagate(startData);
        sessionCache.put(sessionId, this);
    }

    public void end() throws SQLException {
        propagate(new byte[0]);
    }

    private void propagate(byte[] startData) throws SQLException {
        this.startData = startData;
        setStatement(null);
        readResults(3, new BaseWarnings());
    }
}
