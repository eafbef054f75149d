/*
 * Wraps a collection value as a JDBC Array. Each element is turned into a Java object by
 * BaseStruct.toObject, and the base type comes from the collection descriptor's element type.
 * getArray converts every element into an Object array, and the ranged form slices that array.
 * getResultSet builds a result set in memory, with an INDEX column and a VALUE column, over rows
 * prepared up front. The overloads that take a map ignore it, ranged result sets throw error 6003,
 * and free does nothing.
 */
package gartetec.jdbc.oraclebase;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import gartetec.jdbc.oracle.CollectionValue;

/**
 * An Array over the value of a collection type.
 */
public class BaseArray implements Array {

    final BaseConnection connection;
    final CollectionValue collection;

    public BaseArray(BaseConnection connection, CollectionValue collection) {
        this.connection = connection;
        this.collection = collection;
    }

    public String getBaseTypeName() {
        return collection.descriptor.elementType.typeName;
    }

    /**
     * A structured element type reports STRUCT and a collection element type reports ARRAY; only
     * when the element type is neither is its own sqlType returned.
     */
    public int getBaseType() {
        return collection.descriptor.elementType.isStructured ? Types.STRUCT
                : collection.descriptor.elementType.isCollection ? Types.ARRAY : collection.descriptor.elementType.sqlType;
    }

    /**
     * Converts every element again on each call and always returns an Object[], whatever the
     * element type.
     */
    public Object getArray() throws SQLException {
        Object[] array = new Object[collection.elements.length];
        for (int i = 0; i < array.length; i++) {
            array[i] = BaseStruct.toObject(collection.elements[i], connection);
        }
        return array;
    }

    /**
     * index is 1-based.
     */
    public Object getArray(long index, int count) throws SQLException {
        Object[] array = (Object[]) getArray();
        // With index 2, count 3 and four elements, copyOfRange(1, 4) returns elements 2 to 4,
        // because the end is clamped to the array length. An index below 1 or a negative count
        // makes copyOfRange throw.
        return Arrays.copyOfRange(array, (int) index - 1, (int) Math.min(index - 1 + count, array.length));
    }

    /**
     * A row per element: its index (from 1) and its value.
     */
    public ResultSet getResultSet() throws SQLException {
        ColumnInfo index = new ColumnInfo();
        index.name = "INDEX";
        index.sqlType = Types.NUMERIC;
        index.typeName = "NUMBER";
        ColumnInfo value = new ColumnInfo();
        value.name = "VALUE";
        value.sqlType = getBaseType();
        value.typeName = getBaseTypeName();
        List<BaseData[]> rows = new ArrayList<>();
        for (int i = 0; i < collection.elements.length; i++) {
            ParamValue number = new ParamValue(Types.NUMERIC, -1, connection);
            // The 1-based position is stored as a NUMERIC value set from a BigDecimal, so row i
            // carries i + 1.
            number.setValue(8, BigDecimal.valueOf(i + 1));
            // The VALUE cell is the element's own data object, not a copy.
            rows.add(new BaseData[] {number.data(), collection.elements[i]});
        }
        // The BaseData[2] array is the row buffer; the rows themselves come from the iterator
        // assigned to cursor below, and the result set gets a fresh CoreStatement on the same
        // connection.
        OracleResultSet resultSet = new OracleResultSet(new CoreStatement(connection), new ColumnInfo[] {index, value},
                new BaseData[2]);
        resultSet.cursor = rows.iterator();
        return resultSet;
    }

    public Object getArray(Map<String, Class<?>> map) throws SQLException { return getArray(); }
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException { return getArray(index, count); }
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException { return getResultSet(); }
    public ResultSet getResultSet(long index, int count) throws SQLException { throw connection.notSupported("Array.getResultSet"); }
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException { throw connection.notSupported("Array.getResultSet"); }
    public void free() { }
}
