package gartetec.jdbc.db2base;

/**
 * A value held as its Java object: Integer, Long, BigDecimal, Double, String, byte[], Date, Time or
 * Timestamp.
 */
public class ObjectData extends BaseData {

    private Object value;

    public ObjectData(Object value) {
        setData(type, value);
    }

    @Override
    public Object getObject() {
        return value;
    }

    @Override
    public void setData(int type, Object value) {
        this.value = value;
        isNull = value == null;
    }

    @Override
    public BaseData copy() {
        return new ObjectData(value);
    }

    @Override
    public boolean isValidType(int type) {
        return true;
    }
}
