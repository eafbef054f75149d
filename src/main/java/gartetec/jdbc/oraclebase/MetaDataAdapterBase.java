/*
 * Declares a column-by-column reader over rows, together with each column's type, name, charset,
 * nullability, precision and scale, for subclasses to implement. It holds the row-limit state
 * those subclasses share: fetched counts the rows read so far, and isExhausted compares it with
 * maxRows. connection and kind have no setter here, so they start as null and 0; kind 0 is the
 * in-memory kind.
 */
package gartetec.jdbc.oraclebase;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Rows read column by column (0-based), with their columns' descriptions: kind 0 rows held in memory,
 * kind 2 a result set. The first next() skips skipRows - 1 rows; at most maxRows rows are read.
 */
abstract class MetaDataAdapterBase {

    BaseConnection connection;
    int kind;
    /**
     * Rows read so far; maxRows is checked against this count.
     */
    long fetched;
    long skipRows;
    /**
     * With this default, isExhausted stays false for any count a scan can reach.
     */
    long maxRows = Long.MAX_VALUE;

    /**
     * Whether maxRows rows have been read.
     */
    boolean isExhausted() {
        // With maxRows 0 this is true before any row is read; with maxRows 5 it turns true once
        // fetched reaches 5.
        return fetched >= maxRows;
    }

    public abstract int getColumnCount() throws SQLException;
    public abstract int getColumnType(int column) throws SQLException;
    public abstract String getColumnTypeName(int column) throws SQLException;
    public abstract String getColumnName(int column) throws SQLException;
    public abstract String getCharsetName(int column) throws SQLException;
    public abstract boolean isNullable(int column) throws SQLException;
    public abstract int getPrecision(int column) throws SQLException;
    public abstract short getPrecisionAsShort(int column) throws SQLException;
    public abstract short getScale(int column) throws SQLException;
    public abstract boolean next() throws SQLException;
    public abstract boolean isNull(int column) throws SQLException;
    public abstract BigDecimal getBigDecimal(int column) throws SQLException;
    public abstract boolean getBoolean(int column) throws SQLException;
    public abstract byte getByte(int column) throws SQLException;
    public abstract short getShort(int column) throws SQLException;
    public abstract int getInt(int column) throws SQLException;
    public abstract long getLong(int column) throws SQLException;
    public abstract String getString(int column) throws SQLException;
    public abstract double getDouble(int column) throws SQLException;
    public abstract float getFloat(int column) throws SQLException;
    public abstract byte[] getBytes(int column) throws SQLException;
    public abstract TimestampWithCalendar getTimestamp(int column) throws SQLException;
    public abstract Reader getCharacterStream(int column) throws SQLException;
    public abstract long getChars(int column, long position, char[] buf, int offset, int length) throws SQLException;
    public abstract long getBytesInto(int column, long start, byte[] buf, int offset, int length) throws SQLException;
    public abstract long getBytesForChar(int column, long start, byte[] buf, int offset, int length) throws SQLException;
}
