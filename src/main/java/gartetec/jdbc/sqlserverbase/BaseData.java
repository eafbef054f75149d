/*
 * Holds a column or parameter value and converts it to what a JDBC getter asks for. A subclass
 * keeps isNull up to date and returns the value from getObject. Each getter here starts from
 * getObject: numeric getters go through getNumber, date and time getters through toTimestamp and
 * inCalendar, and text through getString. For NULL, primitive getters return 0 or false and object
 * getters return null. Setters, copy, writeTo and readFrom throw an HY000 error unless a subclass
 * overrides them.
 */
package gartetec.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Calendar;

import gartetec.sqlserverutil.CharsetConverter;

/**
 * A column or parameter value. A subclass holds the value as read from the server and answers
 * getObject(); the getters here convert that object to what is asked for. A value that does not convert
 * gives SQLSTATE 22018.
 */
public abstract class BaseData extends ResultValue {

    public BaseConnection connection;
    public int type;
    /**
     * Starts true, so a value reads as NULL until a subclass clears the flag.
     */
    public boolean isNull = true;

    protected BaseData() {
    }

    protected BaseData(BaseConnection connection, int type) {
        this.connection = connection;
        this.type = type;
    }

    /**
     * The value as a Java object; null for NULL.
     */
    public abstract Object getObject() throws SQLException;

    public void setNull() {
        isNull = true;
    }

    /**
     * The row offset is ignored here.
     */
    public void setNull(int rowOffset) throws SQLException {
        setNull();
    }

    public boolean isNull() {
        return isNull;
    }

    public static SQLException developmentError(String method) {
        return new SQLException("It is a development-time error to call '" + method + "' on this BaseData object.",
                "HY000");
    }

    public void setInt(int value) throws SQLException {
        throw developmentError("setInt");
    }

    public void setShort(short value) throws SQLException {
        throw developmentError("setShort");
    }

    public void setBoolean(boolean value) throws SQLException {
        throw developmentError("setBoolean");
    }

    public void setString(String value) throws SQLException {
        throw developmentError("setString");
    }

    public void setValue(String value) throws SQLException {
        throw developmentError("setValue");
    }

    public BaseData copy() throws SQLException {
        throw developmentError("copy");
    }

    /**
     * Takes over the null state of other; subclasses copy their value as well.
     */
    public void populate(BaseData other) throws SQLException {
        // Only the flag is copied here, so a subclass has to copy the value itself.
        isNull = other.isNull;
    }

    public void writeTo(BaseDataWriter writer) throws SQLException {
        throw developmentError("writeTo");
    }

    public void readFrom(BaseDataReader reader) throws SQLException {
        throw developmentError("readFrom");
    }

    public boolean isChunked() {
        return false;
    }

    /**
     * value must be non-null, since its runtime class name goes into the message.
     */
    private static SQLException conversionError(Object value, String target, Exception cause) {
        return new SQLException("Cannot convert " + value.getClass().getSimpleName() + " to " + target + ".", "22018",
                cause);
    }

