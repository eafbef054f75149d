/*
 * Binds parameters and runs one SQL text through CoreStatement.run. Every setter ends in
 * setParameterInternal, which checks that the statement is open and the index is at least 1 and
 * rejects JDBC types the server lacks. It then stores a value type code, the JDBC type and a scale
 * on that index's ParamValue, and a changed JDBC type marks the ParamList dirty. execute,
 * executeQuery and executeUpdate run with the current ParamList. addBatch queues what copyInputs
 * returns, and executeBatch runs those sets in order, then drops them. initialize must run before
 * any other call, since it sets connection, errors, params and context.
 */
package gartetec.jdbc.oraclebase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A prepared statement: its SQL with ? markers, run on the server with the parameters set. A value goes
 * as text or bytes, and the server converts it to the type the SQL needs.
 */
public class BaseStatement extends CoreStatement implements PreparedStatement {

    /**
     * Set only by initialize and passed as it stands to run on every execution.
     */
    String sql;
    /**
     * Setters change entries inside this list; only initialize replaces the list itself.
     */
    ParamList params;
    /**
     * One entry per addBatch call. executeBatch empties it when done, even on failure, and
     * clearBatch empties it at any time.
     */
    final List<ParamList> batch = new ArrayList<>();

    /**
     * Leaves every field but batch unset; initialize must be called before use, since setters and
     * run read fields only it sets.
     */
    BaseStatement() {
    }

    /**
     * Forward-only, read-only, with no generated keys asked for.
     */
    BaseStatement(BaseConnection connection, String sql) {
        initialize(connection, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, false, null, null);
    }

    void initialize(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency,
            boolean generatedKeys, int[] keyIndexes, String[] keyNames) {
        this.connection = connection;
        // The exception factory is fetched once and kept for all later errors from this statement.
        this.errors = connection.getExceptions();
        this.sql = sql;
        // A new, empty ParamList on each initialize, so a reused object starts with no values.
        this.params = new ParamList(connection);
        this.context = new ConnectionContext(connection.implementation, this);
    }

    public boolean execute() throws SQLException {
        return run(sql, params);
    }

    public ResultSet executeQuery() throws SQLException {
        // A false from run is taken as no result set and turned into the noResultSet error instead
        // of a null.
        if (!run(sql, params)) {
            throw noResultSet();
        }
        return resultSet;
    }

    public int executeUpdate() throws SQLException {
        run(sql, params);
        // A negative update count is reported as 0, e.g. -1 gives 0.
        return Math.max(updateCount, 0);
    }

    public void addBatch() throws SQLException {
        checkOpen();
        // Queues what params.copyInputs returns now; params stays bound for building the next set.
        batch.add(params.copyInputs());
    }

    public void clearBatch() throws SQLException {
        // No open check: it only empties the list.
        batch.clear();
    }

    /**
     * Runs the statement once for each parameter set added; the update counts in order (a call has
     * none).
     */
    public int[] executeBatch() throws SQLException {
        checkOpen();
        // Sized before running, so an empty batch returns an empty array without calling run.
        int[] counts = new int[batch.size()];
        try {
            for (int i = 0; i < counts.length; i++) {
                // Each run uses a queued set, not params, so values bound after the last addBatch
                // are not run.
                run(sql, batch.get(i));
                // A negative count becomes SUCCESS_NO_INFO; e.g. counts 1, -1 and 4 come back as
                // 1, SUCCESS_NO_INFO and 4.
                counts[i] = updateCount < 0 ? SUCCESS_NO_INFO : updateCount;
            }
        } finally {
            // Cleared in finally, so after a failure at one set the rest are dropped too, and the
            // counts for earlier sets are not returned.
            batch.clear();
        }
        return counts;
    }

    public void clearParameters() throws SQLException {
        checkOpen();
        // Only marks the ParamList cleared; what that does to its entries is left to ParamList.
        params.markCleared(true);
    }

    /**
     * Only BOOLEAN changes: to BIT, as the server has no boolean.
     */
    int mapSqlType(int sqlType) {
        // BOOLEAN (16) becomes BIT (-7), and every other code passes through, e.g. 4 stays 4. Only
        // the four-argument setObject calls this; setBoolean passes BIT itself.
        return sqlType == 16 ? -7 : sqlType;
    }

