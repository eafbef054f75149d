package gartetec.jdbc.sqlserver;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.PacketBuffer;

/**
 * A value read into a byte buffer.
 */
public abstract class BaseDataValue extends PacketBuffer {

    protected BaseDataValue(BaseConnection connection, int type) {
        super(connection, type);
    }

    /**
     * Whether the value object may be filled again for the next row.
     */
    public boolean isReusable() {
        return true;
    }
}
