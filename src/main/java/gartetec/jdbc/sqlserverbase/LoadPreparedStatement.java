/*
 * Wraps SQL text that carries ? markers in a command held by the underlying base statement, and
 * keeps the marker values in a ParameterSets sized to the command's parameter count. Setters write
 * a value and a JDBC type into row 0 of those sets through one checked helper. execute,
 * executeQuery and executeUpdate close earlier results and then run the command, and executeBatch
 * brackets its run with startBatch and endBatch. Streams are read whole into memory before they
 * are stored, and the metadata methods wrap what the base statement's describe calls return. Many
 * setter overloads only throw the driver's not-supported exception.
 */
package gartetec.jdbc.sqlserverbase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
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
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.UUID;

/**
 * The driver's prepared statement: SQL with ? markers, prepared once and executed with the parameter
 * values set at each execution.
 */
public class LoadPreparedStatement extends LoadStatement implements PreparedStatement {

    /**
     * Here statement is the constructor parameter, the base statement that will run the SQL; it
     * shadows the inherited statement field that the other methods use. The parameter storage gets
     * one slot per parameter the command counts. So for "a = ? AND b = ?" with a count of 2,
     * indexes 1 and 2 are valid, and markPrepared runs only after the command and its storage are
     * both in place.
     */
    LoadPreparedStatement(BaseConnection connection, BaseStatement statement, String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        super(connection, statement, resultSetType, resultSetConcurrency);
        SqlCommand command = new SqlCommand(sql);
        statement.setCommand(command);
        statement.parameterSets = new ParameterSets(command.getParameterCount());
        statement.markPrepared();
    }

    /**
     * Results of the previous execution are closed before the command runs again. executeQuery and
     * executeUpdate both go through here, so they close them as well.
     */
    public boolean execute() throws SQLException {
        closeResults();
        return executeCommand();
    }

    public ResultSet executeQuery() throws SQLException {
        return firstResultSet(execute());
    }

    public int executeUpdate() throws SQLException {
        return firstUpdateCount(execute());
    }

    /**
     * Every typed setter funnels through here, after the open check. Row 0 of the parameter sets
     * is the row the setters fill. An index outside 1 to that row's parameter count throws with
     * SQLState 07009, invalid descriptor index, and stores nothing: with two markers, index 0 and
     * index 3 both fail.
     */
    private void set(int index, int sqlType, Object value) throws SQLException {
        checkOpen();
        ResultRow row = statement.parameterSets.getRow(0);
        if (index < 1 || index > row.getParameterCount()) {
            throw new SQLException("Invalid parameter index " + index + ".", "07009");
        }
        // The type is stored beside the value because setNull passes only a type and a null value,
        // so the type stored here is all that describes such a parameter.
        row.getValue(index).sqlType = sqlType;
        row.getValue(index).value = value;
    }

    public void addBatch() throws SQLException {
        checkOpen();
        statement.parameterSets.addBatch();
    }

    @Override
    public void clearBatch() throws SQLException {
        statement.parameterSets.clearBatch();
    }

    /**
     * Runs the statement once for each parameter set added; see LoadStatement.executeBatch.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        // An empty batch returns an empty array without running anything, though earlier results
        // are still closed first. endBatch sits in finally, so it follows startBatch even when
        // executeBatchCommand throws.
        closeResults();
        if (statement.parameterSets.batchSize() == 0) {
            return new int[0];
        }
        statement.parameterSets.startBatch();
        try {
            return executeBatchCommand();
        } finally {
            statement.parameterSets.endBatch();
        }
    }

    /**
     * Only the values are cleared, and each slot keeps the JDBC type last set. A parameter cleared
     * after setInt therefore still carries INTEGER with a null value. Unlike set, no open check is
     * made here.
     */
    public void clearParameters() throws SQLException {
        ResultRow row = statement.parameterSets.getRow(0);
        for (int i = 1; i <= row.getParameterCount(); i++) {
            row.getValue(i).value = null;
        }
    }

    public void setNull(int index, int sqlType) throws SQLException {
        set(index, sqlType, null);
    }

    public void setBoolean(int index, boolean value) throws SQLException {
        set(index, Types.BIT, value);
    }

    public void setByte(int index, byte value) throws SQLException {
        set(index, Types.TINYINT, value);
    }

    public void setShort(int index, short value) throws SQLException {
        set(index, Types.SMALLINT, value);
    }

    public void setInt(int index, int value) throws SQLException {
        set(index, Types.INTEGER, value);
    }

    public void setLong(int index, long value) throws SQLException {
        set(index, Types.BIGINT, value);
    }

    public void setFloat(int index, float value) throws SQLException {
        set(index, Types.REAL, value);
    }

    public void setDouble(int index, double value) throws SQLException {
        set(index, Types.DOUBLE, value);
    }

    public void setBigDecimal(int index, BigDecimal value) throws SQLException {
        set(index, Types.DECIMAL, value);
    }

    public void setString(int index, String value) throws SQLException {
        set(index, Types.VARCHAR, value);
    }

    public void setNString(int index, String value) throws SQLException {
        set(index, Types.NVARCHAR, value);
    }

    public void setBytes(int index, byte[] value) throws SQLException {
        set(index, Types.VARBINARY, value);
    }

    public void setDate(int index, Date value) throws SQLException {
        set(index, Types.DATE, value);
    }

    public void setTime(int index, Time value) throws SQLException {
        set(index, Types.TIME, value);
    }

    public void setTimestamp(int index, Timestamp value) throws SQLException {
        set(index, Types.TIMESTAMP, value);
    }