    /**
     * Types the server has no values of give 6003.
     */
    void validateType(int sqlType) throws SQLException {
        // By java.sql.Types these are DATALINK (70), ROWID (-8), JAVA_OBJECT (2000), DISTINCT
        // (2001) and REF (2006). The message names the number, e.g. "java.sql.Types 70". This runs
        // before the ParamValue is looked up, so a rejected call leaves the index as it was.
        if (sqlType == 70 || sqlType == -8 || sqlType == 2000 || sqlType == 2001 || sqlType == 2006) {
            throw errors.error(6003, new String[] {"java.sql.Types " + sqlType});
        }
    }

    Object convertValue(Object value, long scale) {
        // Every setObject value passes through here with its scale, not only numbers; the
        // primitive setters pass -1.
        return ValueUtils.toNumber(value, scale);
    }

    boolean isNationalType(int sqlType) {
        // True for NVARCHAR (-9), NCHAR (-15), LONGNVARCHAR (-16) and NCLOB (2011).
        return sqlType == -9 || sqlType == -15 || sqlType == -16 || sqlType == 2011;
    }

    void setParameterInternal(int index, Object value, int valueType, int sqlType, int scale) throws SQLException {
        checkOpen();
        // Indexes start at 1; 0 or a negative index gives 6010 with SQLState 07009.
        if (index < 1) {
            throw errors.error(6010, "07009");
        }
        validateType(sqlType);
        // Found or made only after every check passes, so a failing call creates no entry.
        ParamValue param = params.findOrCreate(index);
        // Dirty is set only when the JDBC type differs from the stored one. For example, setInt
        // then setString on one index (4, then 12) marks it, but setInt twice doesn't.
        if (param.sqlType != sqlType) {
            param.sqlType = sqlType;
            params.dirty = true;
        }
        param.setValue(valueType, value);
        // Stored last: -1 from every setter except setObject given an explicit scale.
        param.scale = scale;
    }

    /**
     * The value type code for a null comes from ValueUtils.toReadType of the JDBC type, as there
     * is no value to inspect.
     */
    public void setNull(int index, int sqlType) throws SQLException { setParameterInternal(index, null, ValueUtils.toReadType(sqlType), sqlType, -1); }
    /**
     * typeName is not used.
     */
    public void setNull(int index, int sqlType, String typeName) throws SQLException { setNull(index, sqlType); }
    /**
     * setString and setNString both store value type 10 and differ only in the JDBC type: VARCHAR
     * (12) against NVARCHAR (-9).
     */
    public void setString(int index, String value) throws SQLException { setParameterInternal(index, value, 10, 12, -1); }
    public void setNString(int index, String value) throws SQLException { setParameterInternal(index, value, 10, -9, -1); }
    /**
     * The primitive setters box the value, pass it through convertValue with scale -1 and store
     * value type 8. Each keeps its own JDBC type: BIT, TINYINT, SMALLINT, INTEGER, BIGINT, REAL or
     * DOUBLE.
     */
    public void setBoolean(int index, boolean value) throws SQLException { setParameterInternal(index, convertValue(value, -1), 8, -7, -1); }
    public void setByte(int index, byte value) throws SQLException { setParameterInternal(index, convertValue(value, -1), 8, -6, -1); }
    public void setShort(int index, short value) throws SQLException { setParameterInternal(index, convertValue(value, -1), 8, 5, -1); }
    public void setInt(int index, int value) throws SQLException { setParameterInternal(index, convertValue(value, -1), 8, 4, -1); }
    public void setLong(int index, long value) throws SQLException { setParameterInternal(index, convertValue(value, -1), 8, -5, -1); }
    public void setFloat(int index, float value) throws SQLException { setParameterInternal(index, convertValue(value, -1), 8, 7, -1); }
    public void setDouble(int index, double value) throws SQLException { setParameterInternal(index, convertValue(value, -1), 8, 8, -1); }
    /**
     * The BigDecimal is stored as given, without convertValue, as DECIMAL (3).
     */
    public void setBigDecimal(int index, BigDecimal value) throws SQLException { setParameterInternal(index, value, 8, 3, -1); }
    /**
     * VARBINARY (-3) with value type 2; a null array binds null.
     */
    public void setBytes(int index, byte[] value) throws SQLException { setParameterInternal(index, value, 2, -3, -1); }
    /**
     * TIME (92) with value type 12.
     */
    public void setTime(int index, Time value) throws SQLException { setParameterInternal(index, value, 12, 92, -1); }
    /**
     * The time is first shifted by ValueUtils.adjustTime for the calendar, then bound like a plain
     * Time.
     */
    public void setTime(int index, Time value, Calendar calendar) throws SQLException { setTime(index, ValueUtils.adjustTime(value, calendar, true)); }

