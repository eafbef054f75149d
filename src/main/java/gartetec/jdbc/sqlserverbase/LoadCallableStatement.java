/*
 * Runs JDBC procedure calls on the prepared-statement machinery it extends. The constructor
 * rewrites a call escape to EXEC form with toExec. When the text begins EXEC ? =, it turns the
 * first marker into the output @RETURN_VALUE. registerOutParameter marks parameters of the first
 * parameter row as outputs. Each index-based getter that reads a value goes through value, which
 * first reads any pending results with getMoreResults, then wraps the parameter in an ObjectData
 * kept in lastValue for wasNull. Accessors and setters by parameter name, and the index-based
 * getters that do not call value, throw through notSupported.
 */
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

    /**
     * Group 1 is the optional "? =" and group 2 the procedure name, which stops at whitespace, "("
     * or "}". Group 3 is the text inside the parentheses, matched greedily up to the last ")"
     * before the closing brace. Example: {? = call dbo.p(?, 'a')} gives "? = ", dbo.p and "?,
     * 'a'". CASE_INSENSITIVE accepts CALL, and DOTALL lets the arguments span lines.
     */
    static final Pattern CALL = Pattern.compile("\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+([^\\s(}]+)\\s*(?:\\((.*)\\))?\\s*\\}\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches EXEC or EXECUTE, in any case, followed by a ? = marker, whether the caller wrote it
     * or toExec produced it from a {? = call ...} escape; any text may follow.
     */
    static final Pattern RETURN_VALUE = Pattern.compile("\\s*EXEC(?:UTE)?\\s+\\?\\s*=.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The connection's BaseCursor, passed to every BaseData getter for the errors its conversions
     * raise.
     */
    final BaseCursor exceptions;
    /**
     * Holds the value the latest index-based getter read. It stays null until one runs, so wasNull
     * answers false before any read.
     */
    BaseData lastValue;

    LoadCallableStatement(BaseConnection connection, BaseStatement statement, String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        // The superclass gets the rewritten text, so its parameter rows are laid out for the EXEC
        // form, where the return marker is the first ?.
        super(connection, statement, toExec(sql), resultSetType, resultSetConcurrency);
        exceptions = connection.getExceptions();
        // toExec is applied again to the original SQL and gives the same text. Direction 2 makes
        // the return status an output only. This step needs row 0 of the parameter sets to exist
        // once the superclass has been built.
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
        // Example: {? = call p(?)} becomes EXEC ? = p ?, and {call p} becomes "EXEC p " with a
        // trailing space, since group 3 is null. Only the outer parentheses are dropped; the
        // arguments are kept as written. SQL that is not a whole call escape, such as SELECT 1, is
        // returned unchanged.
        Matcher call = CALL.matcher(sql);
        return !call.matches() ? sql : "EXEC " + (call.group(1) != null ? "? = " : "") + call.group(2) + " "
                + (call.group(3) == null ? "" : call.group(3));
    }

    /**
     * Only the first parameter row is read, so registrations and outputs concern the first
     * parameter set. An index below 1, or past the row's parameter count, fails with SQLSTATE
     * 07009. checkOpen runs before the index test.
     */
    private CellValue parameter(int index) throws SQLException {
        checkOpen();
        ResultRow row = statement.parameterSets.getRow(0);
        if (index < 1 || index > row.getParameterCount()) {
            throw new SQLException("Invalid parameter index " + index + ".", "07009");
        }
        return row.getValue(index);
    }

    /**
     * OR-ing 2 turns an input parameter (1) into input and output (3) and leaves an output-only
     * one (2) as it is, so registering twice changes nothing more. The registered type is taken
     * only while no value is set, so a parameter that already has a value keeps the type stored
     * with it.
     */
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
        // After execute, each getMoreResults call steps past the current result set or update
        // count until none is left (resultSet null and updateCount -1), because the outputs arrive
        // after the results. Before execute the loop does not run, and the cell's current value is
        // wrapped as it is. Every call builds a new ObjectData and replaces lastValue.
        CellValue cell = parameter(index);
        while (executed && (resultSet != null || updateCount != -1)) {
            getMoreResults();
        }
        lastValue = new ObjectData(connection, cell.sqlType, cell.value);
        return lastValue;
    }

/**
 * Accessors by parameter name, and getObject with a target class, throw through notSupported; only
 * parameter indexes are served.
 */
public <T> T getObject(String parameterName, Class<T> type) throws SQLException { throw notSupported("getObject"); }
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { throw notSupported("getObject"); }
    public Array getArray(String parameterName) throws SQLException { throw notSupported("getArray"); }
    public Array getArray(int parameterIndex) throws SQLException { throw notSupported("getArray"); }
    public BigDecimal getBigDecimal(String parameterName) throws SQLException { throw notSupported("getBigDecimal"); }
    /**
     * Index-based getters read through value, then convert with the BaseData getter; the form with
     * a scale below is not supported.
     */
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException { return value(parameterIndex).getBigDecimal(exceptions); }
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException { throw notSupported("getBigDecimal"); }
    public Blob getBlob(String parameterName) throws SQLException { throw notSupported("getBlob"); }
    public Blob getBlob(int parameterIndex) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(String parameterName) throws SQLException { throw notSupported("getClob"); }
    public Clob getClob(int parameterIndex) throws SQLException { throw notSupported("getClob"); }
    public Date getDate(String parameterName) throws SQLException { throw notSupported("getDate"); }
    public Date getDate(String parameterName, Calendar cal) throws SQLException { throw notSupported("getDate"); }
    /**
     * Types.DATE is passed as the requested type; the Calendar forms throw.
     */
    public Date getDate(int parameterIndex) throws SQLException { return value(parameterIndex).getDate(Types.DATE, exceptions); }
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException { throw notSupported("getDate"); }
    public NClob getNClob(String parameterName) throws SQLException { throw notSupported("getNClob"); }
    public NClob getNClob(int parameterIndex) throws SQLException { throw notSupported("getNClob"); }
    public Object getObject(String parameterName) throws SQLException { throw notSupported("getObject"); }
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    /**
     * Returns what ObjectData.getObject gives for the cell's value; the form with a type map
     * throws.
     */
    public Object getObject(int parameterIndex) throws SQLException { return value(parameterIndex).getObject(); }
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public Reader getCharacterStream(String parameterName) throws SQLException { throw notSupported("getCharacterStream"); }
    public Reader getCharacterStream(int parameterIndex) throws SQLException { throw notSupported("getCharacterStream"); }
    public Reader getNCharacterStream(String parameterName) throws SQLException { throw notSupported("getNCharacterStream"); }
    public Reader getNCharacterStream(int parameterIndex) throws SQLException { throw notSupported("getNCharacterStream"); }
    public Ref getRef(String parameterName) throws SQLException { throw notSupported("getRef"); }
    public Ref getRef(int parameterIndex) throws SQLException { throw notSupported("getRef"); }
    public RowId getRowId(String parameterName) throws SQLException { throw notSupported("getRowId"); }
    public RowId getRowId(int parameterIndex) throws SQLException { throw notSupported("getRowId"); }
    public SQLXML getSQLXML(String parameterName) throws SQLException { throw notSupported("getSQLXML"); }
    public SQLXML getSQLXML(int parameterIndex) throws SQLException { throw notSupported("getSQLXML"); }
    public String getNString(String parameterName) throws SQLException { throw notSupported("getNString"); }
    /**
     * Types.NVARCHAR is requested here, and Types.VARCHAR by getString below.
     */
    public String getNString(int parameterIndex) throws SQLException { return value(parameterIndex).getString(Types.NVARCHAR, exceptions); }
    public String getString(String parameterName) throws SQLException { throw notSupported("getString"); }
    public String getString(int parameterIndex) throws SQLException { return value(parameterIndex).getString(Types.VARCHAR, exceptions); }
    public Time getTime(String parameterName) throws SQLException { throw notSupported("getTime"); }
    public Time getTime(String parameterName, Calendar cal) throws SQLException { throw notSupported("getTime"); }
    public Time getTime(int parameterIndex) throws SQLException { return value(parameterIndex).getTime(Types.TIME, exceptions); }
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException { throw notSupported("getTime"); }
    public Timestamp getTimestamp(String parameterName) throws SQLException { throw notSupported("getTimestamp"); }
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { throw notSupported("getTimestamp"); }
    /**
     * A null TimestampSource gives a null Timestamp; otherwise toTimestamp converts it.
     */
    public Timestamp getTimestamp(int parameterIndex) throws SQLException { TimestampSource timestamp = value(parameterIndex).getTimestamp(Types.TIMESTAMP, exceptions); return timestamp == null ? null : timestamp.toTimestamp(); }
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException { throw notSupported("getTimestamp"); }
    public URL getURL(String parameterName) throws SQLException { throw notSupported("getURL"); }
    public URL getURL(int parameterIndex) throws SQLException { throw notSupported("getURL"); }
    public boolean getBoolean(String parameterName) throws SQLException { throw notSupported("getBoolean"); }
    public boolean getBoolean(int parameterIndex) throws SQLException { return value(parameterIndex).getBoolean(exceptions); }
    /**
     * Reports on lastValue, so it covers only the latest index-based getter that went through
     * value.
     */
    public boolean wasNull() throws SQLException { return lastValue != null && lastValue.isNull(); }
    public byte getByte(String parameterName) throws SQLException { throw notSupported("getByte"); }
    public byte getByte(int parameterIndex) throws SQLException { return value(parameterIndex).getByte(exceptions); }
    public byte[] getBytes(String parameterName) throws SQLException { throw notSupported("getBytes"); }
    /**
     * Types.BINARY is requested, with null for the getter's second argument.
     */
    public byte[] getBytes(int parameterIndex) throws SQLException { return value(parameterIndex).getBytes(Types.BINARY, null, exceptions); }
    public double getDouble(String parameterName) throws SQLException { throw notSupported("getDouble"); }
    public double getDouble(int parameterIndex) throws SQLException { return value(parameterIndex).getDouble(exceptions); }
    public float getFloat(String parameterName) throws SQLException { throw notSupported("getFloat"); }
    public float getFloat(int parameterIndex) throws SQLException { return value(parameterIndex).getFloat(exceptions); }
    public int getInt(String parameterName) throws SQLException { throw notSupported("getInt"); }
    public int getInt(int parameterIndex) throws SQLException { return value(parameterIndex).getInt(exceptions); }
    public long getLong(String parameterName) throws SQLException { throw notSupported("getLong"); }
    public long getLong(int parameterIndex) throws SQLException { return value(parameterIndex).getLong(exceptions); }
    public short getShort(String parameterName) throws SQLException { throw notSupported("getShort"); }
    public short getShort(int parameterIndex) throws SQLException { return value(parameterIndex).getShort(exceptions); }
    /**
     * Registration by parameter name is not supported.
     */
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException { throw notSupported("registerOutParameter"); }
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException { throw notSupported("registerOutParameter"); }
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException { throw notSupported("registerOutParameter"); }
    /**
     * Only the output bit and, when no value is set, the type are kept.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException { register(parameterIndex, sqlType); }
    /**
     * The type name is not kept, so this registers the same way as the two-argument form.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException { register(parameterIndex, sqlType); }
    /**
     * The scale is stored after register, so the index is checked twice, and a bad index fails
     * before anything changes.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException { register(parameterIndex, sqlType); parameter(parameterIndex).scale = scale; }
    /**
     * Setters by parameter name all throw; values are set by index, with the setters this class
     * inherits.
     */
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { throw notSupported("setBigDecimal"); }
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setBlob(String parameterName, Blob x) throws SQLException { throw notSupported("setBlob"); }
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException { throw notSupported("setBlob"); }
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException { throw notSupported("setBlob"); }
    public void setBoolean(String parameterName, boolean x) throws SQLException { throw notSupported("setBoolean"); }
    public void setByte(String parameterName, byte x) throws SQLException { throw notSupported("setByte"); }
    public void setBytes(String parameterName, byte[] x) throws SQLException { throw notSupported("setBytes"); }
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setClob(String parameterName, Clob x) throws SQLException { throw notSupported("setClob"); }
    public void setClob(String parameterName, Reader reader) throws SQLException { throw notSupported("setClob"); }
    public void setClob(String parameterName, Reader reader, long length) throws SQLException { throw notSupported("setClob"); }
    public void setDate(String parameterName, Date x) throws SQLException { throw notSupported("setDate"); }
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { throw notSupported("setDate"); }
    public void setDouble(String parameterName, double x) throws SQLException { throw notSupported("setDouble"); }
    public void setFloat(String parameterName, float x) throws SQLException { throw notSupported("setFloat"); }
    public void setInt(String parameterName, int x) throws SQLException { throw notSupported("setInt"); }
    public void setLong(String parameterName, long x) throws SQLException { throw notSupported("setLong"); }
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setNClob(String parameterName, NClob value) throws SQLException { throw notSupported("setNClob"); }
    public void setNClob(String parameterName, Reader reader) throws SQLException { throw notSupported("setNClob"); }
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException { throw notSupported("setNClob"); }
    public void setNString(String parameterName, String value) throws SQLException { throw notSupported("setNString"); }
    public void setNull(String parameterName, int sqlType) throws SQLException { throw notSupported("setNull"); }
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { throw notSupported("setNull"); }
    public void setObject(String parameterName, Object x) throws SQLException { throw notSupported("setObject"); }
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { throw notSupported("setObject"); }
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { throw notSupported("setObject"); }
    public void setRowId(String parameterName, RowId x) throws SQLException { throw notSupported("setRowId"); }
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException { throw notSupported("setSQLXML"); }
    public void setShort(String parameterName, short x) throws SQLException { throw notSupported("setShort"); }
    public void setString(String parameterName, String x) throws SQLException { throw notSupported("setString"); }
    public void setTime(String parameterName, Time x) throws SQLException { throw notSupported("setTime"); }
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { throw notSupported("setTime"); }
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException { throw notSupported("setTimestamp"); }
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { throw notSupported("setTimestamp"); }
    /**
     * The last of the by-name setters, which throws like the others.
     */
    public void setURL(String parameterName, URL val) throws SQLException { throw notSupported("setURL"); }
}
