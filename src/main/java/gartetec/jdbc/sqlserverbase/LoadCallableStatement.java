package gartetec.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The driver's procedure call: {call p(?, ...)} and {? = call p(?, ...)} become EXEC p ?, ... and
 * EXEC ? = p ?, ..., which the statement engine sends as an RPC of the procedure; other SQL runs as it
 * is. The first marker of EXEC ? = takes the return status. Output parameters come after the results of
 * the call: reading one reads the results that are left.
 */
public class LoadCallableStatement extends LoadPreparedStatement implements CallableStatement {

    static final Pattern CALL = Pattern.compile("\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+([^\\s(}]+)\\s*(?:\\((.*)\\))?\\s*\\}\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern RETURN_VALUE = Pattern.compile("\\s*EXEC(?:UTE)?\\s+\\?\\s*=.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final BaseCursor exceptions;
    BaseData lastValue;

    LoadCallableStatement(BaseConnection connection, BaseStatement statement, String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        super(connection, statement, toExec(sql), resultSetType, resultSetConcurrency);
        exceptions = connection.getExceptions();
        if (RETURN_VALUE.matcher(toExec(sql)).matches()) {
            CellValue returnValue = statement.parameterSets.getRow(0).getValue(1);
            returnValue.name = "@RETURN_VALUE";
            returnValue.direction = 2;
        }
    }

    /**
     * The EXEC form of a call escape; other SQL as it is.
     */
    static String toExec(String sql) {
        Matcher call = CALL.matcher(sql);
        return !call.matches() ? sql : "EXEC " + (call.group(1) != null ? "? = " : "") + call.group(2) + " "
                + (call.group(3) == null ? "" : call.group(3));
    }

    private CellValue parameter(int index) throws SQLException {
        checkOpen();
        ResultRow row = statement.parameterSets.getRow(0);
        if (index < 1 || index > row.getParameterCount()) {
            throw new SQLException("Invalid parameter index " + index + ".", "07009");
        }
        return row.getValue(index);
    }

    private void register(int index, int sqlType) throws SQLException {
        CellValue cell = parameter(index);
        cell.direction |= 2;
        if (cell.value == null) {
            cell.sqlType = sqlType;
        }
    }

    /**
     * The value of an output parameter, once the results before it have been read.
     */
    private BaseData value(int index) throws SQLException {
        CellValue cell = parameter(index);
        while (executed && (resultSet != null || updateCount != -1)) {
            getMoreResults();
        }
        lastValue = new ObjectData(connection, cell.sqlType, cell.value);
        return lastValue;
    }

public <T> T getObject(String arg1, Class<T> arg2) throws SQLException { throw notSupported("getObject"); }
    public <T> T getObject(int arg1, Class<T> arg2) throws SQLException { throw notSupported("getObject"); }
    public Array getArray(String arg1) throws SQLException { throw notSupported("getArray"); }
    public Array getArray(int arg1) throws SQLException { throw notSupported("getArray"); }
    public BigDecimal getBigDecimal(String arg1) throws SQLException { throw notSupported("getBigDecimal"); }
    public BigDecimal getBigDecimal(int arg1) throws SQLException { return value(arg1).getBigDecimal(exceptions); }
    public BigDecimal getBigDecimal(int arg1, int arg2) throws SQLException { throw notSupported("getBigDecimal"); }
    public Blob getBlob(String arg1) throws SQLException { throw notSupported("getBlob"); }
    public Blob getBlob(int arg1) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(String arg1) throws SQLException { throw notSupported("getClob"); }
    public Clob getClob(int arg1) throws SQLException { throw notSupported("getClob"); }
    public Date getDate(String arg1) throws SQLException { throw notSupported("getDate"); }
    public Date getDate(String arg1, Calendar arg2) throws SQLException { throw notSupported("getDate"); }
    public Date getDate(int arg1) throws SQLException { return value(arg1).getDate(Types.DATE, exceptions); }
    public Date getDate(int arg1, Calendar arg2) throws SQLException { throw notSupported("getDate"); }
    public NClob getNClob(String arg1) throws SQLException { throw notSupported("getNClob"); }
    public NClob getNClob(int arg1) throws SQLException { throw notSupported("getNClob"); }
    public Object getObject(String arg1) throws SQLException { throw notSupported("getObject"); }
    public Object getObject(String arg1, Map<String, Class<?>> arg2) throws SQLException { throw notSupported("getObject"); }
    public Object getObject(int arg1) throws SQLException { return value(arg1).getObject(); }
    public Object getObject(int arg1, Map<String, Class<?>> arg2) throws SQLException { throw notSupported("getObject"); }
    public Reader getCharacterStream(String arg1) throws SQLException { throw notSupported("getCharacterStream"); }
    public Reader getCharacterStream(int arg1) throws SQLException { throw notSupported("getCharacterStream"); }
    public Reader getNCharacterStream(String arg1) throws SQLException { throw notSupported("getNCharacterStream"); }
    public Reader getNCharacterStream(int arg1) throws SQLException { throw notSupported("getNCharacterStream"); }
    public Ref getRef(String arg1) throws SQLException { throw notSupported("getRef"); }
    public Ref getRef(int arg1) throws SQLException { throw notSupported("getRef"); }
    public RowId getRowId(String arg1) throws SQLException { throw notSupported("getRowId"); }
    public RowId getRowId(int arg1) throws SQLException { throw notSupported("getRowId"); }
    public SQLXML getSQLXML(String arg1) throws SQLException { throw notSupported("getSQLXML"); }
    public SQLXML getSQLXML(int arg1) throws SQLException { throw notSupported("getSQLXML"); }
    public String getNString(String arg1) throws SQLException { throw notSupported("getNString"); }
    public String getNString(int arg1) throws SQLException { return value(arg1).getString(Types.NVARCHAR, exceptions); }
    public String getString(String arg1) throws SQLException { throw notSupported("getString"); }
    public String getString(int arg1) throws SQLException { return value(arg1).getString(Types.VARCHAR, exceptions); }
    public Time getTime(String arg1) throws SQLException { throw notSupported("getTime"); }
    public Time getTime(String arg1, Calendar arg2) throws SQLException { throw notSupported("getTime"); }
    public Time getTime(int arg1) throws SQLException { return value(arg1).getTime(Types.TIME, exceptions); }
    public Time getTime(int arg1, Calendar arg2) throws SQLException { throw notSupported("getTime"); }
    public Timestamp getTimestamp(String arg1) throws SQLException { throw notSupported("getTimestamp"); }
    public Timestamp getTimestamp(String arg1, Calendar arg2) throws SQLException { throw notSupported("getTimestamp"); }
    public Timestamp getTimestamp(int arg1) throws SQLException { TimestampSource timestamp = value(arg1).getTimestamp(Types.TIMESTAMP, exceptions); return timestamp == null ? null : timestamp.toTimestamp(); }
    public Timestamp getTimestamp(int arg1, Calendar arg2) throws SQLException { throw notSupported("getTimestamp"); }
    public URL getURL(String arg1) throws SQLException { throw notSupported("getURL"); }
    public URL getURL(int arg1) throws SQLException { throw notSupported("getURL"); }
    public boolean getBoolean(String arg1) throws SQLException { throw notSupported("getBoolean"); }
    public boolean getBoolean(int arg1) throws SQLException { return value(arg1).getBoolean(exceptions); }
    public boolean wasNull() throws SQLException { return lastValue != null && lastValue.isNull(); }
    public byte getByte(String arg1) throws SQLException { throw notSupported("getByte"); }
    public byte getByte(int arg1) throws SQLException { return value(arg1).getByte(exceptions); }
    public byte[] getBytes(String arg1) throws SQLException { throw notSupported("getBytes"); }
    public byte[] getBytes(int arg1) throws SQLException { return value(arg1).getBytes(Types.BINARY, null, exceptions); }
    public double getDouble(String arg1) throws SQLException { throw notSupported("getDouble"); }
    public double getDouble(int arg1) throws SQLException { return value(arg1).getDouble(exceptions); }
    public float getFloat(String arg1) throws SQLException { throw notSupported("getFloat"); }
    public float getFloat(int arg1) throws SQLException { return value(arg1).getFloat(exceptions); }
    public int getInt(String arg1) throws SQLException { throw notSupported("getInt"); }
    public int getInt(int arg1) throws SQLException { return value(arg1).getInt(exceptions); }
    public long getLong(String arg1) throws SQLException { throw notSupported("getLong"); }
    public long getLong(int arg1) throws SQLException { return value(arg1).getLong(exceptions); }
    public short getShort(String arg1) throws SQLException { throw notSupported("getShort"); }
    public short getShort(int arg1) throws SQLException { return value(arg1).getShort(exceptions); }
    public void registerOutParameter(String arg1, int arg2) throws SQLException { throw notSupported("registerOutParameter"); }
    public void registerOutParameter(String arg1, int arg2, String arg3) throws SQLException { throw notSupported("registerOutParameter"); }
    public void registerOutParameter(String arg1, int arg2, int arg3) throws SQLException { throw notSupported("registerOutParameter"); }
    public void registerOutParameter(int arg1, int arg2) throws SQLException { register(arg1, arg2); }
    public void registerOutParameter(int arg1, int arg2, String arg3) throws SQLException { register(arg1, arg2); }
    public void registerOutParameter(int arg1, int arg2, int arg3) throws SQLException { register(arg1, arg2); parameter(arg1).scale = arg3; }
    public void setAsciiStream(String arg1, InputStream arg2) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setAsciiStream(String arg1, InputStream arg2, int arg3) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setAsciiStream(String arg1, InputStream arg2, long arg3) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBigDecimal(String arg1, BigDecimal arg2) throws SQLException { throw notSupported("setBigDecimal"); }
    public void setBinaryStream(String arg1, InputStream arg2) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setBinaryStream(String arg1, InputStream arg2, int arg3) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setBinaryStream(String arg1, InputStream arg2, long arg3) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setBlob(String arg1, Blob arg2) throws SQLException { throw notSupported("setBlob"); }
    public void setBlob(String arg1, InputStream arg2) throws SQLException { throw notSupported("setBlob"); }
    public void setBlob(String arg1, InputStream arg2, long arg3) throws SQLException { throw notSupported("setBlob"); }
    public void setBoolean(String arg1, boolean arg2) throws SQLException { throw notSupported("setBoolean"); }
    public void setByte(String arg1, byte arg2) throws SQLException { throw notSupported("setByte"); }
    public void setBytes(String arg1, byte[] arg2) throws SQLException { throw notSupported("setBytes"); }
    public void setCharacterStream(String arg1, Reader arg2) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setCharacterStream(String arg1, Reader arg2, int arg3) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setCharacterStream(String arg1, Reader arg2, long arg3) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setClob(String arg1, Clob arg2) throws SQLException { throw notSupported("setClob"); }
    public void setClob(String arg1, Reader arg2) throws SQLException { throw notSupported("setClob"); }
    public void setClob(String arg1, Reader arg2, long arg3) throws SQLException { throw notSupported("setClob"); }
    public void setDate(String arg1, Date arg2) throws SQLException { throw notSupported("setDate"); }
    public void setDate(String arg1, Date arg2, Calendar arg3) throws SQLException { throw notSupported("setDate"); }
    public void setDouble(String arg1, double arg2) throws SQLException { throw notSupported("setDouble"); }
    public void setFloat(String arg1, float arg2) throws SQLException { throw notSupported("setFloat"); }
    public void setInt(String arg1, int arg2) throws SQLException { throw notSupported("setInt"); }
    public void setLong(String arg1, long arg2) throws SQLException { throw notSupported("setLong"); }
    public void setNCharacterStream(String arg1, Reader arg2) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setNCharacterStream(String arg1, Reader arg2, long arg3) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setNClob(String arg1, NClob arg2) throws SQLException { throw notSupported("setNClob"); }
    public void setNClob(String arg1, Reader arg2) throws SQLException { throw notSupported("setNClob"); }
    public void setNClob(String arg1, Reader arg2, long arg3) throws SQLException { throw notSupported("setNClob"); }
    public void setNString(String arg1, String arg2) throws SQLException { throw notSupported("setNString"); }
    public void setNull(String arg1, int arg2) throws SQLException { throw notSupported("setNull"); }
    public void setNull(String arg1, int arg2, String arg3) throws SQLException { throw notSupported("setNull"); }
    public void setObject(String arg1, Object arg2) throws SQLException { throw notSupported("setObject"); }
    public void setObject(String arg1, Object arg2, int arg3) throws SQLException { throw notSupported("setObject"); }
    public void setObject(String arg1, Object arg2, int arg3, int arg4) throws SQLException { throw notSupported("setObject"); }
    public void setRowId(String arg1, RowId arg2) throws SQLException { throw notSupported("setRowId"); }
    public void setSQLXML(String arg1, SQLXML arg2) throws SQLException { throw notSupported("setSQLXML"); }
    public void setShort(String arg1, short arg2) throws SQLException { throw notSupported("setShort"); }
    public void setString(String arg1, String arg2) throws SQLException { throw notSupported("setString"); }
    public void setTime(String arg1, Time arg2) throws SQLException { throw notSupported("setTime"); }
    public void setTime(String arg1, Time arg2, Calendar arg3) throws SQLException { throw notSupported("setTime"); }
    public void setTimestamp(String arg1, Timestamp arg2) throws SQLException { throw notSupported("setTimestamp"); }
    public void setTimestamp(String arg1, Timestamp arg2, Calendar arg3) throws SQLException { throw notSupported("setTimestamp"); }
    public void setURL(String arg1, URL arg2) throws SQLException { throw notSupported("setURL"); }
}
