/*
 * Exposes a JDBC ResultSet through the MetaDataAdapterBase interface and translates the adapter's
 * zero-based column indexes to JDBC's one-based ones. Column shape comes from the
 * ResultSetMetaData captured in the constructor. Row values are read straight from the result set
 * at its current position. next() applies the base class's skipRows and maxRows limits around
 * ResultSet.next(). getCharsetName peels wrapper layers to reach an OracleResultSet's own column
 * information.
 */
package gartetec.jdbc.oraclebase;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import gartetec.jdbcspyoracle.SpyResultSet;
import gartetec.jdbcx.oraclebase.WrappedResultSet;

/**
 * This class acts as an adapter so that other forms of MetaData can be implemented on top of a JDBC ResultSet.
 */
class ResultSetMetaDataAdapter extends MetaDataAdapterBase
{
    ResultSet resultSet;
    ResultSetMetaData metaData;
    /**
     * The metadata is fetched once here and reused by every column query below.
     */
    ResultSetMetaDataAdapter(ResultSet resultSet,BaseConnection conn)
    {
        this.resultSet = resultSet;
        this.connection = conn;
        // kind is 2 for this adapter, where NestedCursorMetaData sets 0.
        kind = 2;
        try {
            metaData = resultSet.getMetaData();
        }catch (SQLException e) {
        }
    }

    @Override
    public int getColumnCount()
            throws SQLException {
        return metaData.getColumnCount();
    }

    @Override
    public int getColumnType(int columnIndex)
            throws SQLException {
        return metaData.getColumnType(columnIndex + 1);
    }

    @Override
    public String getColumnTypeName(int columnIndex) throws SQLException{
        return metaData.getColumnTypeName(columnIndex + 1);
    }

    @Override
    public String getColumnName(int columnIndex)  throws SQLException {
        return metaData.getColumnName(columnIndex + 1);
    }

    @Override
    public String getCharsetName(int columnIndex) throws SQLException{
        ResultSet resultSet = this.resultSet;
        // A SpyResultSet is peeled first and a WrappedResultSet second, so a spy around a wrapper
        // around an OracleResultSet reaches the Oracle set in one pass; reversing the two checks
        // would stop at the wrapper.
        if((resultSet instanceof SpyResultSet))
        {
            resultSet = ((SpyResultSet)resultSet).wrappedResultSet;
        }
        if((resultSet instanceof WrappedResultSet))
        {
            resultSet = ((WrappedResultSet)resultSet).delegate;
        }
        if(resultSet instanceof OracleResultSet)
        {
            // The columns list is read with columnIndex + 1, one-based like the JDBC calls in the
            // other getters.
            ColumnInfo col = ((OracleResultSet)resultSet).columns.getColumn(columnIndex + 1);
            return col.getCharsetName();
        }
        // Any result set that is still not an OracleResultSet after unwrapping is reported as
        // UTF-8.
        return "UTF-8";
    }

    @Override
    public boolean isNullable(int columnIndex) throws SQLException {
        // Only columnNullable sets the tested bit. columnNullable (1) gives true, while
        // columnNoNulls (0) and columnNullableUnknown (2) both give false, since 2 & 1 is 0.
        return (metaData.isNullable(columnIndex + 1) & ResultSetMetaData.columnNullable) != 0;
    }

    @Override
    public int getPrecision(int columnIndex) throws SQLException {
        return metaData.getPrecision(columnIndex + 1);
    }

    @Override
    public short getPrecisionAsShort(int columnIndex) throws SQLException{
        // The cast keeps the low 16 bits, so a precision above 32767 wraps; 40000 would become
        // -25536. getScale narrows the same way.
        return (short)metaData.getPrecision(columnIndex + 1);
    }

    @Override
    public short getScale(int columnIndex) throws SQLException{
        return (short)metaData.getScale(columnIndex + 1);
    }

    @Override
    public boolean next() throws SQLException
    {
        // On the first call only, skipRows - 1 rows are consumed before the real read, so skipRows
        // names the first row to return. For example, skipRows 3 discards rows 1 and 2, and this
        // call returns row 3. A skipRows of 0 or 1 skips nothing. If the result set ends while
        // skipping, false is returned.
        if(fetched == 0 && skipRows > 1)
        {
            for(int i = 1;i < skipRows;i++)
            {
                if (!resultSet.next())
                {
                    return false;
                }
            }
        }
        // maxRows caps the rows handed out. With maxRows 2, the first two successful calls return
        // true and the third returns false without advancing the result set. Only successful reads
        // raise fetched.
        if(isExhausted() || fetched >= maxRows)
            return false;
        if (resultSet.next())
        {
            fetched++;
            return true;
        }
        return false;
    }

    @Override
    public boolean isNull(int columnIndex) throws SQLException {
        // getObject is used instead of wasNull because wasNull only reports on the last getter
        // called, and this test must work before any value is read.
        return resultSet.getObject(columnIndex + 1) == null;
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return resultSet.getBigDecimal(columnIndex + 1);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        return resultSet.getBoolean(columnIndex + 1);
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        return resultSet.getByte(columnIndex + 1);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        return resultSet.getShort(columnIndex + 1);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        return resultSet.getInt(columnIndex + 1);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return resultSet.getLong(columnIndex + 1);
    }

    @Override
    public long getChars(int columnIndex, long position, char[] buf, int offset, int length)
            throws SQLException {
        String[] args = new String[] {"getChars"};
        throw connection.getExceptions().error(6174, args); // get chars not supported
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        return resultSet.getString(columnIndex + 1);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return resultSet.getDouble(columnIndex + 1);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return resultSet.getFloat(columnIndex + 1);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        return resultSet.getBytes(columnIndex + 1);
    }

    @Override
    public TimestampWithCalendar getTimestamp(int columnIndex) throws SQLException {
        // A SQL NULL becomes a TimestampWithCalendar holding a null timestamp rather than a null
        // return, and no calendar is attached.
        return new TimestampWithCalendar(resultSet.getTimestamp(columnIndex + 1),null);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        return resultSet.getCharacterStream(columnIndex + 1);
    }

    @Override
    public long getBytesInto(int columnIndex, long start, byte[] buf, int offset, int length)
            throws SQLException {
        // This follows the same rules as the other adapter: a NULL has no bytes, a null buf returns
        // the length only, and a copy is clamped to the bytes left after start.
        byte[] bytes = resultSet.getBytes(columnIndex + 1);
        // The whole value is read again on each call, so reading in chunks fetches the full byte
        // array every time.
        if (bytes == null) {
            return 0;
        }
        if (buf == null) {
            return bytes.length;
        }
        else {
            if (start > bytes.length) {
                return 0;
            }
            if (length > bytes.length - (int) start) {
                length = bytes.length - (int) start;
            }
            System.arraycopy(bytes, (int) start, buf, offset, length);
            return length;
        }
    }

    @Override
    public long getBytesForChar(int columnIndex, long start, byte[] buf, int offset, int length)
            throws SQLException {
        String[] args = new String[] {"getBytesForChar"};
        throw connection.getExceptions().error(6174, args); // Get bytes for char not supported
    }
}
