package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.ExceptionFactory;

public class DoubleStringValue extends ConvertedValue
{
    private static String footprint = "$Revision: #1 $";
    
    /**
     * Private copy constructor, reached only through copy.
     */
    private DoubleStringValue(final DoubleStringValue dsv) {
        super(dsv);
    }
    
    public DoubleStringValue(final OracleImplConnection connection, final ColumnInfo column) {
        super(154, connection, column);
    }
    
    @Override
    public BaseData copy() throws SQLException {
        return new DoubleStringValue(this);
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
            final String s = Double.toString(toDouble(this.data, this.dataLength));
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
                temp = Double.toString(toDouble(this.data, this.dataLength));
            }
            // Truncation keeps the leading characters, so a limit of 2 turns "12.5" into "12".
            if (mChars < temp.length()) {
                temp = temp.substring(0, mChars);
            }
            return temp;
        }
    }
}