    /**
     * The JDBC type follows the value's class; an OffsetDateTime is a datetimeoffset, a UUID a
     * uniqueidentifier.
     */
    public void setObject(int index, Object value) throws SQLException {
        // The chain tests classes in order and takes the first match. A null value, or any class
        // not listed such as String, falls through to VARCHAR. A UUID is among those and is stored
        // as its upper-case text, not as the UUID object. java.sql.Time and Timestamp do not
        // extend java.sql.Date, so the Date test does not catch them.
        int type = value instanceof Integer ? Types.INTEGER : value instanceof Short ? Types.SMALLINT
                : value instanceof Byte ? Types.TINYINT : value instanceof Long ? Types.BIGINT
                : value instanceof Boolean ? Types.BIT : value instanceof Float ? Types.REAL
                : value instanceof Double ? Types.DOUBLE : value instanceof BigDecimal ? Types.DECIMAL
                : value instanceof byte[] ? Types.VARBINARY : value instanceof Date ? Types.DATE
                : value instanceof Time ? Types.TIME : value instanceof Timestamp ? Types.TIMESTAMP
                : value instanceof OffsetDateTime ? Types.TIMESTAMP_WITH_TIMEZONE : Types.VARCHAR;
        set(index, type, value instanceof UUID ? value.toString().toUpperCase() : value);
    }

    /**
     * The length is ignored; the whole reader is read by the overload below.
     */
    public void setCharacterStream(int index, Reader reader, int length) throws SQLException {
        setCharacterStream(index, reader);
    }

    /**
     * The reader is drained into memory with transferTo and stored as one LONGVARCHAR string; it
     * is not closed here. An IOException is turned into a SQLException by the connection's
     * getExceptions object, and then no value is set.
     */
    public void setCharacterStream(int index, Reader reader) throws SQLException {
        StringWriter text = new StringWriter();
        try {
            reader.transferTo(text);
        } catch (IOException e) {
            throw connection.getExceptions().wrapIOException(e);
        }
        set(index, Types.LONGVARCHAR, text.toString());
    }

    /**
     * The length is ignored here too; the stream is read to its end.
     */
    public void setBinaryStream(int index, InputStream stream, int length) throws SQLException {
        setBinaryStream(index, stream);
    }

    /**
     * The bytes are gathered whole in memory and stored as LONGVARBINARY, so a large stream is
     * held entirely before execution. An IOException is wrapped the same way as for readers.
     */
    public void setBinaryStream(int index, InputStream stream) throws SQLException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            stream.transferTo(bytes);
        } catch (IOException e) {
            throw connection.getExceptions().wrapIOException(e);
        }
        set(index, Types.LONGVARBINARY, bytes.toByteArray());
    }

    /**
     * The columns of the result, described by the server before the statement runs; null for a
     * statement without rows.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        // A null from describe is passed back as null rather than wrapped in an empty metadata
        // object.
        checkOpen();
        ResultMetadata metadata = statement.describe(null);
        return metadata == null ? null : new LoadResultSetMetaData(metadata, connection.getExceptions());
    }

    /**
     * The types of the parameters, as the server infers them from the SQL.
     */
    public ParameterMetaData getParameterMetaData() throws SQLException {
        // The same LoadResultSetMetaData class wraps the parameter description, so one class
        // serves as both result and parameter metadata.
        checkOpen();
        return new LoadResultSetMetaData(statement.describeParameters(), connection.getExceptions());
    }

    /**
     * Makes the statement ready for the rows of a bulk load.
     */
    public void prepareForLoad() throws SQLException {
        statement.disableBulkLoad();
    }

    /**
     * A batch of one row, for databases loaded row by row.
     */
    public int[] executeRowBatch() throws SQLException {
        // Goes through executeBatch, so the empty-batch return and the startBatch and endBatch
        // bracketing apply here too.
        return executeBatch();
    }

    /**
     * Each overload from here to the end throws the driver's not-supported exception, among them
     * the long-length stream forms and the Calendar forms of the date setters. Callers must use
     * the int-length or no-length character and binary stream setters and the plain date setters
     * above.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw notSupported("setUnicodeStream"); }
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { throw notSupported("setObject"); }
    public void setRef(int parameterIndex, Ref x) throws SQLException { throw notSupported("setRef"); }
    public void setBlob(int parameterIndex, Blob x) throws SQLException { throw notSupported("setBlob"); }
    public void setClob(int parameterIndex, Clob x) throws SQLException { throw notSupported("setClob"); }
    public void setArray(int parameterIndex, Array x) throws SQLException { throw notSupported("setArray"); }
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { throw notSupported("setDate"); }
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { throw notSupported("setTime"); }
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { throw notSupported("setTimestamp"); }
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { throw notSupported("setNull"); }
    public void setURL(int parameterIndex, URL x) throws SQLException { throw notSupported("setURL"); }
    public void setRowId(int parameterIndex, RowId x) throws SQLException { throw notSupported("setRowId"); }
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setNClob(int parameterIndex, NClob value) throws SQLException { throw notSupported("setNClob"); }
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw notSupported("setClob"); }
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { throw notSupported("setBlob"); }
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw notSupported("setNClob"); }
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { throw notSupported("setSQLXML"); }
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { throw notSupported("setObject"); }
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setClob(int parameterIndex, Reader reader) throws SQLException { throw notSupported("setClob"); }
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { throw notSupported("setBlob"); }
    public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw notSupported("setNClob"); }
}
