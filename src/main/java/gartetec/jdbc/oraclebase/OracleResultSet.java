/*
 * Serves a query's rows to JDBC callers one at a time, moving forward only, over a single BaseData
 * array that holds the current row. next either copies the next BaseData[] from an Iterator placed
 * in cursor, or asks the connection's implementation to fetch a row into that array; a null cursor
 * gives no rows. Every column getter goes through value, which requires an open set, looks up the
 * column, requires a current row and records wasNull before BaseData converts the value. Label
 * getters resolve the label with findColumn first. Scrolling, updating and several getters throw
 * error 6003.
 */
package gartetec.jdbc.oraclebase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
 * The rows of a query, read forward; the server session loads each row into values.
 */
public class OracleResultSet implements ResultSet {

    /**
     * The owning statement supplies the connection used to fetch and close, the error factory and
     * the fetch size.
     */
    final CoreStatement statement;
    /**
     * Taken from the statement at construction; notSupported, checkOpen and every conversion use
     * this one factory.
     */
    final ExceptionFactory errors;
    /**
     * Serves both as the column lookup inside value and as the ResultSetMetaData from getMetaData;
     * columns.columns is its 0-based array.
     */
    public final ResultColumns columns;
    /** The values of the current row, one per column. */
    public final BaseData[] values;
    /** What the server session reads the rows with. */
    public Object cursor;
    /**
     * True only while the last next returned true; it is cleared once rows run out, after which
     * every value getter fails with 24000.
     */
    boolean onRow;
    boolean closed;
    /**
     * Set on every value lookup, so it reports on the most recent getter, including lookups made
     * inside other methods, such as getString within getNClob.
     */
    boolean wasNull;

    /**
     * The values array is kept by reference and overwritten on each next. cursor starts null, so
     * until a caller sets it, next returns false and no row ever becomes current.
     */
    public OracleResultSet(CoreStatement statement, ColumnInfo[] columns, BaseData[] values) {
        this.statement = statement;
        this.errors = statement.errors;
        this.columns = new ResultColumns(columns);
        this.values = values;
    }

    /**
     * Builds error 6003, which ExceptionFactory gives SQLSTATE HYC00 and a message such as "[6003]
     * absolute"; the callers throw what it returns.
     */
    SQLException notSupported(String method) {
        return errors.error(6003, new String[] {method});
    }

    /**
     * A closed set fails with error 6009 and SQLSTATE HY000.
     */
    void checkOpen() throws SQLException {
        if (closed) {
            throw errors.error(6009);
        }
    }

    /**
     * Order matters: a closed set reports 6009 before any column or row problem, and the column
     * lookup runs before the row check. The lookup's result is discarded, so the call only matters
     * for any check or exception inside getColumn.
     */
    BaseData value(int column) throws SQLException {
        checkOpen();
        columns.getColumn(column);
        if (!onRow) {
            // Raised directly, not through the factory, so its vendor code is 0; it happens before
            // the first next, after the last row, or when there is no cursor.
            throw new SQLException("The result set is not on a row", "24000");
        }
        // column is 1-based here, so column 1 reads values[0].
        BaseData value = values[column - 1];
        wasNull = value.isNull;
        return value;
    }

    /**
     * Two sources of rows: an Iterator in cursor yields ready BaseData[] rows, and any other
     * non-null cursor is fetched through the connection's implementation.
     */
    public boolean next() throws SQLException {
        checkOpen();
        if (cursor instanceof java.util.Iterator) {
            java.util.Iterator<?> rows = (java.util.Iterator<?>) cursor;
            onRow = rows.hasNext();
            if (onRow) {
                // Copies values.length element references from the yielded array into the shared
                // array, so a yielded array shorter than that throws IndexOutOfBoundsException.
                System.arraycopy((BaseData[]) rows.next(), 0, values, 0, values.length);
            }
            // Once the iterator is drained, onRow stays false and later calls keep returning
            // false.
            return onRow;
        }
        // A null cursor ends the rows without calling the connection.
        onRow = cursor != null && statement.connection.implementation.fetchRow(this);
        return onRow;
    }

