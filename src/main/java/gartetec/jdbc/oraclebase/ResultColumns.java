/*
 * Answers JDBC metadata for a result set from the ColumnInfo array the server described. Every
 * per-column method goes through getColumn, which maps a 1-based index onto the array and refuses
 * the rest. Label and display size reuse name and precision, table, schema and catalog names are
 * empty strings, and the flags are fixed answers.
 */
package gartetec.jdbc.oraclebase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The columns of a result set, as the server described them.
 */
public class ResultColumns implements ResultSetMetaData {

    final ColumnInfo[] columns;

    public ResultColumns(ColumnInfo[] columns) {
        this.columns = columns;
    }

    /**
     * Column index is 1-based; one out of range gives SQLSTATE 07009.
     */
    public ColumnInfo getColumn(int column) throws SQLException {
        // With 3 columns, column 3 reads columns[2]; 0 and 4 are refused.
        if (column < 1 || column > columns.length) {
            throw new SQLException("Column index " + column + " out of range", "07009");
        }
        return columns[column - 1];
    }

    public int getColumnCount() { return columns.length; }
    public String getColumnName(int column) throws SQLException { return getColumn(column).name; }
    /**
     * The label is the column's name; no separate alias is kept.
     */
    public String getColumnLabel(int column) throws SQLException { return getColumn(column).name; }
    public int getColumnType(int column) throws SQLException { return getColumn(column).sqlType; }
    public String getColumnTypeName(int column) throws SQLException { return getColumn(column).typeName; }
    public int getPrecision(int column) throws SQLException { return getColumn(column).precision; }
    public int getScale(int column) throws SQLException { return getColumn(column).scale; }
    /**
     * The display size is reported as the precision.
     */
    public int getColumnDisplaySize(int column) throws SQLException { return getColumn(column).precision; }
    public int isNullable(int column) throws SQLException { return getColumn(column).nullable ? columnNullable : columnNoNulls; }

    public boolean isSigned(int column) throws SQLException {
        int type = getColumn(column).sqlType;
        // Only NUMERIC and DOUBLE columns count as signed; every other type, timestamps and text
        // included, reports unsigned.
        return type == Types.NUMERIC || type == Types.DOUBLE;
    }

    public String getColumnClassName(int column) throws SQLException {
        switch (getColumn(column).sqlType) {
        case Types.NUMERIC:
            return "java.math.BigDecimal";
        case Types.DOUBLE:
            return "java.lang.Double";
        case Types.TIMESTAMP:
            return "java.sql.Timestamp";
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            // "[B" is the JVM class name of byte[], the form Class.forName accepts.
            return "[B";
        default:
            // Any type not listed above, such as DATE or CLOB, maps to String.
            return "java.lang.String";
        }
    }

    public boolean isAutoIncrement(int column) throws SQLException { return false; }
    public boolean isCaseSensitive(int column) throws SQLException { return true; }
    public boolean isSearchable(int column) throws SQLException { return true; }
    public boolean isCurrency(int column) throws SQLException { return false; }
    public String getSchemaName(int column) throws SQLException { return ""; }
    public String getTableName(int column) throws SQLException { return ""; }
    public String getCatalogName(int column) throws SQLException { return ""; }
    public boolean isReadOnly(int column) throws SQLException { return false; }
    public boolean isWritable(int column) throws SQLException { return true; }
    public boolean isDefinitelyWritable(int column) throws SQLException { return false; }
    /**
     * Class.cast throws ClassCastException when this object is not of the asked type.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { return iface.cast(this); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
