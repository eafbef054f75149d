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
 * The JDBC statement of a procedure call: the statement engine looks up the procedure's parameters;
 * the OUT and INOUT values and the return value come back in the parameters' holders. Operations that
 * no job of the driver reaches throw 6003.
 */
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement {

    private boolean wasNull;

    BaseCallableStatement(BaseConnection connection, String sql, BaseStatement statement) throws SQLException {
        super(connection, sql, statement);
    }

    private ValueHolder holder(int index) throws SQLException {
        if (index < 1 || index > params.getCount()) {
            throw new SQLException("No parameter " + index, "07009");
        }
        return params.getHolder(index, 4) != null ? params.getHolder(index, 4) : params.getHolder(index, 2);
    }

    public void registerOutParameter(int index, int sqlType) throws SQLException {
        if (holder(index) == null) {
            params.setHolder(index, 2, new ValueHolder(connection));
        }
        holder(index).sqlType = sqlType;
    }

    public void registerOutParameter(int index, int sqlType, int scale) throws SQLException {
        registerOutParameter(index, sqlType);
    }

    public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException {
        registerOutParameter(index, sqlType);
    }

    private BaseData out(int index) throws SQLException {
        ValueHolder holder = holder(index);
        if (holder == null) {
            throw new SQLException("Parameter " + index + " is not registered as OUT", "07009");
        }
        BaseData value = holder.getData() == null ? new DescriptorValue(null) : holder.getData();
        wasNull = value.isNull();
        return value;
    }

    public boolean wasNull() { return wasNull; }
    public String getString(int index) throws SQLException { return out(index).getString(index, null); }
    public boolean getBoolean(int index) throws SQLException { return out(index).getLong() != 0; }
    public short getShort(int index) throws SQLException { return (short) out(index).getLong(); }
    public int getInt(int index) throws SQLException { return (int) out(index).getLong(); }
    public long getLong(int index) throws SQLException { return out(index).getLong(); }
    public float getFloat(int index) throws SQLException { return (float) out(index).getDouble(); }
    public double getDouble(int index) throws SQLException { return out(index).getDouble(); }
    public BigDecimal getBigDecimal(int index) throws SQLException { return out(index).getBigDecimal(); }
    public byte[] getBytes(int index) throws SQLException { return out(index).getBytes(-1, null, null); }
    public Date getDate(int index) throws SQLException { return out(index).getDate(index, null); }
    public Time getTime(int index) throws SQLException { return out(index).getTime(index, null); }
    public Timestamp getTimestamp(int index) throws SQLException { return out(index).getTimestamp(null); }

    public Object getObject(int index) throws SQLException {
        Object value = out(index).getObject();
        return value instanceof BaseTimestamp ? ((BaseTimestamp) value).toTimestamp() : value;
    }
    public byte getByte(int a0) throws SQLException { throw notSupported("getByte"); }
    public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw notSupported("getBigDecimal"); }
    public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { throw notSupported("getObject"); }
    public Ref getRef(int a0) throws SQLException { throw notSupported("getRef"); }
    public Blob getBlob(int a0) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(int a0) throws SQLException { throw notSupported("getClob"); }
    public Array getArray(int a0) throws SQLException { throw notSupported("getArray"); }
    public Date getDate(int a0, Calendar a1) throws SQLException { throw notSupported("getDate"); }
    public Time getTime(int a0, Calendar a1) throws SQLException { throw notSupported("getTime"); }
    public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { throw notSupported("getTimestamp"); }
    public void registerOutParameter(String a0, int a1) throws SQLException { throw notSupported("registerOutParameter"); }
    public void registerOutParameter(String a0, int a1, int a2) throws SQLException { throw notSupported("registerOutParameter"); }
    public void registerOutParameter(String a0, int a1, String a2) throws SQLException { throw notSupported("registerOutParameter"); }
    public URL getURL(int a0) throws SQLException { throw notSupported("getURL"); }
    public void setURL(String a0, URL a1) throws SQLException { throw notSupported("setURL"); }
    public void setNull(String a0, int a1) throws SQLException { throw notSupported("setNull"); }
    public void setBoolean(String a0, boolean a1) throws SQLException { throw notSupported("setBoolean"); }
    public void setByte(String a0, byte a1) throws SQLException { throw notSupported("setByte"); }
    public void setShort(String a0, short a1) throws SQLException { throw notSupported("setShort"); }
    public void setInt(String a0, int a1) throws SQLException { throw notSupported("setInt"); }
    public void setLong(String a0, long a1) throws SQLException { throw notSupported("setLong"); }
    public void setFloat(String a0, float a1) throws SQLException { throw notSupported("setFloat"); }
    public void setDouble(String a0, double a1) throws SQLException { throw notSupported("setDouble"); }
    public void setBigDecimal(String a0, BigDecimal a1) throws SQLException { throw notSupported("setBigDecimal"); }
    public void setString(String a0, String a1) throws SQLException { throw notSupported("setString"); }
    public void setBytes(String a0, byte[] a1) throws SQLException { throw notSupported("setBytes"); }
    public void setDate(String a0, Date a1) throws SQLException { throw notSupported("setDate"); }
    public void setTime(String a0, Time a1) throws SQLException { throw notSupported("setTime"); }
    public void setTimestamp(String a0, Timestamp a1) throws SQLException { throw notSupported("setTimestamp"); }
    public void setAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setObject(String a0, Object a1, int a2, int a3) throws SQLException { throw notSupported("setObject"); }
    public void setObject(String a0, Object a1, int a2) throws SQLException { throw notSupported("setObject"); }
    public void setObject(String a0, Object a1) throws SQLException { throw notSupported("setObject"); }
    public void setCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setDate(String a0, Date a1, Calendar a2) throws SQLException { throw notSupported("setDate"); }
    public void setTime(String a0, Time a1, Calendar a2) throws SQLException { throw notSupported("setTime"); }
    public void setTimestamp(String a0, Timestamp a1, Calendar a2) throws SQLException { throw notSupported("setTimestamp"); }
    public void setNull(String a0, int a1, String a2) throws SQLException { throw notSupported("setNull"); }
    public String getString(String a0) throws SQLException { throw notSupported("getString"); }
    public boolean getBoolean(String a0) throws SQLException { throw notSupported("getBoolean"); }
    public byte getByte(String a0) throws SQLException { throw notSupported("getByte"); }
    public short getShort(String a0) throws SQLException { throw notSupported("getShort"); }
    public int getInt(String a0) throws SQLException { throw notSupported("getInt"); }
    public long getLong(String a0) throws SQLException { throw notSupported("getLong"); }
    public float getFloat(String a0) throws SQLException { throw notSupported("getFloat"); }
    public double getDouble(String a0) throws SQLException { throw notSupported("getDouble"); }
    public byte[] getBytes(String a0) throws SQLException { throw notSupported("getBytes"); }
    public Date getDate(String a0) throws SQLException { throw notSupported("getDate"); }
    public Time getTime(String a0) throws SQLException { throw notSupported("getTime"); }
    public Timestamp getTimestamp(String a0) throws SQLException { throw notSupported("getTimestamp"); }
    public Object getObject(String a0) throws SQLException { throw notSupported("getObject"); }
    public BigDecimal getBigDecimal(String a0) throws SQLException { throw notSupported("getBigDecimal"); }
    public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { throw notSupported("getObject"); }
    public Ref getRef(String a0) throws SQLException { throw notSupported("getRef"); }
    public Blob getBlob(String a0) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(String a0) throws SQLException { throw notSupported("getClob"); }
    public Array getArray(String a0) throws SQLException { throw notSupported("getArray"); }
    public Date getDate(String a0, Calendar a1) throws SQLException { throw notSupported("getDate"); }
    public Time getTime(String a0, Calendar a1) throws SQLException { throw notSupported("getTime"); }
    public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { throw notSupported("getTimestamp"); }
    public URL getURL(String a0) throws SQLException { throw notSupported("getURL"); }
    public RowId getRowId(int a0) throws SQLException { throw notSupported("getRowId"); }
    public RowId getRowId(String a0) throws SQLException { throw notSupported("getRowId"); }
    public void setRowId(String a0, RowId a1) throws SQLException { throw notSupported("setRowId"); }
    public void setNString(String a0, String a1) throws SQLException { throw notSupported("setNString"); }
    public void setNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setNClob(String a0, NClob a1) throws SQLException { throw notSupported("setNClob"); }
    public void setClob(String a0, Reader a1, long a2) throws SQLException { throw notSupported("setClob"); }
    public void setBlob(String a0, InputStream a1, long a2) throws SQLException { throw notSupported("setBlob"); }
    public void setNClob(String a0, Reader a1, long a2) throws SQLException { throw notSupported("setNClob"); }
    public NClob getNClob(int a0) throws SQLException { throw notSupported("getNClob"); }
    public NClob getNClob(String a0) throws SQLException { throw notSupported("getNClob"); }
    public void setSQLXML(String a0, SQLXML a1) throws SQLException { throw notSupported("setSQLXML"); }
    public SQLXML getSQLXML(int a0) throws SQLException { throw notSupported("getSQLXML"); }
    public SQLXML getSQLXML(String a0) throws SQLException { throw notSupported("getSQLXML"); }
    public String getNString(int a0) throws SQLException { throw notSupported("getNString"); }
    public String getNString(String a0) throws SQLException { throw notSupported("getNString"); }
    public Reader getNCharacterStream(int a0) throws SQLException { throw notSupported("getNCharacterStream"); }
    public Reader getNCharacterStream(String a0) throws SQLException { throw notSupported("getNCharacterStream"); }
    public Reader getCharacterStream(int a0) throws SQLException { throw notSupported("getCharacterStream"); }
    public Reader getCharacterStream(String a0) throws SQLException { throw notSupported("getCharacterStream"); }
    public void setBlob(String a0, Blob a1) throws SQLException { throw notSupported("setBlob"); }
    public void setClob(String a0, Clob a1) throws SQLException { throw notSupported("setClob"); }
    public void setAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setAsciiStream(String a0, InputStream a1) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(String a0, InputStream a1) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setCharacterStream(String a0, Reader a1) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setNCharacterStream(String a0, Reader a1) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setClob(String a0, Reader a1) throws SQLException { throw notSupported("setClob"); }
    public void setBlob(String a0, InputStream a1) throws SQLException { throw notSupported("setBlob"); }
    public void setNClob(String a0, Reader a1) throws SQLException { throw notSupported("setNClob"); }
    public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw notSupported("getObject"); }
    public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw notSupported("getObject"); }
}