    public void setDate(int index, Date value, Calendar calendar) throws SQLException {
        // The date's millisecond value goes into a TimestampWithCalendar with the calendar, as
        // value type 13 and DATE (91). A null date binds null rather than a wrapper.
        setParameterInternal(index, value == null ? null : new TimestampWithCalendar(new Timestamp(value.getTime()), calendar), 13, 91, -1);
    }

    public void setTimestamp(int index, Timestamp value, Calendar calendar) throws SQLException {
        // Same wrapping as setDate, as TIMESTAMP (93).
        setParameterInternal(index, value == null ? null : new TimestampWithCalendar(value, calendar), 13, 93, -1);
    }

    /**
     * The null calendar is carried inside the TimestampWithCalendar.
     */
    public void setDate(int index, Date value) throws SQLException { setDate(index, value, null); }
    public void setTimestamp(int index, Timestamp value) throws SQLException { setTimestamp(index, value, null); }

    public void setObject(int index, Object value) throws SQLException {
        // A value ValueUtils.typeOf can't type gets OTHER (1111); any other value gets 0, which
        // the four-argument form treats as "derive the JDBC type from the value".
        setObject(index, value, ValueUtils.typeOf(value) == 0 ? 1111 : 0, -1);
    }

    public void setObject(int index, Object value, int sqlType) throws SQLException {
        // Scale -1, the same as giving none.
        setObject(index, value, sqlType, -1);
    }

    /**
     * A Clob, Blob or stream is read whole; a value that can't be bound gives 6033.
     */
    public void setObject(int index, Object value, int sqlType, int scale) throws SQLException {
        // BOOLEAN is mapped before typeOf sees the type.
        sqlType = mapSqlType(sqlType);
        int type = ValueUtils.typeOf(value, sqlType);
        // Checked before the Clob, Blob and stream cases, so a value typeOf rejects gives 6033
        // even if it is one of those.
        if (type == 0) {
            throw errors.error(6033);
        } else if (value instanceof Clob) {
            // The requested sqlType isn't passed on: Clob and Reader go as LONGVARCHAR (-1), Blob
            // and InputStream as LONGVARBINARY (-4), with length -1.
            setCharacterStream(index, ((Clob) value).getCharacterStream(), -1L);
        } else if (value instanceof Blob) {
            setBinaryStream(index, ((Blob) value).getBinaryStream(), -1L);
        } else if (value instanceof Reader) {
            setCharacterStream(index, (Reader) value, -1L);
        } else if (value instanceof InputStream) {
            setBinaryStream(index, (InputStream) value, -1L);
        } else {
            // Timestamp and Date become a TimestampWithCalendar with no calendar and value type
            // 13, whatever typeOf gave.
            if (value instanceof Timestamp || value instanceof Date) {
                value = new TimestampWithCalendar(new Timestamp(((java.util.Date) value).getTime()), null);
                type = 13;
            }
            // With sqlType 0 the JDBC type is ServerInfo.typeCodeOf of the value type, e.g.
            // typeCodeOf(13) for a date; a given sqlType is kept.
            setParameterInternal(index, convertValue(value, scale), type, sqlType == 0 ? ServerInfo.typeCodeOf(type) : sqlType, scale);
        }
    }

    public void setBinaryStream(int index, InputStream stream, long length) throws SQLException {
        InputStreamWrapper wrapper = null;
        if (stream != null) {
            // The wrapper is made and started now, in the setter, not at execute; a null stream
            // binds null with no wrapper.
            wrapper = new InputStreamWrapper(stream, length, connection, errors);
            wrapper.start();
        }
        // Value type 14 as LONGVARBINARY (-4).
        setParameterInternal(index, wrapper, 14, -4, -1);
    }

    public void setAsciiStream(int index, InputStream stream, long length) throws SQLException {
        InputStreamWrapper wrapper = null;
        if (stream != null) {
            wrapper = new InputStreamWrapper(stream, length, connection, errors);
            wrapper.start();
        }
        // Value type 15 as LONGVARCHAR (-1).
        setParameterInternal(index, wrapper, 15, -1, -1);
    }

    void setCharacterStream(int index, Reader reader, long length, int sqlType) throws SQLException {
        ReaderWrapper wrapper = null;
        if (reader != null) {
            wrapper = new ReaderWrapper(reader, length, connection, errors);
            // load is called here, during the setter, not at execute.
            wrapper.load();
        }
        // Value type 18 with the JDBC type the caller chose.
        setParameterInternal(index, wrapper, 18, sqlType, -1);
    }