    /**
     * Tries in order: a Number as is, a Boolean as 1 or 0, and otherwise the trimmed text as a
     * BigDecimal. " 12.5 " gives 12.5, and "abc" gives SQLSTATE 22018. Callers check for NULL
     * first, because a null value here would fail on toString.
     */
    private Number getNumber(String target) throws SQLException {
        Object value = getObject();
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw conversionError(value, target, e);
        }
    }

    public String getString(int jdbcType, BaseCursor cursor) throws SQLException {
        Object value = getObject();
        if (value == null) {
            return null;
        }
        // Binary values become two uppercase hex digits per byte: bytes 0x0A and 0xFF give "0AFF".
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation: 1E+3 gives "1000".
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof OffsetDateTime) {
            // The offset in minutes is appended after the local date and time. An offset of -19800
            // seconds is -330 minutes, which gives 330 / 60 = 5 and 330 % 60 = 30, written as "
            // -05:30".
            int offset = ((OffsetDateTime) value).getOffset().getTotalSeconds() / 60;
            return Timestamp.valueOf(((OffsetDateTime) value).toLocalDateTime()) + String.format(" %s%02d:%02d",
                    offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
        }
        return value.toString();
    }

    public boolean getBoolean(BaseCursor cursor) throws SQLException {
        if (getObject() == null) {
            return false;
        }
        if (getObject() instanceof String) {
            String text = ((String) getObject()).trim();
            // Only the words true and false, in any case, are read as text; other strings such as
            // "yes" go through getNumber and fail with 22018.
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                return text.equalsIgnoreCase("true");
            }
        }
        // Any nonzero number is true, so "2" and 0.5 both give true.
        return getBigDecimal(cursor).signum() != 0;
    }

    public byte getByte(BaseCursor cursor) throws SQLException {
        // byteValue keeps only the low bits of the int value: 300 gives 44, and 3.9 gives 3.
        return getObject() == null ? 0 : getNumber("byte").byteValue();
    }

    public short getShort(BaseCursor cursor) throws SQLException {
        return getObject() == null ? 0 : getNumber("short").shortValue();
    }

    public int getInt(BaseCursor cursor) throws SQLException {
        return getObject() == null ? 0 : getNumber("int").intValue();
    }

    public long getLong(BaseCursor cursor) throws SQLException {
        return getObject() == null ? 0 : getNumber("long").longValue();
    }

    public float getFloat(BaseCursor cursor) throws SQLException {
        return getObject() == null ? 0 : getNumber("float").floatValue();
    }

    public double getDouble(BaseCursor cursor) throws SQLException {
        return getObject() == null ? 0 : getNumber("double").doubleValue();
    }

    public BigDecimal getBigDecimal(BaseCursor cursor) throws SQLException {
        if (getObject() == null) {
            return null;
        }
        Number number = getNumber("BigDecimal");
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof Double || number instanceof Float) {
            // A Double or Float goes through its decimal text, so 0.1 becomes 0.1 rather than the
            // exact binary fraction.
            return new BigDecimal(number.toString());
        }
        return new BigDecimal(BigInteger.valueOf(number.longValue()));
    }

    public byte[] getBytes(int jdbcType, CharsetConverter converter, BaseCursor cursor) throws SQLException {
        Object value = getObject();
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof String) {
            // Text is encoded with the given converter, or in UTF-8 when none is given.
            return converter != null ? converter.getBytes((String) value)
                    : ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        throw conversionError(value, "byte[]", null);
    }

    public Reader getReader(int jdbcType, BaseConnection baseConnection, BaseCursor cursor) throws SQLException {
        // The reader goes through getString, so a binary value reads as its hex text.
        String value = getString(jdbcType, cursor);
        return value == null ? null : new StringReader(value);
    }

    public Reader getReader(int jdbcType, BaseConnection baseConnection, BaseCursor cursor, boolean noCharConv)
            throws SQLException {
        // noCharConv is not used here and gives the same reader.
        return getReader(jdbcType, baseConnection, cursor);
    }

    /**
     * Binary values give their bytes; other values their text in ASCII.
     */
    public InputStream getInputStream(int jdbcType, BaseConnection baseConnection, BaseCursor cursor)
            throws SQLException {
        Object value = getObject();
        if (value == null) {
            return null;
        }
        // Characters outside ASCII become '?' in the stream, as String.getBytes does with
        // US_ASCII.
        return new ByteArrayInputStream(value instanceof byte[] ? (byte[]) value
                : getString(jdbcType, cursor).getBytes(StandardCharsets.US_ASCII));
    }

    public InputStream getInputStream(int jdbcType, BaseConnection baseConnection, BaseCursor cursor,
            boolean noCharConv) throws SQLException {
        return getInputStream(jdbcType, baseConnection, cursor);
    }

    /**
     * The value as a timestamp of local date and time; an offset value gives its instant.
     */
    private Timestamp toTimestamp() throws SQLException {
        Object value = getObject();
        if (value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof Date) {
            // A date becomes a timestamp at midnight of that day, and a time is placed on the
            // fixed day the code names.
            return Timestamp.valueOf(((Date) value).toLocalDate().atStartOfDay());
        }
        if (value instanceof Time) {
            return Timestamp.valueOf(((Time) value).toLocalTime().atDate(java.time.LocalDate.of(1970, 1, 1)));
        }
        if (value instanceof OffsetDateTime) {
            // An offset value keeps its instant, so the result shows it in the JVM's default zone,
            // not in the original offset.
            return Timestamp.from(((OffsetDateTime) value).toInstant());
        }
        try {
            String text = value.toString().trim();
            // Text of exactly 10 characters is taken as a date alone and gets midnight; other text
            // must already be in Timestamp.valueOf's date-and-time form, or the call fails with
            // 22018.
            return text.length() == 10 ? Timestamp.valueOf(text + " 00:00:00") : Timestamp.valueOf(text);
        } catch (IllegalArgumentException e) {
            throw conversionError(value, "Timestamp", e);
        }
    }

    /**
     * The same date and time read in the calendar's time zone.
     */
    private static Timestamp inCalendar(Timestamp timestamp, Calendar calendar) {
        // Reads the wall-clock time again in the calendar's zone: 10:00 with a calendar at UTC+2
        // gives the instant 08:00 UTC. The nanos are copied over from the input.
        if (calendar == null) {
            return timestamp;
        }
        LocalDateTime local = timestamp.toLocalDateTime();
        Timestamp result = Timestamp.from(local.atZone(calendar.getTimeZone().toZoneId()).toInstant());
        result.setNanos(timestamp.getNanos());
        return result;
    }

    public Date getDate(int jdbcType, BaseCursor cursor) throws SQLException {
        if (getObject() == null) {
            return null;
        }
        // A Date value is returned as is; any other value gives the date part of toTimestamp.
        return getObject() instanceof Date ? (Date) getObject() : Date.valueOf(toTimestamp().toLocalDateTime().toLocalDate());
    }

    public Date getDate(int jdbcType, Calendar calendar, BaseCursor cursor) throws SQLException {
        Date date = getDate(jdbcType, cursor);
        // The date's millisecond value becomes a timestamp, and that timestamp's local date-time
        // is read again in the calendar's zone.
        return date == null ? null : new Date(inCalendar(new Timestamp(date.getTime()), calendar).getTime());
    }

    public Time getTime(int jdbcType, BaseCursor cursor) throws SQLException {
        if (getObject() == null) {
            return null;
        }
        return getObject() instanceof Time ? (Time) getObject() : Time.valueOf(toTimestamp().toLocalDateTime().toLocalTime());
    }

    public Time getTime(int jdbcType, Calendar calendar, BaseCursor cursor) throws SQLException {
        Time time = getTime(jdbcType, cursor);
        return time == null ? null : new Time(inCalendar(new Timestamp(time.getTime()), calendar).getTime());
    }

    public TimestampSource getTimestamp(int jdbcType, BaseCursor cursor) throws SQLException {
        if (getObject() == null) {
            return null;
        }
        Timestamp timestamp = toTimestamp();
        // The timestamp is worked out once, when the getter runs, and the returned source always
        // gives that same object.
        return () -> timestamp;
    }

    public TimestampSource getTimestamp(int jdbcType, Calendar calendar, BaseCursor cursor) throws SQLException {
        if (getObject() == null) {
            return null;
        }
        // Offset values skip the calendar, because their offset already fixes the instant.
        Timestamp timestamp = getObject() instanceof OffsetDateTime ? toTimestamp() : inCalendar(toTimestamp(), calendar);
        return () -> timestamp;
    }
}
