package gartetec.jdbc.oraclebase;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;

import gartetec.oracleutil.CharsetConverter;

/**
 * A row of a nested cursor, kept after the cursor has moved on: a copy of each value of the row, with its
 * column's JDBC type. Columns are numbered from 1.
 */
public class NestedCursorRow {

    final Column[] columns;

    /**
     * The current row of the result set.
     */
    public NestedCursorRow(OracleResultSet resultSet) throws SQLException {
        columns = new Column[resultSet.values.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new Column(resultSet.columns.getColumn(i + 1).sqlType, resultSet.values[i].copy());
        }
    }

    public int getColumnCount() {
        return columns.length;
    }

    public Column getColumn(int column) {
        return columns[column - 1];
    }

    /**
     * A value of the row, converted as the driver's values are, with the errors of the connection given.
     */
    public static class Column {

        public final int type;
        final BaseData value;

        Column(int type, BaseData value) {
            this.type = type;
            this.value = value;
        }

        public boolean isNull() {
            return value.isNull;
        }

        public BigDecimal toBigDecimal(BaseConnection c) throws SQLException { return value.getBigDecimal(c.getExceptions()); }
        public boolean toBoolean(BaseConnection c) throws SQLException { return value.getBoolean(c.getExceptions()); }
        public byte toByte(BaseConnection c) throws SQLException { return value.getByte(c.getExceptions()); }
        public short toShort(BaseConnection c) throws SQLException { return value.getShort(c.getExceptions()); }
        public int toInt(BaseConnection c) throws SQLException { return value.getInt(c.getExceptions()); }
        public long toLong(BaseConnection c) throws SQLException { return value.getLong(c.getExceptions()); }
        public double toDouble(BaseConnection c) throws SQLException { return value.getDouble(c.getExceptions()); }
        public float toFloat(BaseConnection c) throws SQLException { return value.getFloat(c.getExceptions()); }
        public String toStringValue(int maxChars, BaseConnection c) throws SQLException { return value.getString(maxChars, c.getExceptions()); }
        public byte[] toBytes(int maxLength, BaseConnection c) throws SQLException { return value.getBytes(maxLength, null, c.getExceptions()); }
        public TimestampWithCalendar toTimestamp(BaseConnection c) throws SQLException { return value.getTimestamp(0, c.getExceptions()); }

        public Reader toCharacterStream(int maxChars, CharsetConverter converter, BaseConnection c) throws SQLException {
            return value.getCharacterStream(maxChars, c, c.getExceptions(), false);
        }
    }
}
