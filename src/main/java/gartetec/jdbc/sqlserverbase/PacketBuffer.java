package gartetec.jdbc.sqlserverbase;

import java.util.Arrays;

/**
 * A value held in a byte buffer: bytes holds byteCount bytes of it. The buffer takes the largest value
 * a 2-byte signed length can give.
 */
public abstract class PacketBuffer extends PacketBase {

    public byte[] bytes = new byte[Short.MAX_VALUE];
    public int byteCount;

    protected PacketBuffer(BaseConnection connection, int type) {
        super(connection, type);
    }

    public Object getObject() {
        return isNull ? null : Arrays.copyOf(bytes, byteCount);
    }
}
