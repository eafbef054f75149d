/*
 * Presents a numeric column as text through numberToString, passing the raw bytes, their length,
 * auxValue and the connection's OracleImplConnection implementation. The full-length string is
 * cached under type tag 10 and reused by later calls. A length-limited call truncates its own copy
 * and never fills the cache.
 */
package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.ExceptionFactory;

public class NumberStringValue extends ConvertedValue
{
    private static String footprint = "$Revision: #1 $";
    
    /**
     * Private copy constructor, reached only through copy.
     */
    private NumberStringValue(final NumberStringValue nsv) {
        super(nsv);
    }
    
    public NumberStringValue(final OracleImplConnection connection, final ColumnInfo column) {
        super(152, connection, column);
    }
    
    @Override
    public BaseData copy() throws SQLException {
        return new NumberStringValue(this);
    }
    
    @Override
    public String getString(final int maxChars, final ExceptionFactory exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        // Clearing the sign bit turns -1 into Integer.MAX_VALUE, which means no limit.
        final int mChars = maxChars & Integer.MAX_VALUE;
        if (mChars == Integer.MAX_VALUE) {
            if (this.cachedType == 10) {
                return (String)this.cachedValue;
            }
            // The connection's implementation must be an OracleImplConnection, or this cast throws
            // ClassCastException.
            final String s = numberToString(this.data, 0, this.dataLength, this.auxValue, (OracleImplConnection)this.connection.implementation);
            this.cachedValue = s;
            this.cachedType = 10;
            return s;
        }
        else {
            String temp;
            if (this.cachedType == 10) {
                temp = (String)this.cachedValue;
            }
            else {
                temp = numberToString(this.data, 0, this.dataLength, this.auxValue, (OracleImplConnection)this.connection.implementation);
            }
            // Truncation keeps only the leading mChars characters; the cached value keeps its full
            // length.
            if (mChars < temp.length()) {
                temp = temp.substring(0, mChars);
            }
            return temp;
        }
    }
}
