/*
 * Answers JDBC result-set and parameter metadata questions from one ResultMetadata. Each
 * per-column method checks its 1-based index through column(), then reads one field of that
 * column's ColumnDescriptor. The parameter methods call the column methods, so parameter N is
 * column N of the same metadata. Methods with no data behind them throw the ErrorFactory's error
 * 6003, naming the method.
 */
package gartetec.jdbc.sqlserverbase;

import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The columns of a result set: names, labels, JDBC types and type names, precision and scale; likewise
 * the parameters of a prepared statement.
 */
public class LoadResultSetMetaData implements ResultSetMetaData, ParameterMetaData {

    /**
     * Shared with whoever built it; columns count from 1, as ResultMetadata.getColumn subtracts 1.
     */
    final ResultMetadata metadata;
    final ErrorFactory exceptions;

    LoadResultSetMetaData(ResultMetadata metadata, ErrorFactory exceptions) {
        this.metadata = metadata;
        this.exceptions = exceptions;
    }

    /**
     * Builds the exception but does not throw it, so each caller writes "throw notSupported(...)".
     * The name always carries the "ResultSetMetaData." prefix, even for ParameterMetaData methods
     * such as getParameterMode.
     */
    private SQLException notSupported(String method) {
        return exceptions.createException(6003, new String[] {"ResultSetMetaData." + method});
    }

    /**
     * Rejects an index outside 1..count with SQLSTATE 07009 before ResultMetadata sees it. With 3
     * columns, 0 or 4 throw here; without the check, 0 would reach columns[-1] and fail with
     * ArrayIndexOutOfBoundsException instead of an SQLException. Mode 0 is passed, and
     * ResultMetadata counts every column in any mode.
     */
    private ColumnDescriptor column(int column) throws SQLException {
        if (column < 1 || column > metadata.getColumnCount(0)) {
            throw new SQLException("Invalid column index " + column + ".", "07009");
        }
        return metadata.getColumn(column);
    }

    public int getColumnCount() throws SQLException {
        return metadata.getColumnCount(0);
    }

    public String getColumnName(int column) throws SQLException {
        return column(column).columnName;
    }

    public String getColumnLabel(int column) throws SQLException {
        return column(column).label;
    }

    public int getColumnType(int column) throws SQLException {
        return column(column).sqlType;
    }

    public String getColumnTypeName(int column) throws SQLException {
        return column(column).typeName;
    }

    public int getPrecision(int column) throws SQLException {
        // typeInfo is the field that ResultMetadata.refresh sets back to null until the type is
        // taken anew.
        return column(column).typeInfo.getPrecision();
    }

    public int getScale(int column) throws SQLException {
        return column(column).typeInfo.getScale();
    }

    public int isNullable(int column) throws SQLException {
        // Maps the flag onto the two ResultSetMetaData constants; columnNullableUnknown is never
        // returned.
        return column(column).nullable ? columnNullable : columnNoNulls;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return column(column).autoIncrement;
    }

    /**
     * Parameters are read from the same column array, so the count is the column count.
     */
    public int getParameterCount() throws SQLException {
        return getColumnCount();
    }

    public int getParameterType(int param) throws SQLException {
        return getColumnType(param);
    }

    public String getParameterTypeName(int param) throws SQLException {
        return getColumnTypeName(param);
    }

    /**
     * Every method from here to the end throws the 6003 error, including unwrap and isWrapperFor.
     */
    public int getParameterMode(int param) throws SQLException { throw notSupported("getParameterMode"); }
    public String getParameterClassName(int param) throws SQLException { throw notSupported("getParameterClassName"); }
    public boolean isCaseSensitive(int column) throws SQLException { throw notSupported("isCaseSensitive"); }
    public boolean isSearchable(int column) throws SQLException { throw notSupported("isSearchable"); }
    public boolean isCurrency(int column) throws SQLException { throw notSupported("isCurrency"); }
    public boolean isSigned(int column) throws SQLException { throw notSupported("isSigned"); }
    public int getColumnDisplaySize(int column) throws SQLException { throw notSupported("getColumnDisplaySize"); }
    public String getSchemaName(int column) throws SQLException { throw notSupported("getSchemaName"); }
    public String getTableName(int column) throws SQLException { throw notSupported("getTableName"); }
    public String getCatalogName(int column) throws SQLException { throw notSupported("getCatalogName"); }
    public boolean isReadOnly(int column) throws SQLException { throw notSupported("isReadOnly"); }
    public boolean isWritable(int column) throws SQLException { throw notSupported("isWritable"); }
    public boolean isDefinitelyWritable(int column) throws SQLException { throw notSupported("isDefinitelyWritable"); }
    public String getColumnClassName(int column) throws SQLException { throw notSupported("getColumnClassName"); }
    public <T> T unwrap(Class<T> iface) throws SQLException { throw notSupported("unwrap"); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw notSupported("isWrapperFor"); }
}