    /**
     * Plain character streams bind as LONGVARCHAR (-1) and national ones as LONGNVARCHAR (-16).
     */
    public void setCharacterStream(int index, Reader reader, long length) throws SQLException { setCharacterStream(index, reader, length, -1); }
    public void setNCharacterStream(int index, Reader reader, long length) throws SQLException { setCharacterStream(index, reader, length, -16); }
    /**
     * A missing length becomes -1, and an int length is widened to long unchanged.
     */
    public void setBinaryStream(int index, InputStream stream) throws SQLException { setBinaryStream(index, stream, -1L); }
    public void setBinaryStream(int index, InputStream stream, int length) throws SQLException { setBinaryStream(index, stream, (long) length); }
    public void setAsciiStream(int index, InputStream stream) throws SQLException { setAsciiStream(index, stream, -1L); }
    public void setAsciiStream(int index, InputStream stream, int length) throws SQLException { setAsciiStream(index, stream, (long) length); }
    public void setCharacterStream(int index, Reader reader) throws SQLException { setCharacterStream(index, reader, -1L); }
    public void setCharacterStream(int index, Reader reader, int length) throws SQLException { setCharacterStream(index, reader, (long) length); }
    public void setNCharacterStream(int index, Reader reader) throws SQLException { setNCharacterStream(index, reader, -1L); }
    /**
     * Goes through setObject with CLOB (2005), which reads the Clob's character stream and binds
     * it as LONGVARCHAR.
     */
    public void setClob(int index, Clob value) throws SQLException { setObject(index, value, 2005, -1); }
    public void setClob(int index, Reader reader) throws SQLException { setCharacterStream(index, reader, -1L); }
    public void setClob(int index, Reader reader, long length) throws SQLException { setCharacterStream(index, reader, length); }
    /**
     * An NClob given as a Reader goes as a national character stream, while setNClob with an NClob
     * object throws.
     */
    public void setNClob(int index, Reader reader) throws SQLException { setNCharacterStream(index, reader, -1L); }
    public void setNClob(int index, Reader reader, long length) throws SQLException { setNCharacterStream(index, reader, length); }
    /**
     * Goes through setObject with BLOB (2004) and ends as a LONGVARBINARY stream.
     */
    public void setBlob(int index, Blob value) throws SQLException { setObject(index, value, 2004, -1); }
    public void setBlob(int index, InputStream stream) throws SQLException { setBinaryStream(index, stream, -1L); }
    public void setBlob(int index, InputStream stream, long length) throws SQLException { setBinaryStream(index, stream, length); }
    /**
     * From here on every method throws the error notSupported builds for its own name, including
     * the getters and the setters that take a parameter name.
     */
    public ResultSetMetaData getMetaData() throws SQLException { throw notSupported("getMetaData"); }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw notSupported("getParameterMetaData"); }
    public void setArray(int parameterIndex, Array x) throws SQLException { throw notSupported("setArray"); }
    public void setNClob(int parameterIndex, NClob value) throws SQLException { throw notSupported("setNClob"); }
    public void setRef(int parameterIndex, Ref x) throws SQLException { throw notSupported("setRef"); }
    public void setRowId(int parameterIndex, RowId x) throws SQLException { throw notSupported("setRowId"); }
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { throw notSupported("setSQLXML"); }
    public void setURL(int parameterIndex, URL x) throws SQLException { throw notSupported("setURL"); }
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw notSupported("setUnicodeStream"); }
    public NClob getNClob(String parameterName) throws SQLException { throw notSupported("getNClob"); }
    public NClob getNClob(int parameterIndex) throws SQLException { throw notSupported("getNClob"); }
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { throw notSupported("getObject"); }
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException { throw notSupported("getObject"); }
    public RowId getRowId(int parameterIndex) throws SQLException { throw notSupported("getRowId"); }
    public RowId getRowId(String parameterName) throws SQLException { throw notSupported("getRowId"); }
    public SQLXML getSQLXML(String parameterName) throws SQLException { throw notSupported("getSQLXML"); }
    public SQLXML getSQLXML(int parameterIndex) throws SQLException { throw notSupported("getSQLXML"); }
    public void setNClob(String parameterName, NClob value) throws SQLException { throw notSupported("setNClob"); }
    public void setRowId(String parameterName, RowId x) throws SQLException { throw notSupported("setRowId"); }
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException { throw notSupported("setSQLXML"); }
}
