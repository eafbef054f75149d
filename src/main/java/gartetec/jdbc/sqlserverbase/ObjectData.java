package gartetec.jdbc.sqlserverbase;

/**
 * A value that the driver makes itself rather than reads from the server, such as a catalog column it
 * computes: it holds a plain Java object.
 */
public class ObjectData extends BaseData {

    Object value;

    public ObjectData(BaseConnection connection, int type, Object value) {
        super(connection, type);
        this.value = value;
        isNull = value == null;
    }

    public Object getObject() {
        return isNull ? null : value;
    }

    private void set(Object newValue) {
        value = newValue;
        isNull = newValue == null;
    }

    @Override
    public void setInt(int newValue) {
        set(newValue);
    }

    @Override
    public void setShort(short newValue) {
        set(newValue);
    }

    @Override
    public void setBoolean(boolean newValue) {
        set(newValue);
    }

    @Override
    public void setString(String newValue) {
        set(newValue);
    }

    @Override
    public void setValue(String newValue) {
        set(newValue);
    }
}
