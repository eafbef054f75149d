package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oraclebase.BaseValue;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.ConversionContext;

public class NumberStringValue extends ConvertedValue
{
    private static String footprint;
    
    static {
        NumberStringValue.footprint = "$Revision: #1 $";
    }
    
    private NumberStringValue(final NumberStringValue nsv) {
        super(nsv);
    }
    
    public NumberStringValue(final OracleImplConnection oic, final ColumnInfo dts) {
        super(152, oic, dts);
    }
    
    @Override
    public BaseValue copy() throws SQLException {
        return new NumberStringValue(this);
    }
    
    @Override
    public String getString(final int maxChars, final ConversionContext is) throws SQLException {
        if (((BaseValue)this).isNull) {
            return null;
        }
        final int mChars = maxChars & Integer.MAX_VALUE;
        if (mChars == Integer.MAX_VALUE) {
            if (this.cachedType == 10) {
                return (String)this.cachedValue;
            }
            final String s = numberToString(this.data, 0, this.dataLength, this.auxValue, (OracleImplConnection)((BaseValue)this).context.connection);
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
                temp = numberToString(this.data, 0, this.dataLength, this.auxValue, (OracleImplConnection)((BaseValue)this).context.connection);
            }
            if (mChars < temp.length()) {
                temp = temp.substring(0, mChars);
            }
            return temp;
        }
    }
}
