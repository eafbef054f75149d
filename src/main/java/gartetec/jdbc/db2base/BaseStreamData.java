/*
 * Holds a value given as an InputStream, plus the connection it is sent through; setData stores
 * the stream, getObject returns it unless null, and copy always throws.
 */
package gartetec.jdbc.db2base;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * A value given as a stream, read when it is sent.
 */
public abstract class BaseStreamData extends BaseData {

    public InputStream stream;
    public BaseConnection connection;

    public void setConnection(BaseConnection connection) {
        this.connection = connection;
    }

    @Override
    public void setData(int type, Object value) throws SQLException {
        // Any type that isValidType rejects throws HY000 before a field changes.
        if (!isValidType(type)) {
            throw new SQLException("It is a development-time error to specify this type to 'setData' on this BaseData object.", "HY000");
        }
        isNull = value == null;
        stream = (InputStream) value;
    }

    public void setBaseData(BaseData value) throws SQLException {
        // Keeps this object's own type; the other value's object must be an InputStream or null.
        setData(type, value.getObject());
    }

    @Override
    public Object getObject() {
        return isNull ? null : stream;
    }

    @Override
    public BaseData copy() throws SQLException {
        throw new SQLException("A stream can't be copied", "HY000");
    }
}
