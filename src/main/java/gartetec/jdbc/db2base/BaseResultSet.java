/*
 * Presents a server cursor as a forward-only, read-only JDBC result set. next() moves the cursor
 * and records whether a row is current. Every typed getter goes through value(), which checks that
 * the set is open, that a row is current and that the index is in range, then fetches the column
 * as its described SQL type and records its null flag for wasNull. Label getters resolve the label
 * with findColumn and reuse the index getters. close() closes the cursor and, when the statement
 * asked for it, the statement as well.
 */
package gartetec.jdbc.db2base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.sql.Date;
import java.util.Calendar;
import java.util.Map;

/**
 * The rows of a cursor, read forward; the values convert as BaseData does. Operations that no job of
 * the driver reaches throw 6003.
 */
public class BaseResultSet implements ResultSet {

    /**
     * Supplies the error messages, the closeOnCompletion flag and the holdability, and is what
     * getStatement returns.
     */
    private final BasePreparedStatement statement;
    /**
     * Holds the rows: next() and value() read from it, and close() closes it once.
     */
    private final CursorResult cursor;
    /**
     * Gives the column count, the labels and each column's SQL type; value() passes that type to
     * the cursor, so the conversion follows the described type.
     */
    private final ResultDescriptor descriptor;
    /**
     * True only while the last next() returned true. It is false before the first next() and after
     * the cursor runs out, and value() then throws 24000.
     */
    private boolean onRow;
    /**
     * Null flag of the last column read through value(). It stays set even when the getter's
     * conversion then fails, and it is false until the first read.
     */
    private boolean wasNull;
    /**
     * Set once by close() and never cleared; checkOpen turns it into error 6009.
     */
    private boolean closed;

