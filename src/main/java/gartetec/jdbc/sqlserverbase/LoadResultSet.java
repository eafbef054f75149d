/*
 * Presents one result to JDBC callers, pulling rows and column values from a ResultHandler and
 * converting each value through its BaseData object to the type a getter asks for. A result is
 * scrollable only when a non-forward-only type was requested and the handler is a
 * BaseDataAccessor. Then moves, position queries and row changes are delegated to that accessor,
 * and every move drops column values cached for an update. Otherwise next walks the handler
 * forward, counts rows and stops at the statement's maxRows. Label forms resolve the index with
 * findColumn, and the last value read is kept so wasNull can answer.
 */
package gartetec.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * The driver's forward-only result set over the rows of one result. Values come from the result
 * handler as value objects, which convert them to what a getter asks for; columns count from 1 and
 * labels match ignoring case.
 */
public class LoadResultSet extends BaseImplResultSet implements ResultSet {

    final LoadStatement statement;
    final ResultHandler handler;
    final ResultMetadata metadata;
    /**
     * Creates the numbered SQLExceptions this class throws, such as 6003 for unsupported methods
     * and 6009 for use after close.
     */
    final BaseCursor exceptions;
    /**
     * Rows returned by next on the forward-only path; next compares it with maxRows, and getRow
     * returns it when the result is not scrollable.
     */
    int row;
    int fetchSize;
    /**
     * Set once the handler has no more rows or maxRows is reached. While it is true, next returns
     * false at once and close skips handler.close.
     */
    boolean done;
    /**
     * Once true, every path through checkOpen throws 6009; next resets it to false when it stops
     * at maxRows.
     */
    boolean closed;
    /**
     * The value read by the latest getter, kept for wasNull; null until any getter runs.
     */
    BaseData lastValue;

    /**
     * connection and columnCount are inherited fields, and a null metadata gives 0 columns. A
     * BaseDataAccessor handler is handed a reference to this result set.
     */
    LoadResultSet(LoadStatement statement, ResultHandler handler, ResultMetadata metadata) {
        this.statement = statement;
        this.handler = handler;
        this.metadata = metadata;
        connection = statement.statement.connection;
        columnCount = metadata == null ? 0 : metadata.getColumnCount(0);
        exceptions = statement.connection.getExceptions();
        if (handler instanceof BaseDataAccessor) {
            ((BaseDataAccessor) handler).setResultSet(this);
        }
    }

