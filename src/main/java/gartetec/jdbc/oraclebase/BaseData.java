/*
 * The value of one column or parameter. Subclasses must supply copy and getString; every other
 * getter has a default that works from the text. The numeric getters go through getBigDecimal or
 * Double.parseDouble, and the date and time getters go through getTimestamp and
 * TimestampWithCalendar.valueOf. Text that does not parse gives error 6024. getObject picks one
 * getter by interface type code, after returning null for NULL.
 */
package gartetec.jdbc.oraclebase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import gartetec.oracleutil.CharsetConverter;

/**
 * The value of one column or parameter, of one internal type code. The getters that a type doesn't
 * override convert its text: a text that doesn't convert gives error 6024.
 */
public abstract class BaseData {

    /**
     * Starts true, so a fresh value reads as NULL until a subclass clears the flag; setNull sets
     * it back.
     */
    public boolean isNull = true;
    public int type;
    public BaseConnection connection;

    protected BaseData() {
    }

    protected BaseData(BaseConnection connection, int type) {
        this.connection = connection;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setNull() {
        isNull = true;
    }

    public abstract BaseData copy() throws SQLException;

    public void copyFrom(BaseData source) throws SQLException {
        // Copies only the null flag; subclasses are left to copy their own contents.
        isNull = source.isNull;
    }

    public void init(ColumnInfo column) throws SQLException {
    }

    public void describe(DescribeInfo info) throws SQLException {
    }

    public abstract String getString(int maxChars, ExceptionFactory exceptions) throws SQLException;

    public BigDecimal getBigDecimal(ExceptionFactory exceptions) throws SQLException {
        String s = getString(-1, exceptions);
        try {
            // The text is trimmed, so " 12 " parses as 12, and NULL text gives null.
            return s == null ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            throw exceptions.error(6024);
        }
    }

    public boolean getBoolean(ExceptionFactory exceptions) throws SQLException {
        BigDecimal d = getBigDecimal(exceptions);
        // NULL and zero give false and any other number gives true: "0.0" is false and "-3" is
        // true.
        return d != null && d.signum() != 0;
    }

    public byte getByte(ExceptionFactory exceptions) throws SQLException {
        // Narrowing keeps only the low bits: 300 becomes 44 as a byte.
        return (byte) getLong(exceptions);
    }

    public short getShort(ExceptionFactory exceptions) throws SQLException {
        return (short) getLong(exceptions);
    }

    public int getInt(ExceptionFactory exceptions) throws SQLException {
        return (int) getLong(exceptions);
    }

    public long getLong(ExceptionFactory exceptions) throws SQLException {
        BigDecimal d = getBigDecimal(exceptions);
        // longValue drops the fraction and wraps on overflow: 12.9 gives 12, and NULL gives 0.
        return d == null ? 0 : d.longValue();
    }

    public float getFloat(ExceptionFactory exceptions) throws SQLException {
        return (float) getDouble(exceptions);
    }

    public double getDouble(ExceptionFactory exceptions) throws SQLException {
        String s = getString(-1, exceptions);
        try {
            // Parsed apart from getBigDecimal, so "NaN" or "Infinity" is accepted here but gives
            // 6024 there; NULL gives 0.
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw exceptions.error(6024);
        }
    }

    /**
     * Only the binary types give bytes: 6008 for the others.
     */
    public byte[] getBytes(int maxLength, CharsetConverter converter, ExceptionFactory exceptions)
            throws SQLException {
        // BaseBinaryData overrides this; getBlob and getBinaryStream therefore also give 6008 for
        // values that are not binary.
        throw exceptions.error(6008);
    }

    public TimestampWithCalendar getTimestamp(int mode, ExceptionFactory exceptions) throws SQLException {
        String s = getString(-1, exceptions);
        try {
            // mode is not used here; trimmed text that TimestampWithCalendar.valueOf rejects with
            // IllegalArgumentException gives 6024.
            return s == null ? null : TimestampWithCalendar.valueOf(s.trim());
        } catch (IllegalArgumentException e) {
            throw exceptions.error(6024);
        }
    }

    public Date getDate(int mode, ExceptionFactory exceptions) throws SQLException {
        TimestampWithCalendar t = getTimestamp(mode, exceptions);
        return t == null ? null : Date.valueOf(t.timestamp.toLocalDateTime().toLocalDate());
    }

    public Time getTime(int mode, ExceptionFactory exceptions) throws SQLException {
        TimestampWithCalendar t = getTimestamp(mode, exceptions);
        return t == null ? null : Time.valueOf(t.timestamp.toLocalDateTime().toLocalTime());
    }

    /**
     * The date and time of the value as read in the calendar's time zone.
     */
    public Timestamp getTimestamp(Calendar calendar, ExceptionFactory exceptions) throws SQLException {
        // The text's date and time are read as wall-clock time in the calendar's zone, so midnight
        // read with a UTC+2 calendar becomes the instant two hours earlier in UTC.
        TimestampWithCalendar t = getTimestamp(-1, exceptions);
        return t == null ? null
                : Timestamp.from(t.timestamp.toLocalDateTime().atZone(calendar.getTimeZone().toZoneId()).toInstant());
    }

    /**
     * maxChars is not used; the date keeps the full instant from the calendar-adjusted timestamp.
     */
    public Date getDate(int maxChars, Calendar cal, ExceptionFactory exceptions) throws SQLException {
        Timestamp timestamp = getTimestamp(cal, exceptions);
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    public Time getTime(int maxChars, Calendar cal, ExceptionFactory exceptions) throws SQLException {
        Timestamp timestamp = getTimestamp(cal, exceptions);
        return timestamp == null ? null : new Time(timestamp.getTime());
    }

    public java.sql.Clob getClob(BaseConnection connection, ExceptionFactory exceptions) throws SQLException {
        String s = getString(-1, exceptions);
        // The whole text is wrapped, whatever its length.
        return s == null ? null : new ClobWrapper(s, connection, exceptions);
    }

    public java.sql.Blob getBlob(BaseConnection connection, ExceptionFactory exceptions) throws SQLException {
        byte[] bytes = getBytes(-1, null, exceptions);
        return bytes == null ? null : new BlobWrapper(bytes, connection, exceptions);
    }

    public InputStream getAsciiStream(int maxLength, BaseConnection connection, ExceptionFactory exceptions,
            boolean copy) throws SQLException {
        String s = getString(maxLength, exceptions);
        // Encoding as US-ASCII replaces each character outside ASCII with '?'.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    public Reader getCharacterStream(int maxLength, BaseConnection connection, ExceptionFactory exceptions,
            boolean copy) throws SQLException {
        String s = getString(maxLength, exceptions);
        return s == null ? null : new StringReader(s);
    }

    public InputStream getBinaryStream(int maxLength, BaseConnection connection, ExceptionFactory exceptions,
            boolean copy) throws SQLException {
        byte[] bytes = getBytes(maxLength, null, exceptions);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /**
     * The value as the Java object of interfaceType: 8 BigDecimal, 10 String, 11 Date, 12 Time,
     * 13 Timestamp, 2 or -999 bytes.
     */
    public Object getObject(int interfaceType, int scale, int maxChars, BaseConnection connection,
            ExceptionFactory exceptions) throws SQLException {
        // Checked first, so a NULL value never reaches a conversion that could fail.
        if (isNull) {
            return null;
        }
        switch (interfaceType) {
        case 8:
            return getBigDecimal(exceptions);
        case 11:
            return getDate(-1, exceptions);
        case 12:
            return getTime(-1, exceptions);
        case 13:
            // Returns only the Timestamp of the pair and drops the calendar.
            return getTimestamp(-1, exceptions).timestamp;
        case 2:
        case -999:
            return getBytes(-1, null, exceptions);
        // Every code not listed, including 10, falls through to the text, cut to maxChars by the
        // subclass's getString.
        default:
            return getString(maxChars, exceptions);
        }
    }
}
