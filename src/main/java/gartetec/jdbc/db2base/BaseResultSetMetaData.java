/*
 * Answers column metadata from a ResultDescriptor. Most getters check the 1-based index through
 * column() and return one field of that column's descriptor. Answers that depend on the type test
 * the column's java.sql.Types code.
 */
package gartetec.jdbc.db2base;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The columns of a result as the server described them.
 */
public class BaseResultSetMetaData implements ResultSetMetaData {

    private final ResultDescriptor descriptor;

    BaseResultSetMetaData(ResultDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * The count is read from the descriptor on each call; with 3 columns, an index of 0 or 4
     * throws 07009.
     */
    private ColumnDescriptor column(int column) throws SQLException {
        if (column < 1 || column > descriptor.getColumnCount(0)) {
            throw new SQLException("No column " + column, "07009");
        }
        return descriptor.getColumn(column);
    }

    public int getColumnCount() { return descriptor.getColumnCount(0); }
    public String getColumnName(int column) throws SQLException { return column(column).name; }
    public String getColumnLabel(int column) throws SQLException { return column(column).label; }
    public int getColumnType(int column) throws SQLException { return column(column).sqlType; }
    public String getColumnTypeName(int column) throws SQLException { return column(column).typeName; }
    public int getPrecision(int column) throws SQLException { return column(column).precision; }
    public int getScale(int column) throws SQLException { return column(column).scale; }
    public int isNullable(int column) throws SQLException { return column(column).nullable; }
    public String getTableName(int column) throws SQLException { return column(column).tableName; }
    public String getSchemaName(int column) throws SQLException { return column(column).schemaName; }
    /**
     * Calls column() only to reject a bad index. The catalog, auto-increment and currency answers
     * are fixed.
     */
    public String getCatalogName(int column) throws SQLException { column(column); return ""; }
    public boolean isReadOnly(int column) throws SQLException { return column(column).readOnly; }
    /**
     * Writability is the negation of readOnly. Definite writability is always false and skips the
     * index check.
     */
    public boolean isWritable(int column) throws SQLException { return !column(column).readOnly; }
    public boolean isDefinitelyWritable(int column) throws SQLException { return false; }
    public boolean isAutoIncrement(int column) throws SQLException { column(column); return false; }
    /**
     * Only CHAR, VARCHAR and CLOB count as case-sensitive.
     */
    public boolean isCaseSensitive(int column) throws SQLException { int t = column(column).sqlType; return t == Types.CHAR || t == Types.VARCHAR || t == Types.CLOB; }
    /**
     * Every type except BLOB and CLOB is searchable.
     */
    public boolean isSearchable(int column) throws SQLException { int t = column(column).sqlType; return t != Types.BLOB && t != Types.CLOB; }
    public boolean isCurrency(int column) throws SQLException { column(column); return false; }
    /**
     * Type codes from BIGINT (-5) through DOUBLE (8) count as signed, except CHAR (1). So INTEGER
     * (4) gives true and TINYINT (-6) gives false.
     */
    public boolean isSigned(int column) throws SQLException { int t = column(column).sqlType; return t >= Types.BIGINT && t <= Types.DOUBLE && t != Types.CHAR; }
    /**
     * Uses the precision as the display width.
     */
    public int getColumnDisplaySize(int column) throws SQLException { return column(column).precision; }
    /**
     * Throws with SQLState HYC00 directly, without a message catalog.
     */
    public String getColumnClassName(int column) throws SQLException { throw new SQLException("getColumnClassName", "HYC00"); }
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new SQLException("unwrap", "HYC00"); }
}
