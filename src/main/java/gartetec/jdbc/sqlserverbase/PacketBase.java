package gartetec.jdbc.sqlserverbase;

/**
 * A value that travels as a block of bytes.
 */
public abstract class PacketBase extends BaseData {

    protected PacketBase(BaseConnection connection, int type) {
        super(connection, type);
    }
}
