/*
 * Holds a collection-type value as a fixed-size array of element values with its type descriptor;
 * elements start null for the caller to fill, and text conversion is refused.
 */
package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oraclebase.BaseConnection;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ExceptionFactory;

/**
 * The value of a collection type: its elements (null for a NULL nested collection).
 */
public class CollectionValue extends BaseData {

    public final CollectionTypeDescriptor descriptor;
    public final BaseData[] elements;

    public CollectionValue(CollectionTypeDescriptor descriptor, int size, BaseConnection connection) {
        super(connection, 24);
        this.descriptor = descriptor;
        this.elements = new BaseData[size];
        // A new collection counts as non-null even before any element is set.
        isNull = false;
    }

    @Override
    public BaseData copy() {
        // Returns this same object, so a copy shares its elements array.
        return this;
    }

    @Override
    public String getString(int maxChars, ExceptionFactory exceptions) throws SQLException {
        throw exceptions.error(6008);
    }
}
