/*
 * Presents the value of an object type as a JDBC Struct whose attributes are turned into Java
 * objects on each request. toObject does the conversion: it recurses into nested object values and
 * wraps collections as arrays, both sharing this struct's connection, and it reads plain values by
 * their type code.
 */
package gartetec.jdbc.oraclebase;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

import gartetec.jdbc.oracle.CollectionValue;

/**
 * A Struct over the value of an object type.
 */
public class BaseStruct implements Struct {

    final BaseConnection connection;
    final BaseStructData data;

    public BaseStruct(BaseConnection connection, BaseStructData data) {
        this.connection = connection;
        this.data = data;
    }

    public String getSQLTypeName() {
        return data.typeName;
    }

    public Object[] getAttributes() throws SQLException {
        // A new array is built on each call, so changing its slots leaves the held attributes as
        // they are.
        Object[] attributes = new Object[data.attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = toObject(data.attributes[i], connection);
        }
        return attributes;
    }

    public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
        // The type map is ignored; the attributes come back exactly as from getAttributes().
        return getAttributes();
    }

    /**
     * A value as the Java object of its type: Struct, Array, BigDecimal, Double, Timestamp, byte[] or
     * String.
     */
    static Object toObject(BaseData value, BaseConnection connection) throws SQLException {
        ExceptionFactory errors = connection.getExceptions();
        // A missing attribute and a SQL NULL both give null, tested before any type check so that
        // no getter runs on a null value.
        if (value == null || value.isNull) {
            return null;
        } else if (value instanceof BaseStructData) {
            return new BaseStruct(connection, (BaseStructData) value);
        } else if (value instanceof CollectionValue) {
            return new BaseArray(connection, (CollectionValue) value);
        }
        // Only plain values reach the switch; a code not listed here is read as text by getString.
        switch (value.getType()) {
        case 152:
            return value.getBigDecimal(errors);
        case 154:
            return value.getDouble(errors);
        case 156: case 157: case 158: case 159:
            return value.getTimestamp(-1, errors).timestamp;
        case 162: case 164:
            return value.getBytes(-1, null, errors);
        default:
            return value.getString(-1, errors);
        }
    }
}