    /**
     * Stores the three collaborators as given; the set starts open and before the first row.
     */
    BaseResultSet(BasePreparedStatement statement, CursorResult cursor, ResultDescriptor descriptor) {
        this.statement = statement;
        this.cursor = cursor;
        this.descriptor = descriptor;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw notSupported(...). The
     * text comes from the statement.
     */
    SQLException notSupported(String method) {
        return statement.notSupported(method);
    }

    /**
     * Guards next, value, getMetaData, getWarnings, clearWarnings and getHoldability. isClosed,
     * wasNull, getStatement, getType and getConcurrency still answer after close.
     */
    private void checkOpen() throws SQLException {
        if (closed) {
            throw statement.connection.implConnection.messages.create(6009);
        }
    }

    /**
     * Checks for close first, so a call after close throws 6009 without touching the cursor. There
     * is no way back to earlier rows: once the cursor reports no row, onRow stays false and every
     * getter fails.
     */
    public boolean next() throws SQLException {
        checkOpen();
        onRow = cursor.next(0);
        return onRow;
    }

    /**
     * The order of checks decides which error a caller sees. A closed set reports 6009 even when
     * there is no row or the index is bad, and a missing row reports 24000 before the index is
     * checked. With 3 columns, index 0 or 4 throws 07009 and indexes 1 to 3 pass.
     */
    private BaseData value(int column) throws SQLException {
        checkOpen();
        if (!onRow) {
            throw new SQLException("No current row", "24000");
        }
        if (column < 1 || column > descriptor.getColumnCount(0)) {
            throw new SQLException("No column " + column, "07009");
        }
        // The same 1-based index goes to both the descriptor and the cursor. The cast throws
        // ClassCastException if the cursor yields anything but BaseData.
        BaseData value = (BaseData) cursor.getValue(column, descriptor.getColumn(column).sqlType);
        // Recorded before any conversion, so wasNull answers for this column even if the getter
        // then throws.
        wasNull = value.isNull();
        return value;
    }

    /**
     * Marking closed first makes a second call do nothing. If cursor.close throws, the set still
     * counts as closed, but the statement is not closed.
     */
    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            cursor.close();
            // The flag is read at close time, so a closeOnCompletion set after this result set was
            // created still applies.
            if (statement.closeOnCompletion) {
                statement.close();
            }
        }
    }

    public boolean isClosed() { return closed; }
    public boolean wasNull() { return wasNull; }
    public Statement getStatement() { return statement; }
    /**
     * Builds a new metadata object on each call, sharing the same descriptor.
     */
    public ResultSetMetaData getMetaData() throws SQLException { checkOpen(); return new BaseResultSetMetaData(descriptor); }
    public int getType() { return TYPE_FORWARD_ONLY; }
    public int getConcurrency() { return CONCUR_READ_ONLY; }
    /**
     * No warnings are gathered, so an open set always answers null.
     */
    public SQLWarning getWarnings() throws SQLException { checkOpen(); return null; }
    public void clearWarnings() throws SQLException { checkOpen(); }
    /**
     * Reports the statement's holdability rather than keeping its own.
     */
    public int getHoldability() throws SQLException { checkOpen(); return statement.getResultSetHoldability(); }

    /**
     * Compares labels without regard to case and scans from column 1, so the first of any
     * duplicate labels wins. With labels ID, Name and name, "NAME" gives 2. The scan does not
     * check for close, and an unknown label throws 07009 naming the label.
     */
    public int findColumn(String label) throws SQLException {
        for (int i = 1; i <= descriptor.getColumnCount(0); i++) {
            if (label.equalsIgnoreCase(descriptor.getColumn(i).label)) {
                return i;
            }
        }
        throw new SQLException("No column " + label, "07009");
    }

    /**
     * The text conversion is left to BaseData, which also gets the column index.
     */
    public String getString(int column) throws SQLException { return value(column).getString(column, null); }
    /**
     * A null column gives false. A Boolean object gives its own value, and any other value is true
     * when its long form is nonzero, so 2 gives true and 0 gives false.
     */
    public boolean getBoolean(int column) throws SQLException { BaseData v = value(column); return !v.isNull() && (v.getObject() instanceof Boolean ? (Boolean) v.getObject() : v.getLong() != 0); }
    /**
     * Narrows the long value, so out-of-range values wrap: 70000 becomes 4464.
     */
    public short getShort(int column) throws SQLException { return (short) value(column).getLong(); }
    /**
     * Narrows the long value in the same way: 3000000000 becomes -1294967296.
     */
    public int getInt(int column) throws SQLException { return (int) value(column).getLong(); }
    public long getLong(int column) throws SQLException { return value(column).getLong(); }
    /**
     * Narrows the double value, so digits beyond float precision are lost.
     */
    public float getFloat(int column) throws SQLException { return (float) value(column).getDouble(); }
    public double getDouble(int column) throws SQLException { return value(column).getDouble(); }
    public BigDecimal getBigDecimal(int column) throws SQLException { return value(column).getBigDecimal(); }
    /**
     * Asks BaseData for the bytes, passing -1 and two nulls.
     */
    public byte[] getBytes(int column) throws SQLException { return value(column).getBytes(-1, null, null); }
    public Date getDate(int column) throws SQLException { return value(column).getDate(column, null); }
    /**
     * The Calendar forms of date and time go to separate BaseData methods, getDateAt and
     * getTimeAt.
     */
    public Date getDate(int column, Calendar cal) throws SQLException { return value(column).getDateAt(column, cal, null); }
    public Time getTime(int column) throws SQLException { return value(column).getTime(column, null); }
    public Time getTime(int column, Calendar cal) throws SQLException { return value(column).getTimeAt(column, cal, null); }
    /**
     * getTimestamp uses one BaseData method for both forms, passing null or the caller's Calendar.
     */
    public Timestamp getTimestamp(int column) throws SQLException { return value(column).getTimestamp(null); }
    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException { return value(column).getTimestamp(cal, null); }

    /**
     * A timestamp comes back as java.sql.Timestamp.
     */
    public Object getObject(int column) throws SQLException {
        // Reading through value() still updates wasNull. Any value that is not a BaseTimestamp is
        // returned as BaseData.getObject gives it.
        Object value = value(column).getObject();
        return value instanceof BaseTimestamp ? ((BaseTimestamp) value).toTimestamp() : value;
    }

    /**
     * Each label form resolves the column with findColumn first, so an unknown label throws 07009
     * even on a closed set or one with no current row.
     */
    public String getString(String label) throws SQLException { return getString(findColumn(label)); }
    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
    public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
    public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
    public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
    public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
    public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
    public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
    public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
    public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
    public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
    /**
     * True for any type this object is an instance of, such as ResultSet or BaseResultSet itself.
     */
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    /**
     * Can only return this object cast to the type; there is no wrapped delegate to hand out.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw notSupported("unwrap"); }
    /**
     * Not offered, though getShort and getInt read the same integer values.
     */
    public byte getByte(int column) throws SQLException { throw notSupported("getByte"); }
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException { throw notSupported("getBigDecimal"); }
    /**
     * No stream access: every column is read as a whole value.
     */
    public InputStream getAsciiStream(int column) throws SQLException { throw notSupported("getAsciiStream"); }
    public InputStream getUnicodeStream(int column) throws SQLException { throw notSupported("getUnicodeStream"); }
    public InputStream getBinaryStream(int column) throws SQLException { throw notSupported("getBinaryStream"); }
    public byte getByte(String label) throws SQLException { throw notSupported("getByte"); }
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException { throw notSupported("getBigDecimal"); }
    public InputStream getAsciiStream(String label) throws SQLException { throw notSupported("getAsciiStream"); }
    public InputStream getUnicodeStream(String label) throws SQLException { throw notSupported("getUnicodeStream"); }
    public InputStream getBinaryStream(String label) throws SQLException { throw notSupported("getBinaryStream"); }
    public String getCursorName() throws SQLException { throw notSupported("getCursorName"); }
    public Reader getCharacterStream(int column) throws SQLException { throw notSupported("getCharacterStream"); }
    public Reader getCharacterStream(String label) throws SQLException { throw notSupported("getCharacterStream"); }
    /**
     * With only forward reading and no row count kept, neither position queries nor moves other
     * than next() are offered.
     */
    public boolean isBeforeFirst() throws SQLException { throw notSupported("isBeforeFirst"); }
    public boolean isAfterLast() throws SQLException { throw notSupported("isAfterLast"); }
    public boolean isFirst() throws SQLException { throw notSupported("isFirst"); }
    public boolean isLast() throws SQLException { throw notSupported("isLast"); }
    public void beforeFirst() throws SQLException { throw notSupported("beforeFirst"); }
    public void afterLast() throws SQLException { throw notSupported("afterLast"); }
    public boolean first() throws SQLException { throw notSupported("first"); }
    public boolean last() throws SQLException { throw notSupported("last"); }
    public int getRow() throws SQLException { throw notSupported("getRow"); }
    public boolean absolute(int row) throws SQLException { throw notSupported("absolute"); }
    public boolean relative(int rows) throws SQLException { throw notSupported("relative"); }
    public boolean previous() throws SQLException { throw notSupported("previous"); }
    /**
     * Fetch direction and size are not adjustable here.
     */
    public void setFetchDirection(int direction) throws SQLException { throw notSupported("setFetchDirection"); }
    public int getFetchDirection() throws SQLException { throw notSupported("getFetchDirection"); }
    public void setFetchSize(int rows) throws SQLException { throw notSupported("setFetchSize"); }
    public int getFetchSize() throws SQLException { throw notSupported("getFetchSize"); }
    /**
     * The set is read-only, so no row can have changed through it.
     */
    public boolean rowUpdated() throws SQLException { throw notSupported("rowUpdated"); }
    public boolean rowInserted() throws SQLException { throw notSupported("rowInserted"); }
    public boolean rowDeleted() throws SQLException { throw notSupported("rowDeleted"); }
    /**
     * Every update method throws, in line with CONCUR_READ_ONLY from getConcurrency.
     */
    public void updateNull(int column) throws SQLException { throw notSupported("updateNull"); }
    public void updateBoolean(int column, boolean x) throws SQLException { throw notSupported("updateBoolean"); }
    public void updateByte(int column, byte x) throws SQLException { throw notSupported("updateByte"); }
    public void updateShort(int column, short x) throws SQLException { throw notSupported("updateShort"); }
    public void updateInt(int column, int x) throws SQLException { throw notSupported("updateInt"); }
    public void updateLong(int column, long x) throws SQLException { throw notSupported("updateLong"); }
    public void updateFloat(int column, float x) throws SQLException { throw notSupported("updateFloat"); }
    public void updateDouble(int column, double x) throws SQLException { throw notSupported("updateDouble"); }
    public void updateBigDecimal(int column, BigDecimal x) throws SQLException { throw notSupported("updateBigDecimal"); }
    public void updateString(int column, String x) throws SQLException { throw notSupported("updateString"); }
    public void updateBytes(int column, byte[] x) throws SQLException { throw notSupported("updateBytes"); }
    public void updateDate(int column, Date x) throws SQLException { throw notSupported("updateDate"); }
    public void updateTime(int column, Time x) throws SQLException { throw notSupported("updateTime"); }
    public void updateTimestamp(int column, Timestamp x) throws SQLException { throw notSupported("updateTimestamp"); }
    public void updateAsciiStream(int column, InputStream x, int length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(int column, InputStream x, int length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(int column, Reader x, int length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateObject(int column, Object x, int scaleOrLength) throws SQLException { throw notSupported("updateObject"); }
    public void updateObject(int column, Object x) throws SQLException { throw notSupported("updateObject"); }
    public void updateNull(String label) throws SQLException { throw notSupported("updateNull"); }
    public void updateBoolean(String label, boolean x) throws SQLException { throw notSupported("updateBoolean"); }
    public void updateByte(String label, byte x) throws SQLException { throw notSupported("updateByte"); }
    public void updateShort(String label, short x) throws SQLException { throw notSupported("updateShort"); }
    public void updateInt(String label, int x) throws SQLException { throw notSupported("updateInt"); }
    public void updateLong(String label, long x) throws SQLException { throw notSupported("updateLong"); }
    public void updateFloat(String label, float x) throws SQLException { throw notSupported("updateFloat"); }
    public void updateDouble(String label, double x) throws SQLException { throw notSupported("updateDouble"); }
    public void updateBigDecimal(String label, BigDecimal x) throws SQLException { throw notSupported("updateBigDecimal"); }
    public void updateString(String label, String x) throws SQLException { throw notSupported("updateString"); }
    public void updateBytes(String label, byte[] x) throws SQLException { throw notSupported("updateBytes"); }
    public void updateDate(String label, Date x) throws SQLException { throw notSupported("updateDate"); }
    public void updateTime(String label, Time x) throws SQLException { throw notSupported("updateTime"); }
    public void updateTimestamp(String label, Timestamp x) throws SQLException { throw notSupported("updateTimestamp"); }
    public void updateAsciiStream(String label, InputStream x, int length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(String label, InputStream x, int length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(String label, Reader x, int length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateObject(String label, Object x, int scaleOrLength) throws SQLException { throw notSupported("updateObject"); }
    public void updateObject(String label, Object x) throws SQLException { throw notSupported("updateObject"); }
    public void insertRow() throws SQLException { throw notSupported("insertRow"); }
    public void updateRow() throws SQLException { throw notSupported("updateRow"); }
    public void deleteRow() throws SQLException { throw notSupported("deleteRow"); }
    public void refreshRow() throws SQLException { throw notSupported("refreshRow"); }
    public void cancelRowUpdates() throws SQLException { throw notSupported("cancelRowUpdates"); }
    public void moveToInsertRow() throws SQLException { throw notSupported("moveToInsertRow"); }
    public void moveToCurrentRow() throws SQLException { throw notSupported("moveToCurrentRow"); }
    /**
     * No type map is taken into account; getObject without a map is the working form.
     */
    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public Ref getRef(int column) throws SQLException { throw notSupported("getRef"); }
    public Blob getBlob(int column) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(int column) throws SQLException { throw notSupported("getClob"); }
    public Array getArray(int column) throws SQLException { throw notSupported("getArray"); }
    public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public Ref getRef(String label) throws SQLException { throw notSupported("getRef"); }
    public Blob getBlob(String label) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(String label) throws SQLException { throw notSupported("getClob"); }
    public Array getArray(String label) throws SQLException { throw notSupported("getArray"); }
    /**
     * The label forms that take a Calendar throw, while the index forms with a Calendar convert.
     * findColumn followed by the index form reaches the same conversion.
     */
    public Date getDate(String label, Calendar cal) throws SQLException { throw notSupported("getDate"); }
    public Time getTime(String label, Calendar cal) throws SQLException { throw notSupported("getTime"); }
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { throw notSupported("getTimestamp"); }
    public URL getURL(int column) throws SQLException { throw notSupported("getURL"); }
    public URL getURL(String label) throws SQLException { throw notSupported("getURL"); }
    public void updateRef(int column, Ref x) throws SQLException { throw notSupported("updateRef"); }
    public void updateRef(String label, Ref x) throws SQLException { throw notSupported("updateRef"); }
    public void updateBlob(int column, Blob x) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(String label, Blob x) throws SQLException { throw notSupported("updateBlob"); }
    public void updateClob(int column, Clob x) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(String label, Clob x) throws SQLException { throw notSupported("updateClob"); }
    public void updateArray(int column, Array x) throws SQLException { throw notSupported("updateArray"); }
    public void updateArray(String label, Array x) throws SQLException { throw notSupported("updateArray"); }
    /**
     * Row ids, national-character values and XML values are not offered.
     */
    public RowId getRowId(int column) throws SQLException { throw notSupported("getRowId"); }
    public RowId getRowId(String label) throws SQLException { throw notSupported("getRowId"); }
    public void updateRowId(int column, RowId x) throws SQLException { throw notSupported("updateRowId"); }
    public void updateRowId(String label, RowId x) throws SQLException { throw notSupported("updateRowId"); }
    public void updateNString(int column, String x) throws SQLException { throw notSupported("updateNString"); }
    public void updateNString(String label, String x) throws SQLException { throw notSupported("updateNString"); }
    public void updateNClob(int column, NClob x) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(String label, NClob x) throws SQLException { throw notSupported("updateNClob"); }
    public NClob getNClob(int column) throws SQLException { throw notSupported("getNClob"); }
    public NClob getNClob(String label) throws SQLException { throw notSupported("getNClob"); }
    public SQLXML getSQLXML(int column) throws SQLException { throw notSupported("getSQLXML"); }
    public SQLXML getSQLXML(String label) throws SQLException { throw notSupported("getSQLXML"); }
    public void updateSQLXML(int column, SQLXML x) throws SQLException { throw notSupported("updateSQLXML"); }
    public void updateSQLXML(String label, SQLXML x) throws SQLException { throw notSupported("updateSQLXML"); }
    /**
     * getString is the working form for text columns.
     */
    public String getNString(int column) throws SQLException { throw notSupported("getNString"); }
    public String getNString(String label) throws SQLException { throw notSupported("getNString"); }
    public Reader getNCharacterStream(int column) throws SQLException { throw notSupported("getNCharacterStream"); }
    public Reader getNCharacterStream(String label) throws SQLException { throw notSupported("getNCharacterStream"); }
    public void updateNCharacterStream(int column, Reader x, long length) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateNCharacterStream(String label, Reader x, long length) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateAsciiStream(int column, InputStream x, long length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(int column, InputStream x, long length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(int column, Reader x, long length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateAsciiStream(String label, InputStream x, long length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(String label, InputStream x, long length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(String label, Reader x, long length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateBlob(int column, InputStream inputStream, long length) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(String label, InputStream inputStream, long length) throws SQLException { throw notSupported("updateBlob"); }
    public void updateClob(int column, Reader reader, long length) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(String label, Reader reader, long length) throws SQLException { throw notSupported("updateClob"); }
    public void updateNClob(int column, Reader reader, long length) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(String label, Reader reader, long length) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNCharacterStream(int column, Reader x) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateNCharacterStream(String label, Reader x) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateAsciiStream(int column, InputStream x) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(int column, InputStream x) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(int column, Reader x) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateAsciiStream(String label, InputStream x) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(String label, InputStream x) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(String label, Reader x) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateBlob(int column, InputStream inputStream) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(String label, InputStream inputStream) throws SQLException { throw notSupported("updateBlob"); }
    public void updateClob(int column, Reader reader) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(String label, Reader reader) throws SQLException { throw notSupported("updateClob"); }
    public void updateNClob(int column, Reader reader) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(String label, Reader reader) throws SQLException { throw notSupported("updateNClob"); }
    /**
     * Typed getObject is not offered; the typed getters above cover the supported conversions.
     */
    public <T> T getObject(int column, Class<T> type) throws SQLException { throw notSupported("getObject"); }
    public <T> T getObject(String label, Class<T> type) throws SQLException { throw notSupported("getObject"); }
}
