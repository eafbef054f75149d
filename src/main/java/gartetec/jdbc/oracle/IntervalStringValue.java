/*
 * Presents an interval column as text through intervalToString, which also takes the connection's
 * OracleImplConnection implementation. The full-length string is cached under type tag 10 and
 * reused by later calls. A length-limited call truncates its own copy of the string and leaves the
 * cache unfilled.
 */
package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.ExceptionFactory;

public class IntervalStringValue extends ConvertedValue
{
    private static String footprint = "$Revision: #1 $";
    
    /**
     * Private copy constructor, reached only through copy.
     */
    private IntervalStringValue(final IntervalStringValue isv) {
        super(isv);
    }
    
    public IntervalStringValue(final OracleImplConnection connection, final ColumnInfo column) {
        super(153, connection, column);
    }
    
    @Override
    public BaseData copy() throws SQLException {
        return new IntervalStringValue(this);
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
            final String s = intervalToString(this.data, 0, this.dataLength, (OracleImplConnection)this.connection.implementation);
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
                temp = intervalToString(this.data, 0, this.dataLength, (OracleImplConnection)this.connection.implementation);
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
