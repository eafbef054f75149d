package gartetec.jdbc.sqlserver.tds;

import java.util.Properties;

import gartetec.jdbc.sqlserverbase.ColumnTypeInfo;
import gartetec.sqlserverutil.CharsetConverter;

/**
 * The type of a result column or parameter as the server describes it: its type byte, maximum length
 * in bytes, precision, scale and character set, and what the driver makes of it: the value type code
 * (SQLServerImplConnection.createData), the JDBC type and the type name.
 */
public class TdsColumnMeta implements ColumnTypeInfo {

    public int tdsType;
    public int maxLength;
    public int precision;
    public int scale;
    public CharsetConverter collation;
    public int dataType;
    public int jdbcType;
    public String typeName;

    public int getLength() {
        return maxLength;
    }

    public int getScale() {
        return scale;
    }

    public int getPrecision() {
        return precision;
    }

    public CharsetConverter getCharsetConverter(Properties properties) {
        return collation;
    }
}
