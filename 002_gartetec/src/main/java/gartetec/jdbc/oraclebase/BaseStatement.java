package gartetec.jdbc.oraclebase;

import java.sql.Array;
import java.sql.Blob;
import java.util.Calendar;
import java.sql.Clob;
import java.io.InputStream;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.io.Reader;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLXML;
import java.net.URL;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

/**
 * A prepared statement: its SQL with ? markers, run on the server with the values set. A value goes as
 * text, bytes (byte[]) or NULL, and the server converts it to the type the SQL needs.
 */
public class BaseStatement extends CoreStatement implements PreparedStatement {

    final String sql;
    Object[] parameters = new Object[0];

    BaseStatement(BaseConnection connection, String sql) {
        super(connection);
        this.sql = sql;
    }

    void set(int index, Object value) throws SQLException {
        checkOpen();
        if (index < 1) {
            throw new SQLException("Parameter index " + index + " out of range", "07009");
        }
        if (index > parameters.length) {
            parameters = Arrays.copyOf(parameters, index);
        }
        parameters[index - 1] = value;
    }

    public boolean execute() throws SQLException {
        return run(sql, parameters);
    }

    public ResultSet executeQuery() throws SQLException {
        if (!run(sql, parameters)) {
            throw noResultSet();
        }
        return resultSet;
    }

    public int executeUpdate() throws SQLException {
        run(sql, parameters);
        return Math.max(updateCount, 0);
    }

    public void clearParameters() throws SQLException {
        checkOpen();
        parameters = new Object[0];
    }

    public void setNull(int index, int sqlType) throws SQLException { set(index, null); }
    public void setString(int index, String value) throws SQLException { set(index, value); }
    public void setNString(int index, String value) throws SQLException { set(index, value); }
    public void setBoolean(int index, boolean value) throws SQLException { set(index, value ? "1" : "0"); }
    public void setByte(int index, byte value) throws SQLException { set(index, String.valueOf(value)); }
    public void setShort(int index, short value) throws SQLException { set(index, String.valueOf(value)); }
    public void setInt(int index, int value) throws SQLException { set(index, String.valueOf(value)); }
    public void setLong(int index, long value) throws SQLException { set(index, String.valueOf(value)); }
    public void setFloat(int index, float value) throws SQLException { set(index, String.valueOf(value)); }
    public void setDouble(int index, double value) throws SQLException { set(index, String.valueOf(value)); }
    public void setBytes(int index, byte[] value) throws SQLException { set(index, value); }

    public void setBigDecimal(int index, BigDecimal value) throws SQLException {
        set(index, value == null ? null : value.toPlainString());
    }

    public void setDate(int index, Date value) throws SQLException {
        set(index, value == null ? null : value.toString());
    }

    public void setTime(int index, Time value) throws SQLException {
        set(index, value == null ? null : value.toString());
    }

    public void setTimestamp(int index, Timestamp value) throws SQLException {
        set(index, value == null ? null : value.toString());
    }

    /**
     * byte[] goes as bytes, a Boolean as 1 or 0, anything else as its text.
     */
    public void setObject(int index, Object value) throws SQLException {
        if (value instanceof Boolean) {
            setBoolean(index, (Boolean) value);
        } else if (value instanceof BigDecimal) {
            setBigDecimal(index, (BigDecimal) value);
        } else {
            set(index, value == null || value instanceof byte[] ? value : value.toString());
        }
    }

    public void setObject(int index, Object value, int sqlType) throws SQLException {
        setObject(index, sqlType == Types.NULL ? null : value);
    }
    public void addBatch() throws SQLException { throw notSupported("addBatch"); }
    public ResultSetMetaData getMetaData() throws SQLException { throw notSupported("getMetaData"); }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw notSupported("getParameterMetaData"); }
    public void setArray(int a0, Array a1) throws SQLException { throw notSupported("setArray"); }
    public void setAsciiStream(int a0, InputStream a1) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setAsciiStream(int a0, InputStream a1, int a2) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setAsciiStream(int a0, InputStream a1, long a2) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(int a0, InputStream a1) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setBinaryStream(int a0, InputStream a1, long a2) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setBinaryStream(int a0, InputStream a1, int a2) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setBlob(int a0, Blob a1) throws SQLException { throw notSupported("setBlob"); }
    public void setBlob(int a0, InputStream a1) throws SQLException { throw notSupported("setBlob"); }
    public void setBlob(int a0, InputStream a1, long a2) throws SQLException { throw notSupported("setBlob"); }
    public void setCharacterStream(int a0, Reader a1) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setCharacterStream(int a0, Reader a1, int a2) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setClob(int a0, Clob a1) throws SQLException { throw notSupported("setClob"); }
    public void setClob(int a0, Reader a1) throws SQLException { throw notSupported("setClob"); }
    public void setClob(int a0, Reader a1, long a2) throws SQLException { throw notSupported("setClob"); }
    public void setDate(int a0, Date a1, Calendar a2) throws SQLException { throw notSupported("setDate"); }
    public void setNCharacterStream(int a0, Reader a1) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setNCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setNClob(int a0, Reader a1) throws SQLException { throw notSupported("setNClob"); }
    public void setNClob(int a0, NClob a1) throws SQLException { throw notSupported("setNClob"); }
    public void setNClob(int a0, Reader a1, long a2) throws SQLException { throw notSupported("setNClob"); }
    public void setNull(int a0, int a1, String a2) throws SQLException { throw notSupported("setNull"); }
    public void setObject(int a0, Object a1, int a2, int a3) throws SQLException { throw notSupported("setObject"); }
    public void setRef(int a0, Ref a1) throws SQLException { throw notSupported("setRef"); }
    public void setRowId(int a0, RowId a1) throws SQLException { throw notSupported("setRowId"); }
    public void setSQLXML(int a0, SQLXML a1) throws SQLException { throw notSupported("setSQLXML"); }
    public void setTime(int a0, Time a1, Calendar a2) throws SQLException { throw notSupported("setTime"); }
    public void setTimestamp(int a0, Timestamp a1, Calendar a2) throws SQLException { throw notSupported("setTimestamp"); }
    public void setURL(int a0, URL a1) throws SQLException { throw notSupported("setURL"); }
    public void setUnicodeStream(int a0, InputStream a1, int a2) throws SQLException { throw notSupported("setUnicodeStream"); }
}
