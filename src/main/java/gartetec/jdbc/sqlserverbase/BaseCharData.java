package gartetec.jdbc.sqlserverbase;

/**
 * A character value held as a string. bufferLength is the longest value in bytes.
 */
public abstract class BaseCharData extends BaseData {

    public String value;
    public boolean readFlag;
    protected final int bufferLength;

    protected BaseCharData(BaseConnection connection, int type, int bufferLength) {
        super(connection, type);
        this.bufferLength = bufferLength;
    }

    public Object getObject() {
        return isNull ? null : value;
    }
}
