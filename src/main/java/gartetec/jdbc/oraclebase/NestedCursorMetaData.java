/*
 * Presents an in-memory list of NestedCursorRow objects through the MetaDataAdapterBase interface,
 * so callers can step through nested cursor rows and read typed column values the same way as with
 * the other adapters. next() moves currentRow along the list, and every value getter reads from
 * currentRow, so next() must have returned true before any getter is used. Column count and types
 * come from the first row in the list. Name, type name, charset, precision and scale are not kept
 * and return fixed defaults. Callers pass zero-based column indexes, which are shifted by one for
 * NestedCursorRow.getColumn.
 */
package gartetec.jdbc.oraclebase;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;

import gartetec.oracleutil.ObjectList;

/**
 * This class acts as an adapter so that MetaData information can be implemented on top of a collection of
 * NestedCursorRow items.
 */
class NestedCursorMetaData extends MetaDataAdapterBase
{
    /**
     * Rows are read by index and cast to NestedCursorRow on each read.
     */
    ObjectList rows;
    NestedCursorRow currentRow;
    /**
     * rowIndex starts before the first row, so the first next() moves to row 0. Until a next()
     * succeeds, currentRow is null, so the value getters need a successful next() first.
     */
    int rowIndex = -1;
    NestedCursorMetaData(ObjectList rows,BaseConnection conn)
    {
        this.rows = rows;
        this.connection = conn;
        currentRow = null;
        // kind is 0 for this adapter, where ResultSetMetaDataAdapter sets 2.
        kind = 0;
    }




    @Override
    public int getColumnCount()
            throws SQLException {
        // The count is read from row 0 only, so the list must hold at least one row and every row
        // is taken to have the same columns.
        return ((NestedCursorRow)rows.get(0)).getColumnCount();
    }

    @Override
    public int getColumnType(int columnIndex)
            throws SQLException {
        NestedCursorRow first = (NestedCursorRow)rows.get(0);
        // Types also come from row 0, not from currentRow, so the answer does not depend on where
        // next() has moved; columnIndex 0 reads getColumn(1).
        return first.getColumn(columnIndex + 1).type;
    }

    /**
     * No name, type name or charset is kept for nested cursor columns, so these return null;
     * precision and scale below return 0, and every column reports nullable.
     */
    @Override
    public String getColumnTypeName(int columnIndex) {
        return null;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return null;
    }

    @Override
    public String getCharsetName(int columnIndex) {
        return null;
    }

    @Override
    public boolean isNullable(int columnIndex){
        return true;
    }

    @Override
    public int getPrecision(int columnIndex) {
        return 0;
    }

    @Override
    public short getPrecisionAsShort(int columnIndex) {
        return 0;
    }

    @Override
    public short getScale(int columnIndex) {
        return 0;
    }

    @Override
    public boolean next() throws SQLException
    {
        // The base exhaustion check runs first, so no row is read once the base reports exhausted.
        if(isExhausted())
            return false;
        rowIndex++;
        // With three rows, the calls land on rows 0, 1 and 2, and the fourth call raises rowIndex
        // to 3 and returns false. currentRow stays on the last row, and rowIndex keeps rising on
        // further calls.
        if(rowIndex >= rows.size())
            return false;
        currentRow = (NestedCursorRow)rows.get(rowIndex);
        return true;
    }

    @Override
    public boolean isNull(int columnIndex) throws SQLException {
        // The null test reads the column object itself, so it can be asked before any typed getter
        // is called.
        return currentRow.getColumn(columnIndex + 1).isNull();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // The column object does the conversion, with the connection passed in; this adapter adds
        // no checks of its own, and the other typed getters follow the same pattern.
        return currentRow.getColumn(columnIndex + 1).toBigDecimal(connection);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        return currentRow.getColumn(columnIndex + 1).toBoolean(connection);
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        return currentRow.getColumn(columnIndex + 1).toByte(connection);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        return currentRow.getColumn(columnIndex + 1).toShort(connection);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        return currentRow.getColumn(columnIndex + 1).toInt(connection);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return currentRow.getColumn(columnIndex + 1).toLong(connection);
    }

    @Override
    public long getChars(int columnIndex, long position, char[] buf, int offset, int length)
            throws SQLException {
        String[] args = new String[] {"getChars"};
        // Character-range reads are refused with error 6174, naming the method in the argument
        // array; getBytesForChar below does the same.
        throw connection.getExceptions().error(6174, args);
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        return currentRow.getColumn(columnIndex + 1).toStringValue(-1,connection);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return currentRow.getColumn(columnIndex + 1).toDouble(connection);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return currentRow.getColumn(columnIndex + 1).toFloat(connection);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        return currentRow.getColumn(columnIndex + 1).toBytes(-1,connection);
    }

    @Override
    public TimestampWithCalendar getTimestamp(int columnIndex) throws SQLException {
        return currentRow.getColumn(columnIndex + 1).toTimestamp(connection);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        return currentRow.getColumn(columnIndex + 1).toCharacterStream(-1, null, connection);
    }

    @Override
    public long getBytesInto(int columnIndex, long start, byte[] buf, int offset, int length)
            throws SQLException {
        // A NULL has no bytes. With a null buf only the total length is returned and nothing is
        // copied. Otherwise length is clamped to the bytes left after start. For example, 10 bytes,
        // start 4 and length 8 copy 6 bytes and return 6.
        byte[] bytes = getBytes(columnIndex);
        if (bytes == null) {
            return 0;
        }
        if (buf == null) {
            return bytes.length;
        }
        else {
            // A start equal to the length passes this test and copies zero bytes; only a start
            // beyond the end returns 0 early.
            if (start > bytes.length) {
                return 0;
            }
            if (length > bytes.length - (int) start) {
                length = bytes.length - (int) start;
            }
            // offset is not checked here, so arraycopy throws IndexOutOfBoundsException if buf
            // cannot take length bytes starting at offset.
            System.arraycopy(bytes, (int) start, buf, offset, length);
            return length;
        }
    }

    @Override
    public long getBytesForChar(int columnIndex, long start, byte[] buf, int offset, int length)
            throws SQLException {
        String[] args = new String[] {"getBytesForChar"};
        throw connection.getExceptions().error(6174, args);
    }
}