    /**
     * The message argument names the method as ResultSet plus the method, for example
     * ResultSet.getRef.
     */
    private SQLException notSupported(String method) {
        return exceptions.createException(6003, new String[] {"ResultSet." + method});
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw exceptions.createException(6009);
        }
    }

    /**
     * Stops after the statement's maxRows rows, when set.
     */
    public boolean next() throws SQLException {
        checkOpen();
        // Scrollable results ignore maxRows and the row counter; the accessor moves forward after
        // move has dropped any cached update values.
        if (scrollable()) {
            return move("next").fetchNext();
        }
        // Forward-only stop. Once done, or when maxRows is positive and row has reached it, close
        // is called, and it closes the handler only while done is still false, that is on a stop
        // by maxRows. closed is then reset so checkOpen does not throw, and done keeps later calls
        // returning false. With maxRows 2, the third call finds row 2 >= 2 and stops even if the
        // handler has more rows.
        if (done || statement.statement.maxRows > 0 && row >= statement.statement.maxRows) {
            close();
            closed = false;
            done = true;
            return false;
        }
        // A row from the handler advances the counter. Running out of rows only sets done, and
        // since close skips the handler once done is true, the handler is not closed by this class
        // in that case.
        if (handler.next(0)) {
            row++;
            return true;
        }
        done = true;
        return false;
    }

    /**
     * The handler is closed at most once, and not at all after the rows ran out. closed is set in
     * every case, so a second close does nothing more.
     */
    public void close() throws SQLException {
        if (!closed && !done) {
            handler.close();
        }
        closed = true;
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * Every getter goes through here. It checks that the result set is open and that the index
     * lies in 1 to the column count, so column 0 or count + 1 throws 07009. The value is then kept
     * in lastValue for wasNull.
     */
    private BaseData value(int column) throws SQLException {
        checkOpen();
        if (column < 1 || column > metadata.getColumnCount(0)) {
            throw new SQLException("Invalid column index " + column + ".", "07009");
        }
        lastValue = (BaseData) handler.getValue(0, column);
        return lastValue;
    }

    /**
     * Linear scan comparing labels without regard to case, where the first match wins: with labels
     * Id and ID, findColumn("id") returns 1. No open check is made here, but the getter it feeds
     * makes one.
     */
    public int findColumn(String label) throws SQLException {
        for (int i = 1; i <= metadata.getColumnCount(0); i++) {
            if (metadata.getColumn(i).label.equalsIgnoreCase(label)) {
                return i;
            }
        }
        throw new SQLException("Invalid column name " + label + ".", "07009");
    }

    /**
     * True only when a getter has run and its value reports null, and false before any getter.
     * Label getters count too, since they set lastValue through the same path.
     */
    public boolean wasNull() throws SQLException {
        return lastValue != null && lastValue.isNull();
    }

    /**
     * Each getter names the JDBC type to convert to and hands the exception factory to the
     * conversion on the BaseData value.
     */
    public String getString(int column) throws SQLException {
        return value(column).getString(Types.VARCHAR, exceptions);
    }

    public boolean getBoolean(int column) throws SQLException {
        return value(column).getBoolean(exceptions);
    }

    public byte getByte(int column) throws SQLException {
        return value(column).getByte(exceptions);
    }

    public short getShort(int column) throws SQLException {
        return value(column).getShort(exceptions);
    }

    public int getInt(int column) throws SQLException {
        return value(column).getInt(exceptions);
    }

    public long getLong(int column) throws SQLException {
        return value(column).getLong(exceptions);
    }

    public float getFloat(int column) throws SQLException {
        return value(column).getFloat(exceptions);
    }

    public double getDouble(int column) throws SQLException {
        return value(column).getDouble(exceptions);
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        return value(column).getBigDecimal(exceptions);
    }

    public byte[] getBytes(int column) throws SQLException {
        return value(column).getBytes(Types.BINARY, null, exceptions);
    }

    public Date getDate(int column) throws SQLException {
        return value(column).getDate(Types.DATE, exceptions);
    }

    public Time getTime(int column) throws SQLException {
        return value(column).getTime(Types.TIME, exceptions);
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        // The conversion yields a TimestampSource rather than a Timestamp. A null source gives a
        // null Timestamp; otherwise toTimestamp builds the result.
        TimestampSource timestamp = value(column).getTimestamp(Types.TIMESTAMP, exceptions);
        return timestamp == null ? null : timestamp.toTimestamp();
    }

    /**
     * The Calendar forms hand the calendar to the same conversions used by the plain forms.
     */
    public Date getDate(int column, Calendar calendar) throws SQLException {
        return value(column).getDate(Types.DATE, calendar, exceptions);
    }

    public Time getTime(int column, Calendar calendar) throws SQLException {
        return value(column).getTime(Types.TIME, calendar, exceptions);
    }

    public Timestamp getTimestamp(int column, Calendar calendar) throws SQLException {
        TimestampSource timestamp = value(column).getTimestamp(Types.TIMESTAMP, calendar, exceptions);
        return timestamp == null ? null : timestamp.toTimestamp();
    }

    public Object getObject(int column) throws SQLException {
        return value(column).getObject();
    }

    public InputStream getAsciiStream(int column) throws SQLException {
        // Stream getters also pass the connection to the conversion, with LONGVARCHAR for text and
        // LONGVARBINARY for bytes.
        return value(column).getInputStream(Types.LONGVARCHAR, statement.connection, exceptions);
    }

    public InputStream getBinaryStream(int column) throws SQLException {
        return value(column).getInputStream(Types.LONGVARBINARY, statement.connection, exceptions);
    }

    public Reader getCharacterStream(int column) throws SQLException {
        return value(column).getReader(Types.LONGVARCHAR, statement.connection, exceptions);
    }

    /**
     * Label forms resolve the index with findColumn first, so an unknown label throws 07009 before
     * any value is read or lastValue changes.
     */
    public String getString(String label) throws SQLException { return getString(findColumn(label)); }
    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
    public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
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
    public Date getDate(String label, Calendar calendar) throws SQLException { return getDate(findColumn(label), calendar); }
    public Time getTime(String label, Calendar calendar) throws SQLException { return getTime(findColumn(label), calendar); }
    public Timestamp getTimestamp(String label, Calendar calendar) throws SQLException { return getTimestamp(findColumn(label), calendar); }
    public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
    public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
    public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
    public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }

    /**
     * A new wrapper is built on each call around the same ResultMetadata.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return new LoadResultSetMetaData(metadata, exceptions);
    }

    public Statement getStatement() throws SQLException {
        return statement;
    }

    /**
     * Scrollable results move through a server cursor, where rows are also changed.
     */
    private boolean scrollable() {
        // Both conditions are needed. A scrollable type requested over a handler that is not an
        // accessor still behaves as forward-only, and getType and getConcurrency then report
        // TYPE_FORWARD_ONLY and CONCUR_READ_ONLY.
        return statement.resultSetType != TYPE_FORWARD_ONLY && handler instanceof BaseDataAccessor;
    }

    /**
     * Guard for every scroll, position and update method: a closed result set throws 6009, and one
     * that is not scrollable throws 6003 naming the method.
     */
    private BaseDataAccessor cursor(String method) throws SQLException {
        checkOpen();
        if (!scrollable()) {
            throw notSupported(method);
        }
        return (BaseDataAccessor) handler;
    }

    /**
     * The accessor, for a move: changes not sent are dropped.
     */
    private BaseDataAccessor move(String method) throws SQLException {
        // clearCache drops values set by update methods but not yet sent, so any move, including
        // moveToInsertRow, loses pending changes.
        cursor(method).clearCache();
        return (BaseDataAccessor) handler;
    }

    public boolean previous() throws SQLException {
        return move("previous").fetchPrevious();
    }

    public boolean first() throws SQLException {
        return move("first").fetchFirst();
    }

    public boolean last() throws SQLException {
        return move("last").fetchLast();
    }

    /**
     * Row 0 is before the first row.
     */
    public boolean absolute(int row) throws SQLException {
        // Row 0 never reaches fetchAbsolute; it positions before the first row and returns false.
        // Other values, negative ones included, are passed to the accessor unchanged.
        if (row == 0) {
            beforeFirst();
            return false;
        }
        return move("absolute").fetchAbsolute(row);
    }

    public boolean relative(int rows) throws SQLException {
        return move("relative").fetchRelative(rows);
    }

    public void beforeFirst() throws SQLException {
        move("beforeFirst").beforeFirst();
    }

    public void afterLast() throws SQLException {
        move("afterLast").afterLast();
    }

    /**
     * Position queries use cursor rather than move, so they keep any cached update values.
     */
    public boolean isFirst() throws SQLException {
        return cursor("isFirst").isFirst();
    }

    public boolean isLast() throws SQLException {
        return cursor("isLast").isLast();
    }

    public boolean isBeforeFirst() throws SQLException {
        return cursor("isBeforeFirst").isBeforeFirstRow();
    }

    public boolean isAfterLast() throws SQLException {
        return cursor("isAfterLast").isAfterLast();
    }

    public void refreshRow() throws SQLException {
        move("refreshRow").refreshRow();
    }

    /**
     * The value is only stored for getFetchSize, and a closed result set rejects it.
     */
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        fetchSize = rows;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    /**
     * Keeps the new value of a column of the current row, or of the row to insert, until the row is sent.
     */
    private void update(int column, int sqlType, Object value) throws SQLException {
        // Needs a scrollable result. The value is wrapped with its JDBC type in an ObjectData and
        // cached by column in the accessor until updateRow or insertRow sends it or a move drops
        // it. No column range check is made here.
        cursor("update").cacheValue(column, new ObjectData(statement.connection, sqlType, value));
    }

    /**
     * updateNull and updateObject take the column's type from the result metadata, while the typed
     * forms use the type matching the Java value.
     */
    public void updateNull(int column) throws SQLException { update(column, metadata.getColumn(column).sqlType, null); }
    public void updateBoolean(int column, boolean value) throws SQLException { update(column, Types.BIT, value); }
    public void updateInt(int column, int value) throws SQLException { update(column, Types.INTEGER, value); }
    public void updateLong(int column, long value) throws SQLException { update(column, Types.BIGINT, value); }
    public void updateDouble(int column, double value) throws SQLException { update(column, Types.DOUBLE, value); }
    public void updateBigDecimal(int column, BigDecimal value) throws SQLException { update(column, Types.DECIMAL, value); }
    public void updateString(int column, String value) throws SQLException { update(column, Types.VARCHAR, value); }
    public void updateDate(int column, Date value) throws SQLException { update(column, Types.DATE, value); }
    public void updateTimestamp(int column, Timestamp value) throws SQLException { update(column, Types.TIMESTAMP, value); }
    public void updateObject(int column, Object value) throws SQLException { update(column, metadata.getColumn(column).sqlType, value); }
    /**
     * Label forms look up the index first, so an unknown label fails with 07009 before the
     * scrollable check.
     */
    public void updateNull(String label) throws SQLException { updateNull(findColumn(label)); }
    public void updateBoolean(String label, boolean value) throws SQLException { updateBoolean(findColumn(label), value); }
    public void updateInt(String label, int value) throws SQLException { updateInt(findColumn(label), value); }
    public void updateLong(String label, long value) throws SQLException { updateLong(findColumn(label), value); }
    public void updateDouble(String label, double value) throws SQLException { updateDouble(findColumn(label), value); }
    public void updateBigDecimal(String label, BigDecimal value) throws SQLException { updateBigDecimal(findColumn(label), value); }
    public void updateString(String label, String value) throws SQLException { updateString(findColumn(label), value); }
    public void updateDate(String label, Date value) throws SQLException { updateDate(findColumn(label), value); }
    public void updateTimestamp(String label, Timestamp value) throws SQLException { updateTimestamp(findColumn(label), value); }
    public void updateObject(String label, Object value) throws SQLException { updateObject(findColumn(label), value); }

    /**
     * Cached values are sent first and then cleared through move, so the next update starts from
     * an empty cache. If sending throws, move is not reached and the cache is kept.
     */
    public void updateRow() throws SQLException {
        cursor("updateRow").sendCachedRows();
        move("updateRow");
    }

    /**
     * Same order as updateRow: the cached values go out through sendCacheRequest, then the cache
     * is cleared.
     */
    public void insertRow() throws SQLException {
        cursor("insertRow").sendCacheRequest();
        move("insertRow");
    }

    /**
     * Only sendCancel is called and the cache is not cleared, so values cached before a delete
     * stay until the next move.
     */
    public void deleteRow() throws SQLException {
        cursor("deleteRow").sendCancel();
    }

    /**
     * This and the two move-to methods below only drop cached values; none of them calls the
     * accessor to reposition.
     */
    public void cancelRowUpdates() throws SQLException {
        move("cancelRowUpdates");
    }

    public void moveToInsertRow() throws SQLException {
        move("moveToInsertRow");
    }

    public void moveToCurrentRow() throws SQLException {
        move("moveToCurrentRow");
    }

    /**
     * Forward-only results report the count of rows next returned, which keeps its last value
     * after the end: after three rows and a false next, it is 3.
     */
    public int getRow() throws SQLException {
        if (scrollable()) {
            return cursor("getRow").getPosition();
        }
        return row;
    }

    public int getType() throws SQLException {
        return scrollable() ? statement.resultSetType : TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
        return scrollable() ? statement.resultSetConcurrency : CONCUR_READ_ONLY;
    }

    /**
     * No warnings are gathered, so this returns null, while clearWarnings below throws instead.
     */
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    /**
     * Each method from here to the end throws 6003 naming itself. Among them are the scale form of
     * getBigDecimal, the updates for byte, short, float, bytes and time, every stream and LOB
     * update, getObject with a type or map, unwrap and isWrapperFor.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw notSupported("getBigDecimal"); }
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw notSupported("getUnicodeStream"); }
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw notSupported("getBigDecimal"); }
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw notSupported("getUnicodeStream"); }
    public void clearWarnings() throws SQLException { throw notSupported("clearWarnings"); }
    public String getCursorName() throws SQLException { throw notSupported("getCursorName"); }
    public void setFetchDirection(int direction) throws SQLException { throw notSupported("setFetchDirection"); }
    public int getFetchDirection() throws SQLException { throw notSupported("getFetchDirection"); }
    public boolean rowUpdated() throws SQLException { throw notSupported("rowUpdated"); }
    public boolean rowInserted() throws SQLException { throw notSupported("rowInserted"); }
    public boolean rowDeleted() throws SQLException { throw notSupported("rowDeleted"); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw notSupported("updateByte"); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw notSupported("updateShort"); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw notSupported("updateFloat"); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw notSupported("updateBytes"); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw notSupported("updateTime"); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw notSupported("updateObject"); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw notSupported("updateByte"); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw notSupported("updateShort"); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw notSupported("updateFloat"); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw notSupported("updateBytes"); }
    public void updateTime(String columnLabel, Time x) throws SQLException { throw notSupported("updateTime"); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw notSupported("updateObject"); }
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public Ref getRef(int columnIndex) throws SQLException { throw notSupported("getRef"); }
    public Blob getBlob(int columnIndex) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(int columnIndex) throws SQLException { throw notSupported("getClob"); }
    public Array getArray(int columnIndex) throws SQLException { throw notSupported("getArray"); }
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public Ref getRef(String columnLabel) throws SQLException { throw notSupported("getRef"); }
    public Blob getBlob(String columnLabel) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(String columnLabel) throws SQLException { throw notSupported("getClob"); }
    public Array getArray(String columnLabel) throws SQLException { throw notSupported("getArray"); }
    public URL getURL(int columnIndex) throws SQLException { throw notSupported("getURL"); }
    public URL getURL(String columnLabel) throws SQLException { throw notSupported("getURL"); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw notSupported("updateRef"); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw notSupported("updateRef"); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw notSupported("updateBlob"); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw notSupported("updateClob"); }
    public void updateArray(int columnIndex, Array x) throws SQLException { throw notSupported("updateArray"); }
    public void updateArray(String columnLabel, Array x) throws SQLException { throw notSupported("updateArray"); }
    public RowId getRowId(int columnIndex) throws SQLException { throw notSupported("getRowId"); }
    public RowId getRowId(String columnLabel) throws SQLException { throw notSupported("getRowId"); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw notSupported("updateRowId"); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw notSupported("updateRowId"); }
    public int getHoldability() throws SQLException { throw notSupported("getHoldability"); }
    public void updateNString(int columnIndex, String nString) throws SQLException { throw notSupported("updateNString"); }
    public void updateNString(String columnLabel, String nString) throws SQLException { throw notSupported("updateNString"); }
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw notSupported("updateNClob"); }
    public NClob getNClob(int columnIndex) throws SQLException { throw notSupported("getNClob"); }
    public NClob getNClob(String columnLabel) throws SQLException { throw notSupported("getNClob"); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw notSupported("getSQLXML"); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { throw notSupported("getSQLXML"); }
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw notSupported("updateSQLXML"); }
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw notSupported("updateSQLXML"); }
    public String getNString(int columnIndex) throws SQLException { throw notSupported("getNString"); }
    public String getNString(String columnLabel) throws SQLException { throw notSupported("getNString"); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { throw notSupported("getNCharacterStream"); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { throw notSupported("getNCharacterStream"); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw notSupported("updateBlob"); }
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw notSupported("updateClob"); }
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw notSupported("updateBlob"); }
    public void updateClob(int columnIndex, Reader reader) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(String columnLabel, Reader reader) throws SQLException { throw notSupported("updateClob"); }
    public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw notSupported("updateNClob"); }
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw notSupported("getObject"); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw notSupported("getObject"); }
    public <T> T unwrap(Class<T> iface) throws SQLException { throw notSupported("unwrap"); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw notSupported("isWrapperFor"); }
}
