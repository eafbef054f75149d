package gartetec.jdbc.db2base;

/**
 * A value kept in its wire bytes: data holds length bytes of it.
 */
public abstract class BaseByteData extends BaseData {

    public byte[] data;
    public int length;
    public BaseConnection connection;
    public boolean cacheValid;
    public Object cachedValue;

    public BaseByteData(BaseConnection connection, int type, int capacity) {
        this.connection = connection;
        this.type = type;
        this.data = new byte[capacity];
    }
}
