package gartetec.jdbc.sqlserverbase;

/**
 * A long character value collected in a char buffer; bufferLength is the buffer's first size, -1 for
 * the default.
 */
public abstract class BaseLongCharData extends BaseData {

    public CharDataBuffer charBuffer;
    public int bufferLength = -1;
    public boolean hasCharData;

    protected BaseLongCharData(BaseConnection connection, int type) {
        super(connection, type);
    }

    /**
     * Forgets the previous value before a new one is read.
     */
    public void prepareForRead() {
        hasCharData = false;
    }

    public Object getObject() {
        return isNull || !hasCharData ? null : charBuffer.toString();
    }
}
