/*
 * Keeps a DATE or TIMESTAMP as its raw server bytes and decodes them on demand into date and time
 * fields and nanoseconds, from which the getters build a java.sql.Timestamp. Bytes arrive from a
 * reply through readInto, which then hands the reader to the sink (so setSink must come first), or
 * from an object image through readBytes. writeState and readState carry the bytes as one int
 * each, led by the length. Every getter calls decode first, so the fields always follow the latest
 * bytes.
 */
package gartetec.jdbc.oracle;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Calendar;

import gartetec.jdbc.oracle.net8.ByteReader;
import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.ExceptionFactory;
import gartetec.jdbc.oraclebase.TimestampWithCalendar;
import gartetec.jdbc.oraclebase.ValueInput;
import gartetec.jdbc.oraclebase.ValueOutput;
import gartetec.oracleutil.UtilException;

/**
 * A DATE (type 156, 7 bytes) or TIMESTAMP (157, 11 bytes) in its Oracle image: century + 100, year of
 * the century + 100, month, day, hour + 1, minute + 1, second + 1, then nanoseconds big-endian. The
 * time is the one stored, read in the JVM's time zone. Subclasses read the zoned kinds.
 */
public class TimestampValue extends BaseData implements PacketWriter {

    byte[] data;
    int dataLength;
    int year;
    int month;
    int day;
    int hour;
    int minute;
    int second;
    /** Nanoseconds. */
    int auxValue;
    int sqlType;
    int cachedType = -1;
    Object cachedValue;
    char[] formatBuffer;
    Calendar calendar;

    TimestampValue(TimestampValue source) {
        super(source.connection, source.type);
        // The bytes are cloned so that the copy and the source never share one buffer.
        data = source.data.clone();
        dataLength = source.dataLength;
        sqlType = source.sqlType;
        isNull = source.isNull;
    }

    TimestampValue(OracleImplConnection connection, int type, ColumnInfo column, int byteLength) {
        super(connection.baseConnection, type);
        data = new byte[byteLength];
        sqlType = column.getSqlType();
    }

    ClosingAction sink;

    public void setSink(ClosingAction sink) {
        this.sink = sink;
    }

    public void readBytes(ByteReader in, int len) throws UtilException {
        // The buffer only grows: a 7-byte DATE image read into an 11-byte buffer leaves it 11
        // long, and dataLength tells how many bytes hold the value.
        data = new byte[Math.max(len, data.length)];
        in.readFully(data, 0, len);
        dataLength = len;
        isNull = len <= 0;
        cachedType = -1;
    }

    public void readInto(ResponseReader reader) throws UtilException, SQLException {
        // A negative length marks NULL; the reader is released only after the value is read.
        dataLength = reader.readBytes(data, 0, data.length);
        sink.release(reader);
        isNull = dataLength < 0;
        cachedType = -1;
    }

    Calendar createCalendar() {
        return Calendar.getInstance();
    }

    Calendar getCalendar() {
        if (calendar == null) {
            calendar = createCalendar();
        }
        return calendar;
    }

    void decode() {
        // Worked example: bytes 120 and 124 give (120 - 100) * 100 + 124 - 100 = 2024. The month
        // is kept zero-based, as Calendar.set takes it; the LocalDateTime path adds 1 back.
        year = ((data[0] & 0xff) - 100) * 100 + (data[1] & 0xff) - 100;
        month = data[2] - 1;
        day = data[3];
        hour = data[4] - 1;
        minute = data[5] - 1;
        second = data[6] - 1;
        // A 7-byte DATE has no nanoseconds, so they are 0.
        auxValue = dataLength > 7 ? ConvertedValue.signedInt(data, 7) + 0x80000000 : 0;
    }

    /**
     * A DATE as yyyy-mm-dd hh:mm:ss, a TIMESTAMP as Timestamp.toString gives it.
     */
    String format() {
        Timestamp timestamp = getTimestamp(null);
        // Cutting at 19 drops the fraction that Timestamp.toString adds, so "2024-03-05
        // 10:20:30.0" becomes "2024-03-05 10:20:30".
        return type == 156 ? timestamp.toString().substring(0, 19) : timestamp.toString();
    }

    @Override
    public String getString(int maxChars, ExceptionFactory exceptions) throws SQLException {
        return isNull ? null : format();
    }

    public Timestamp getTimestamp(ExceptionFactory exceptions) {
        if (isNull) {
            return null;
        }
        decode();
        return Timestamp.valueOf(LocalDateTime.of(year, month + 1, day, hour, minute, second, auxValue));
    }

    @Override
    public Timestamp getTimestamp(Calendar cal, ExceptionFactory exceptions) throws SQLException {
        if (isNull) {
            return null;
        }
        decode();
        // Clearing first stops fields such as milliseconds from carrying over from an earlier use
        // of the calendar; the calendar's own time zone then reads the fields.
        cal.clear();
        cal.set(year, month, day, hour, minute, second);
        Timestamp timestamp = new Timestamp(cal.getTimeInMillis());
        timestamp.setNanos(auxValue);
        return timestamp;
    }

    @Override
    public TimestampWithCalendar getTimestamp(int mode, ExceptionFactory exceptions) throws SQLException {
        return isNull ? null : new TimestampWithCalendar(getTimestamp(exceptions), null);
    }

    public void writeState(ValueOutput output) throws SQLException {
        output.writeInt(isNull ? -1 : dataLength);
        for (int i = 0; i < dataLength; i++) {
            output.writeInt(data[i]);
        }
    }

    public void readState(ValueInput input) throws SQLException {
        // Precondition: data must already hold dataLength bytes. A negative length reads no bytes
        // and marks the value NULL.
        dataLength = input.readInt();
        isNull = dataLength < 0;
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) input.readInt();
        }
        cachedType = -1;
    }

    @Override
    public void copyFrom(BaseData source) throws SQLException {
        super.copyFrom(source);
        TimestampValue value = (TimestampValue) source;
        data = value.data.clone();
        dataLength = value.dataLength;
        cachedType = -1;
    }

    @Override
    public BaseData copy() throws SQLException {
        return new TimestampValue(this);
    }
}
