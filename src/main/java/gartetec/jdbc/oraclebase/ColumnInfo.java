package gartetec.jdbc.oraclebase;

import gartetec.oracleutil.CharsetConverter;

/**
 * A column as the server describes it: name, JDBC and server type, precision (for a timestamp its
 * display size), scale, the most bytes a value takes, and whether it is national (NCHAR, NVARCHAR2).
 */
public class ColumnInfo {

    public String name;
    public String typeName;
    public int sqlType;
    public int precision;
    public int scale;
    public int maxLength;
    public boolean nullable;
    public boolean national;
    /** The converter of the column's text, national or the database's. */
    public CharsetConverter converter;

    public int getSqlType() {
        return sqlType;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public boolean isNational() {
        return national;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * The name of the charset the column's text comes in.
     */
    public String getCharsetName() {
        return converter.charset.name();
    }

    public CharsetConverter getConverter(Object context) {
        return converter;
    }
}
