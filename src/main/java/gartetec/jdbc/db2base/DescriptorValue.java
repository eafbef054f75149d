package gartetec.jdbc.db2base;

import gartetec.db2util.CharConverter;

/**
 * A value held as its Java object: Integer, Long, BigDecimal, Double, String, byte[], Date, Time or
 * Timestamp; also a field of a catalog row.
 */
public class DescriptorValue extends BaseData {

    private Object value;

    public DescriptorValue(Object value) {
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
        return new DescriptorValue(value);
    }

    @Override
    public boolean isValidType(int type) {
        return true;
    }

    public void setNull() {
        setData(type, null);
    }

    public void setString(String value) {
        setData(type, value);
    }

    public void setInt(int value) {
        setData(type, value);
    }

    public void setObject(int type, Object value) {
        setData(type, value);
    }

    /**
     * The value as text, at most maxLength characters (-1: all); null for SQL NULL.
     */
    public String getString(int maxLength, CharConverter encoding) {
        String text = value == null ? null : value.toString();
        return text == null || maxLength < 0 || text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /**
     * The value as a number; 0 for SQL NULL.
     */
    public int getInt(CharConverter encoding) {
        return value instanceof Number ? ((Number) value).intValue() : value == null ? 0 : Integer.parseInt(value.toString().trim());
    }
}
