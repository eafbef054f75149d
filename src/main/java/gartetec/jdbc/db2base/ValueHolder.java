package gartetec.jdbc.db2base;

import java.sql.SQLException;

/**
 * One parameter value as bound by the application, or as the server returned it; sqlType is the JDBC
 * type it was bound with.
 */
public class ValueHolder {

    public int sqlType;
    public int scale;
    private BaseData data;
    private final BaseConnection connection;

    public ValueHolder(BaseConnection connection) {
        this.connection = connection;
    }

    public void setValue(int sqlType, Object value) throws SQLException {
        this.sqlType = sqlType;
        data = value == null ? null : connection.implConnection.newData(sqlType, value);
    }

    public boolean isNull() {
        return data == null || data.isNull();
    }

    public BaseData getData() {
        return data;
    }

    public void setBytes(byte[] value, int type) {
        data = new DescriptorValue(value);
    }

    public void setTimestampValue(BaseTimestamp value) {
        data = new DescriptorValue(value);
    }
}