    /**
     * Repeated calls do nothing. closed is set before closeResult runs, so the set counts as
     * closed even if that call throws; sets whose cursor is not an Iterator, null included, pass
     * themselves to the implementation's closeResult, while in-memory rows skip it.
     */
    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            if (!(cursor instanceof java.util.Iterator)) {
                statement.connection.implementation.closeResult(this);
            }
        }
    }

    /**
     * Unlike the getters, this needs no open set.
     */
    public boolean isClosed() throws SQLException {
        return closed;
    }

    public boolean wasNull() throws SQLException {
        checkOpen();
        return wasNull;
    }

    /**
     * Linear, case-insensitive match that returns the 1-based position of the first hit: for
     * columns ID and NAME, findColumn("name") gives 2, and of two columns named X the first wins.
     */
    public int findColumn(String label) throws SQLException {
        checkOpen();
        for (int i = 0; i < columns.columns.length; i++) {
            // Names are compared with equalsIgnoreCase, so "Name" and "NAME" match; no trimming is
            // done.
            if (columns.columns[i].name.equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        // An unknown label gives SQLSTATE 07009 with vendor code 0.
        throw new SQLException("Column " + label + " not found", "07009");
    }

    /**
     * Returns the same ResultColumns object on every call.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return columns;
    }

    /**
     * Answers even after close, since checkOpen is not called.
     */
    public Statement getStatement() throws SQLException {
        return statement;
    }

    /**
     * Each typed getter validates through value and lets BaseData convert the current value,
     * reporting failures with this set's error factory.
     */
    public String getString(int column) throws SQLException { return value(column).getString(-1, errors); }
    public boolean getBoolean(int column) throws SQLException { return value(column).getBoolean(errors); }
    public byte getByte(int column) throws SQLException { return value(column).getByte(errors); }
    public short getShort(int column) throws SQLException { return value(column).getShort(errors); }
    public int getInt(int column) throws SQLException { return value(column).getInt(errors); }
    public long getLong(int column) throws SQLException { return value(column).getLong(errors); }
    public float getFloat(int column) throws SQLException { return value(column).getFloat(errors); }
    public double getDouble(int column) throws SQLException { return value(column).getDouble(errors); }
    public BigDecimal getBigDecimal(int column) throws SQLException { return value(column).getBigDecimal(errors); }
    /**
     * Passes null as the second argument, as NestedCursorRow's toBytes does.
     */
    public byte[] getBytes(int column) throws SQLException { return value(column).getBytes(-1, null, errors); }
    public Date getDate(int column) throws SQLException { return value(column).getDate(-1, errors); }
    public Time getTime(int column) throws SQLException { return value(column).getTime(-1, errors); }

    /**
     * Rounds half up to the requested scale: 2.345 at scale 2 gives 2.35, 2.344 gives 2.34, and
     * 1.5 at scale 3 gives 1.500; SQL NULL stays null.
     */
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(column);
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * BaseData returns a TimestampWithCalendar; only its timestamp is handed out, and SQL NULL
     * gives null.
     */
    public Timestamp getTimestamp(int column) throws SQLException {
        TimestampWithCalendar t = value(column).getTimestamp(-1, errors);
        return t == null ? null : t.timestamp;
    }

    /**
     * The three stream getters differ only in the BaseData method called; each passes the
     * statement's connection, the error factory and false.
     */
    public InputStream getAsciiStream(int column) throws SQLException {
        return value(column).getAsciiStream(-1, statement.connection, errors, false);
    }

    public Reader getCharacterStream(int column) throws SQLException {
        return value(column).getCharacterStream(-1, statement.connection, errors, false);
    }

    public InputStream getBinaryStream(int column) throws SQLException {
        return value(column).getBinaryStream(-1, statement.connection, errors, false);
    }

    /**
     * Clob and Blob come from BaseData with the statement's connection, whereas getNClob builds
     * its object from text.
     */
    public Clob getClob(int column) throws SQLException { return value(column).getClob(statement.connection, errors); }
    public Blob getBlob(int column) throws SQLException { return value(column).getBlob(statement.connection, errors); }

    /**
     * Built from the column's string rather than from BaseData's getClob, so the whole text is
     * held in memory first; SQL NULL gives null instead of an empty NClob.
     */
    public NClob getNClob(int column) throws SQLException {
        String text = getString(column);
        return text == null ? null : new NClobImpl(text, statement.connection, errors);
    }

    /**
     * Same pattern as getNClob: the text is wrapped in an SqlXmlImpl, and SQL NULL gives null.
     */
    public SQLXML getSQLXML(int column) throws SQLException {
        String text = getString(column);
        return text == null ? null : new SqlXmlImpl(text, errors);
    }

    /**
     * The value of a collection column; 6008 for another column.
     */
    public Array getArray(int column) throws SQLException {
        // Code 0 is the same one getObject passes for CLOB, STRUCT, ARRAY and SQLXML columns.
        Object array = value(column).getObject(0, -1, -1, statement.connection, errors);
        // SQL NULL passes through as null; only a non-null result that is not an Array raises
        // 6008.
        if (array != null && !(array instanceof Array)) {
            throw errors.error(6008);
        }
        return (Array) array;
    }

    /**
     * Label forms resolve the name first, so a closed set fails in findColumn with 6009, and an
     * unknown label fails with 07009, before any value is read.
     */
    public Clob getClob(String label) throws SQLException { return getClob(findColumn(label)); }
    public Blob getBlob(String label) throws SQLException { return getBlob(findColumn(label)); }
    public NClob getNClob(String label) throws SQLException { return getNClob(findColumn(label)); }
    public SQLXML getSQLXML(String label) throws SQLException { return getSQLXML(findColumn(label)); }
    public Array getArray(String label) throws SQLException { return getArray(findColumn(label)); }

    /**
     * NUMBER gives BigDecimal, BINARY_DOUBLE Double, DATE and TIMESTAMP Timestamp, RAW byte[], BLOB a
     * Blob, CLOB a Clob, an object a Struct, a collection an Array, XMLTYPE a Clob, the others their text.
     */
    public Object getObject(int column) throws SQLException {
        BaseData value = value(column);
        // value(column) has already run, so a closed set or a missing row fails before the switch
        // picks a branch by the column's JDBC type.
        switch (columns.columns[column - 1].sqlType) {
        case Types.BLOB:
            // BLOB goes through getBlob, which repeats the value lookup and so sets wasNull again.
            return getBlob(column);
        case Types.CLOB:
        case Types.STRUCT:
        case Types.ARRAY:
        case Types.SQLXML:
            return value.getObject(0, -1, -1, statement.connection, errors);
        case Types.NUMERIC:
            return value.getObject(8, -1, -1, statement.connection, errors);
        case Types.DOUBLE:
            // The null check is explicit here because getDouble yields a primitive; a non-null
            // value is boxed to Double.
            return value.isNull ? null : value.getDouble(errors);
        case Types.TIMESTAMP:
            return value.getObject(13, -1, -1, statement.connection, errors);
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            // Both binary types share one branch; any JDBC type not listed in the switch, such as
            // VARCHAR or DATE, takes the default branch.
            return value.getObject(2, -1, -1, statement.connection, errors);
        default:
            return value.getObject(10, -1, -1, statement.connection, errors);
        }
    }

    public String getString(String label) throws SQLException { return getString(findColumn(label)); }
    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
    public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
    public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
    public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
    public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
    public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
    public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
    public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
    public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
    public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
    public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
    public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
    public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
    public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
    /**
     * Warnings are never collected: getWarnings always returns null and clearWarnings does
     * nothing, and neither checks whether the set is closed.
     */
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    /**
     * Type and concurrency are fixed, to match next as the only movement and the update methods,
     * which all throw.
     */
    public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
    public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
    /**
     * Reports the statement's fetch size; setFetchSize below is not supported, so the size cannot
     * be changed through this set.
     */
    public int getFetchSize() throws SQLException { return statement.fetchSize; }
    /**
     * Class.cast throws ClassCastException, not SQLException, for an interface this class does not
     * implement; isWrapperFor tells beforehand.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { return iface.cast(this); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    /**
     * Unsupported methods throw without an open check, so even a closed set reports 6003 rather
     * than 6009.
     */
    public boolean absolute(int row) throws SQLException { throw notSupported("absolute"); }
    public void afterLast() throws SQLException { throw notSupported("afterLast"); }
    public void beforeFirst() throws SQLException { throw notSupported("beforeFirst"); }
    public void cancelRowUpdates() throws SQLException { throw notSupported("cancelRowUpdates"); }
    public void deleteRow() throws SQLException { throw notSupported("deleteRow"); }
    public boolean first() throws SQLException { throw notSupported("first"); }
    /**
     * getCursorName, getFetchDirection and getHoldability are among the unsupported queries.
     */
    public String getCursorName() throws SQLException { throw notSupported("getCursorName"); }
    public Date getDate(String label, Calendar calendar) throws SQLException { return getDate(findColumn(label), calendar); }
    /**
     * The calendar forms of getDate, getTime and getTimestamp hand the Calendar to BaseData
     * unchanged.
     */
    public Date getDate(int column, Calendar calendar) throws SQLException { return value(column).getDate(-1, calendar, errors); }
    public int getFetchDirection() throws SQLException { throw notSupported("getFetchDirection"); }
    public int getHoldability() throws SQLException { throw notSupported("getHoldability"); }
    /**
     * The national-character getters read exactly as their plain counterparts do.
     */
    public Reader getNCharacterStream(int column) throws SQLException { return getCharacterStream(column); }
    public Reader getNCharacterStream(String label) throws SQLException { return getCharacterStream(label); }
    public String getNString(String label) throws SQLException { return getString(label); }
    public String getNString(int column) throws SQLException { return getString(column); }
    /**
     * The type-map and target-class forms of getObject are not supported in either index or label
     * form.
     */
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw notSupported("getObject"); }
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw notSupported("getObject"); }
    public Ref getRef(String columnLabel) throws SQLException { throw notSupported("getRef"); }
    public Ref getRef(int columnIndex) throws SQLException { throw notSupported("getRef"); }
    /**
     * getRow is unsupported, so a caller has to count its next calls to know the position.
     */
    public int getRow() throws SQLException { throw notSupported("getRow"); }
    public RowId getRowId(String columnLabel) throws SQLException { throw notSupported("getRowId"); }
    public RowId getRowId(int columnIndex) throws SQLException { throw notSupported("getRowId"); }
    public Time getTime(String label, Calendar calendar) throws SQLException { return getTime(findColumn(label), calendar); }
    public Time getTime(int column, Calendar calendar) throws SQLException { return value(column).getTime(-1, calendar, errors); }
    public Timestamp getTimestamp(String label, Calendar calendar) throws SQLException { return getTimestamp(findColumn(label), calendar); }
    /**
     * Unlike getTimestamp without a calendar, BaseData returns a Timestamp directly here, so no
     * unwrapping is needed.
     */
    public Timestamp getTimestamp(int column, Calendar calendar) throws SQLException { return value(column).getTimestamp(calendar, errors); }
    public URL getURL(int columnIndex) throws SQLException { throw notSupported("getURL"); }
    public URL getURL(String columnLabel) throws SQLException { throw notSupported("getURL"); }
    /**
     * getUnicodeStream is not supported in either form.
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw notSupported("getUnicodeStream"); }
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw notSupported("getUnicodeStream"); }
    /**
     * insertRow, moveToInsertRow and the row-state queries all throw; this set never inserts,
     * deletes or updates rows.
     */
    public void insertRow() throws SQLException { throw notSupported("insertRow"); }
    public boolean isAfterLast() throws SQLException { throw notSupported("isAfterLast"); }
    public boolean isBeforeFirst() throws SQLException { throw notSupported("isBeforeFirst"); }
    public boolean isFirst() throws SQLException { throw notSupported("isFirst"); }
    public boolean isLast() throws SQLException { throw notSupported("isLast"); }
    public boolean last() throws SQLException { throw notSupported("last"); }
    public void moveToCurrentRow() throws SQLException { throw notSupported("moveToCurrentRow"); }
    public void moveToInsertRow() throws SQLException { throw notSupported("moveToInsertRow"); }
    public boolean previous() throws SQLException { throw notSupported("previous"); }
    public void refreshRow() throws SQLException { throw notSupported("refreshRow"); }
    public boolean relative(int rows) throws SQLException { throw notSupported("relative"); }
    public boolean rowDeleted() throws SQLException { throw notSupported("rowDeleted"); }
    public boolean rowInserted() throws SQLException { throw notSupported("rowInserted"); }
    public boolean rowUpdated() throws SQLException { throw notSupported("rowUpdated"); }
    public void setFetchDirection(int direction) throws SQLException { throw notSupported("setFetchDirection"); }
    /**
     * setFetchSize throws even when asked for the current value.
     */
    public void setFetchSize(int rows) throws SQLException { throw notSupported("setFetchSize"); }
    /**
     * Every update method throws 6003 without resolving its label or checking the open state, so a
     * bad label or a closed set still reports 6003.
     */
    public void updateArray(int columnIndex, Array x) throws SQLException { throw notSupported("updateArray"); }
    public void updateArray(String columnLabel, Array x) throws SQLException { throw notSupported("updateArray"); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw notSupported("updateBigDecimal"); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw notSupported("updateBigDecimal"); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw notSupported("updateBoolean"); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw notSupported("updateBoolean"); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw notSupported("updateByte"); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw notSupported("updateByte"); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw notSupported("updateBytes"); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw notSupported("updateBytes"); }
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(int columnIndex, Reader reader) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(String columnLabel, Reader reader) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw notSupported("updateClob"); }
    public void updateDate(String columnLabel, Date x) throws SQLException { throw notSupported("updateDate"); }
    public void updateDate(int columnIndex, Date x) throws SQLException { throw notSupported("updateDate"); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw notSupported("updateDouble"); }
    public void updateDouble(String columnLabel, double x) throws SQLException { throw notSupported("updateDouble"); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw notSupported("updateFloat"); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw notSupported("updateFloat"); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw notSupported("updateInt"); }
    public void updateInt(String columnLabel, int x) throws SQLException { throw notSupported("updateInt"); }
    public void updateLong(String columnLabel, long x) throws SQLException { throw notSupported("updateLong"); }
    public void updateLong(int columnIndex, long x) throws SQLException { throw notSupported("updateLong"); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNString(String columnLabel, String nString) throws SQLException { throw notSupported("updateNString"); }
    public void updateNString(int columnIndex, String nString) throws SQLException { throw notSupported("updateNString"); }
    /**
     * updateNull throws as well, so no column can be set to NULL through this set.
     */
    public void updateNull(int columnIndex) throws SQLException { throw notSupported("updateNull"); }
    public void updateNull(String columnLabel) throws SQLException { throw notSupported("updateNull"); }
    public void updateObject(int columnIndex, Object x) throws SQLException { throw notSupported("updateObject"); }
    public void updateObject(String columnLabel, Object x) throws SQLException { throw notSupported("updateObject"); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw notSupported("updateObject"); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw notSupported("updateObject"); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw notSupported("updateRef"); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw notSupported("updateRef"); }
    public void updateRow() throws SQLException { throw notSupported("updateRow"); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw notSupported("updateRowId"); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw notSupported("updateRowId"); }
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw notSupported("updateSQLXML"); }
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw notSupported("updateSQLXML"); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw notSupported("updateShort"); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw notSupported("updateShort"); }
    public void updateString(String columnLabel, String x) throws SQLException { throw notSupported("updateString"); }
    public void updateString(int columnIndex, String x) throws SQLException { throw notSupported("updateString"); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw notSupported("updateTime"); }
    public void updateTime(String columnLabel, Time x) throws SQLException { throw notSupported("updateTime"); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw notSupported("updateTimestamp"); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw notSupported("updateTimestamp"); }
}
