/*
 * Reads the OUT and INOUT parameters of a procedure call by 1-based index. registerOutParameter
 * makes sure a parameter has a ValueHolder, creating one in slot 2 of the inherited parameter set
 * when none exists, and records the JDBC type on it. Once the call has run, each typed getter goes
 * through out(). out() finds the holder, turns missing data into a null DescriptorValue and
 * records wasNull before the getter converts the value. A getter therefore needs an earlier
 * registration of the same index. The by-name methods and the stream, LOB and Calendar getters all
 * throw.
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
 * The JDBC statement of a procedure call: the statement engine looks up the procedure's parameters;
 * the OUT and INOUT values and the return value come back in the parameters' holders. Operations that
 * no job of the driver reaches throw 6003.
 */
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement {

    /**
     * Every out() call sets this, so it answers for the getter called last, not for a chosen
     * index.
     */
    private boolean wasNull;

    /**
     * The constructor is package-private, and all setup is done by the prepared-statement
     * constructor.
     */
    BaseCallableStatement(BaseConnection connection, String sql, BaseStatement statement) throws SQLException {
        super(connection, sql, statement);
    }

    /**
     * Checks the index against the parameter count and raises 07009 outside 1..count. It then
     * returns the holder in slot 4 if there is one, else the holder in slot 2, else null.
     * Registration and reading both go through here, so they pick the same holder.
     */
    private ValueHolder holder(int index) throws SQLException {
        if (index < 1 || index > params.getCount()) {
            throw new SQLException("No parameter " + index, "07009");
        }
        return params.getHolder(index, 4) != null ? params.getHolder(index, 4) : params.getHolder(index, 2);
    }

    public void registerOutParameter(int index, int sqlType) throws SQLException {
        // A holder is created in slot 2 only when neither slot has one. Registering the same index
        // again reuses that holder and only replaces its sqlType.
        if (holder(index) == null) {
            params.setHolder(index, 2, new ValueHolder(connection));
        }
        // The holder is looked up again so the type lands on the one holder() now prefers: the new
        // holder or an existing slot-4 holder.
        holder(index).sqlType = sqlType;
    }

    public void registerOutParameter(int index, int sqlType, int scale) throws SQLException {
        // The scale is not kept; only the JDBC type is recorded.
        registerOutParameter(index, sqlType);
    }

    public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException {
        // The type name is not kept either; only the JDBC type is recorded.
        registerOutParameter(index, sqlType);
    }

    private BaseData out(int index) throws SQLException {
        ValueHolder holder = holder(index);
        // With no holder in either slot, reading this parameter is an error (07009) rather than a
        // null result.
        if (holder == null) {
            throw new SQLException("Parameter " + index + " is not registered as OUT", "07009");
        }
        // A holder with no data yet reads as a null DescriptorValue, so every getter below always
        // has an object to convert.
        BaseData value = holder.getData() == null ? new DescriptorValue(null) : holder.getData();
        wasNull = value.isNull();
        return value;
    }

    /**
     * Returns false until some getter has run.
     */
    public boolean wasNull() { return wasNull; }
    /**
     * Each typed getter converts the holder's value. The integer getters read it as a long and
     * narrow it by cast, so getShort on 70000 gives 4464 and getInt keeps only the low 32 bits.
     */
    public String getString(int index) throws SQLException { return out(index).getString(index, null); }
    /**
     * Any nonzero value is true.
     */
    public boolean getBoolean(int index) throws SQLException { return out(index).getLong() != 0; }
    public short getShort(int index) throws SQLException { return (short) out(index).getLong(); }
    public int getInt(int index) throws SQLException { return (int) out(index).getLong(); }
    public long getLong(int index) throws SQLException { return out(index).getLong(); }
    /**
     * The value is narrowed from double, so any precision beyond float's is lost.
     */
    public float getFloat(int index) throws SQLException { return (float) out(index).getDouble(); }
    public double getDouble(int index) throws SQLException { return out(index).getDouble(); }
    /**
     * getLong, getDouble and getBigDecimal return the data object's own conversion without
     * changing it.
     */
    public BigDecimal getBigDecimal(int index) throws SQLException { return out(index).getBigDecimal(); }
    public byte[] getBytes(int index) throws SQLException { return out(index).getBytes(-1, null, null); }
    public Date getDate(int index) throws SQLException { return out(index).getDate(index, null); }
    public Time getTime(int index) throws SQLException { return out(index).getTime(index, null); }
    public Timestamp getTimestamp(int index) throws SQLException { return out(index).getTimestamp(null); }

    public Object getObject(int index) throws SQLException {
        Object value = out(index).getObject();
        // BaseTimestamp values become java.sql.Timestamp so the caller gets a standard JDBC type.
        // Every other value is returned exactly as the holder has it.
        return value instanceof BaseTimestamp ? ((BaseTimestamp) value).toTimestamp() : value;
    }
    /**
     * From here on, each method throws through notSupported and passes its own name. The
     * index-based byte, scaled-decimal, type-map, REF, LOB, ARRAY and Calendar getters come first.
     */
    public byte getByte(int index) throws SQLException { throw notSupported("getByte"); }
    public BigDecimal getBigDecimal(int index, int scale) throws SQLException { throw notSupported("getBigDecimal"); }
    public Object getObject(int index, Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public Ref getRef(int index) throws SQLException { throw notSupported("getRef"); }
    public Blob getBlob(int index) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(int index) throws SQLException { throw notSupported("getClob"); }
    public Array getArray(int index) throws SQLException { throw notSupported("getArray"); }
    public Date getDate(int index, Calendar cal) throws SQLException { throw notSupported("getDate"); }
    public Time getTime(int index, Calendar cal) throws SQLException { throw notSupported("getTime"); }
    public Timestamp getTimestamp(int index, Calendar cal) throws SQLException { throw notSupported("getTimestamp"); }
    /**
     * Parameters cannot be registered by name; only the index forms above create holders.
     */
    public void registerOutParameter(String name, int sqlType) throws SQLException { throw notSupported("registerOutParameter"); }
    public void registerOutParameter(String name, int sqlType, int scale) throws SQLException { throw notSupported("registerOutParameter"); }
    public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException { throw notSupported("registerOutParameter"); }
    public URL getURL(int index) throws SQLException { throw notSupported("getURL"); }
    /**
     * Every by-name setter throws, so no value can be bound by parameter name in this class.
     */
    public void setURL(String name, URL x) throws SQLException { throw notSupported("setURL"); }
    public void setNull(String name, int sqlType) throws SQLException { throw notSupported("setNull"); }
    public void setBoolean(String name, boolean x) throws SQLException { throw notSupported("setBoolean"); }
    public void setByte(String name, byte x) throws SQLException { throw notSupported("setByte"); }
    public void setShort(String name, short x) throws SQLException { throw notSupported("setShort"); }
    public void setInt(String name, int x) throws SQLException { throw notSupported("setInt"); }
    public void setLong(String name, long x) throws SQLException { throw notSupported("setLong"); }
    public void setFloat(String name, float x) throws SQLException { throw notSupported("setFloat"); }
    public void setDouble(String name, double x) throws SQLException { throw notSupported("setDouble"); }
    public void setBigDecimal(String name, BigDecimal x) throws SQLException { throw notSupported("setBigDecimal"); }
    public void setString(String name, String x) throws SQLException { throw notSupported("setString"); }
    public void setBytes(String name, byte[] x) throws SQLException { throw notSupported("setBytes"); }
    public void setDate(String name, Date x) throws SQLException { throw notSupported("setDate"); }
    public void setTime(String name, Time x) throws SQLException { throw notSupported("setTime"); }
    public void setTimestamp(String name, Timestamp x) throws SQLException { throw notSupported("setTimestamp"); }
    public void setAsciiStream(String name, InputStream x, int length) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(String name, InputStream x, int length) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setObject(String name, Object x, int sqlType, int scaleOrLength) throws SQLException { throw notSupported("setObject"); }
    public void setObject(String name, Object x, int sqlType) throws SQLException { throw notSupported("setObject"); }
    public void setObject(String name, Object x) throws SQLException { throw notSupported("setObject"); }
    public void setCharacterStream(String name, Reader x, int length) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setDate(String name, Date x, Calendar cal) throws SQLException { throw notSupported("setDate"); }
    public void setTime(String name, Time x, Calendar cal) throws SQLException { throw notSupported("setTime"); }
    public void setTimestamp(String name, Timestamp x, Calendar cal) throws SQLException { throw notSupported("setTimestamp"); }
    public void setNull(String name, int sqlType, String typeName) throws SQLException { throw notSupported("setNull"); }
    /**
     * The by-name getters throw as well, even for a parameter registered by index, because nothing
     * here maps names to indexes.
     */
    public String getString(String name) throws SQLException { throw notSupported("getString"); }
    public boolean getBoolean(String name) throws SQLException { throw notSupported("getBoolean"); }
    public byte getByte(String name) throws SQLException { throw notSupported("getByte"); }
    public short getShort(String name) throws SQLException { throw notSupported("getShort"); }
    public int getInt(String name) throws SQLException { throw notSupported("getInt"); }
    public long getLong(String name) throws SQLException { throw notSupported("getLong"); }
    public float getFloat(String name) throws SQLException { throw notSupported("getFloat"); }
    public double getDouble(String name) throws SQLException { throw notSupported("getDouble"); }
    public byte[] getBytes(String name) throws SQLException { throw notSupported("getBytes"); }
    public Date getDate(String name) throws SQLException { throw notSupported("getDate"); }
    public Time getTime(String name) throws SQLException { throw notSupported("getTime"); }
    public Timestamp getTimestamp(String name) throws SQLException { throw notSupported("getTimestamp"); }
    public Object getObject(String name) throws SQLException { throw notSupported("getObject"); }
    public BigDecimal getBigDecimal(String name) throws SQLException { throw notSupported("getBigDecimal"); }
    public Object getObject(String name, Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public Ref getRef(String name) throws SQLException { throw notSupported("getRef"); }
    public Blob getBlob(String name) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(String name) throws SQLException { throw notSupported("getClob"); }
    public Array getArray(String name) throws SQLException { throw notSupported("getArray"); }
    public Date getDate(String name, Calendar cal) throws SQLException { throw notSupported("getDate"); }
    public Time getTime(String name, Calendar cal) throws SQLException { throw notSupported("getTime"); }
    public Timestamp getTimestamp(String name, Calendar cal) throws SQLException { throw notSupported("getTimestamp"); }
    public URL getURL(String name) throws SQLException { throw notSupported("getURL"); }
    /**
     * The RowId, national-character, SQLXML and character-stream getters throw for both index and
     * name.
     */
    public RowId getRowId(int index) throws SQLException { throw notSupported("getRowId"); }
    public RowId getRowId(String name) throws SQLException { throw notSupported("getRowId"); }
    public void setRowId(String name, RowId x) throws SQLException { throw notSupported("setRowId"); }
    public void setNString(String name, String x) throws SQLException { throw notSupported("setNString"); }
    public void setNCharacterStream(String name, Reader x, long length) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setNClob(String name, NClob x) throws SQLException { throw notSupported("setNClob"); }
    public void setClob(String name, Reader reader, long length) throws SQLException { throw notSupported("setClob"); }
    public void setBlob(String name, InputStream inputStream, long length) throws SQLException { throw notSupported("setBlob"); }
    public void setNClob(String name, Reader reader, long length) throws SQLException { throw notSupported("setNClob"); }
    public NClob getNClob(int index) throws SQLException { throw notSupported("getNClob"); }
    public NClob getNClob(String name) throws SQLException { throw notSupported("getNClob"); }
    public void setSQLXML(String name, SQLXML x) throws SQLException { throw notSupported("setSQLXML"); }
    public SQLXML getSQLXML(int index) throws SQLException { throw notSupported("getSQLXML"); }
    public SQLXML getSQLXML(String name) throws SQLException { throw notSupported("getSQLXML"); }
    public String getNString(int index) throws SQLException { throw notSupported("getNString"); }
    public String getNString(String name) throws SQLException { throw notSupported("getNString"); }
    public Reader getNCharacterStream(int index) throws SQLException { throw notSupported("getNCharacterStream"); }
    public Reader getNCharacterStream(String name) throws SQLException { throw notSupported("getNCharacterStream"); }
    public Reader getCharacterStream(int index) throws SQLException { throw notSupported("getCharacterStream"); }
    public Reader getCharacterStream(String name) throws SQLException { throw notSupported("getCharacterStream"); }
    /**
     * The remaining by-name LOB and stream setters throw in the same way.
     */
    public void setBlob(String name, Blob x) throws SQLException { throw notSupported("setBlob"); }
    public void setClob(String name, Clob x) throws SQLException { throw notSupported("setClob"); }
    public void setAsciiStream(String name, InputStream x, long length) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(String name, InputStream x, long length) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setCharacterStream(String name, Reader x, long length) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setAsciiStream(String name, InputStream x) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(String name, InputStream x) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setCharacterStream(String name, Reader x) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setNCharacterStream(String name, Reader x) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setClob(String name, Reader reader) throws SQLException { throw notSupported("setClob"); }
    public void setBlob(String name, InputStream inputStream) throws SQLException { throw notSupported("setBlob"); }
    public void setNClob(String name, Reader reader) throws SQLException { throw notSupported("setNClob"); }
    /**
     * Typed getObject throws for index and name alike; only the untyped getObject above returns
     * values.
     */
    public <T> T getObject(int index, Class<T> type) throws SQLException { throw notSupported("getObject"); }
    public <T> T getObject(String name, Class<T> type) throws SQLException { throw notSupported("getObject"); }
}
