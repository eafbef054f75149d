/*
 * Holds one column or parameter value and derives every JDBC getter result from the single object
 * that a subclass's getObject returns. Each getter fetches that object, passes a null or an
 * already matching type straight through, converts near types (numbers to BigDecimal,
 * java.util.Date to the java.sql types, byte arrays to hex text), and otherwise throws the error
 * built by conversionError. The Calendar-taking getters forward to the plain ones. The two
 * getTimestamp methods go through getTimestampObject or getTimestampValueAt, so a subclass that
 * overrides those also changes what getTimestamp returns.
 */
package gartetec.jdbc.db2base;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import gartetec.db2util.CharConverter;
import gartetec.jdbc.db2.data.ReleasableData;

/**
 * A value the driver reads or binds. The getters convert what getObject returns; a value class
 * overrides those its type reads otherwise. A conversion that a value can't make fails with SQLSTATE
 * 22018.
 */
public abstract class BaseData extends Value implements ReleasableData {

    /**
     * Starts true, so a value that no subclass has filled counts as null; getDouble and getLong
     * read it to return 0 when getObject gives no Number.
     */
    public boolean isNull = true;
    /**
     * Type code that setTimestampValue passes back to setData, so rebinding a timestamp keeps the
     * value's current type.
     */
    public int type;

    public boolean isNull() {
        return isNull;
    }

    public abstract Object getObject() throws SQLException;

    public abstract void setData(int type, Object value) throws SQLException;

    public abstract BaseData copy() throws SQLException;

    public abstract boolean isValidType(int type);

    public void release() {
    }

    public void setTimestampValue(BaseTimestamp value) throws SQLException {
        // Only the value is replaced; the type argument is the field as it stands, so a subclass's
        // setData sees the same type it was given before.
        setData(type, value);
    }

    protected SQLException conversionError(String target) throws SQLException {
        // Returns rather than throws, so callers write throw conversionError(...). It calls
        // getClass on getObject(), and every caller here reaches it only with a non-null object.
        // For example, an Integer asked for as a Date gives "Cannot convert Integer to Date" with
        // SQLSTATE 22018.
        return new SQLException("Cannot convert " + getObject().getClass().getSimpleName() + " to " + target, "22018");
    }

    public String getString(int column, Conversion conversion) throws SQLException {
        Object value = getObject();
        if (value instanceof BigDecimal) {
            // toPlainString keeps the result out of exponent form, so a BigDecimal of 1E+3 reads
            // "1000", not "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) value) {
                // %02X on a byte gives two unsigned uppercase digits, so {0x0A, (byte) 0xFF}
                // becomes "0AFF"; an empty array gives "".
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        }
        return value == null ? null : value.toString();
    }

    /**
     * The base method passes only null or a byte array and ignores maxLen, converter and
     * conversion; any other object ends in a 22018 error.
     */
    public byte[] getBytes(int maxLen, CharConverter converter, Conversion conversion) throws SQLException {
        Object value = getObject();
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        throw conversionError("byte[]");
    }

    public BigDecimal getBigDecimal() throws SQLException {
        Object value = getObject();
        try {
            if (value == null || value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value instanceof Double || value instanceof Float) {
                // valueOf(double) goes through the double's decimal text, so a Float 0.1f widens
                // to 0.10000000149011612 before it becomes a BigDecimal.
                return BigDecimal.valueOf(((Number) value).doubleValue());
            }
            if (value instanceof Number) {
                // Other Number types go through longValue, so an Integer 7 gives 7 and any
                // fraction is dropped before the BigDecimal is built.
                return BigDecimal.valueOf(((Number) value).longValue());
            }
            if (value instanceof Boolean) {
                return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            // The trimmed text is parsed, so " 12.50 " gives 12.50 (scale 2); text such as "abc"
            // raises NumberFormatException, which the catch turns into 22018.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw conversionError("a number");
        }
    }

    public double getDouble() throws SQLException {
        Object value = getObject();
        // A Number converts directly. When isNull is set, the result is 0. Anything else goes
        // through getBigDecimal, so the text "2.5" gives 2.5 and text that is not a number throws
        // 22018.
        return value instanceof Number ? ((Number) value).doubleValue() : isNull ? 0 : getBigDecimal().doubleValue();
    }

    public long getLong() throws SQLException {
        Object value = getObject();
        // BigDecimal is kept off the direct path so that it passes the isNull check first;
        // otherwise getBigDecimal returns it unchanged and longValue drops the fraction, so 12.9
        // gives 12.
        return value instanceof Number && !(value instanceof BigDecimal) ? ((Number) value).longValue()
                : isNull ? 0 : getBigDecimal().longValue();
    }

    public Date getDate(int column, Conversion conversion) throws SQLException {
        Object value = getObject();
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        // Timestamp and Time are java.util.Date subclasses too, so they land here and are
        // rewrapped by their milliseconds; any time of day stays inside those milliseconds.
        if (value instanceof java.util.Date) {
            return new Date(((java.util.Date) value).getTime());
        }
        throw conversionError("Date");
    }

    public Date getDateAt(int column, Calendar calendar, Conversion conversion) throws SQLException {
        // The calendar takes no part in the base method; this overload gives the same result as
        // getDate unless a subclass overrides it.
        return getDate(column, conversion);
    }

    public Time getTime(int column, Conversion conversion) throws SQLException {
        Object value = getObject();
        if (value == null || value instanceof Time) {
            return (Time) value;
        }
        if (value instanceof java.util.Date) {
            return new Time(((java.util.Date) value).getTime());
        }
        throw conversionError("Time");
    }

    public Time getTimeAt(int column, Calendar calendar, Conversion conversion) throws SQLException {
        // Like getDateAt, forwards to getTime, and the calendar is not read here.
        return getTime(column, conversion);
    }

    public BaseTimestamp getTimestampObject(int column, Conversion conversion) throws SQLException {
        Object value = getObject();
        if (value == null || value instanceof BaseTimestamp) {
            return (BaseTimestamp) value;
        }
        if (value instanceof java.util.Date) {
            // The Calendar uses the default time zone and locale and carries the instant down to
            // milliseconds.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(((java.util.Date) value).getTime());
            // Only a Timestamp carries its own nanoseconds (for example 123456789); a plain
            // java.util.Date passes 0, and its sub-second part stays in the calendar's
            // milliseconds.
            return new BaseTimestamp(calendar, value instanceof Timestamp ? ((Timestamp) value).getNanos() : 0);
        }
        throw conversionError("Timestamp");
    }

    public BaseTimestamp getTimestampValueAt(int column, Calendar calendar, Conversion conversion)
            throws SQLException {
        // Forwards to getTimestampObject, so the calendar argument has no effect here.
        return getTimestampObject(column, conversion);
    }

    public Timestamp getTimestamp(Conversion conversion) throws SQLException {
        // Column 0 is passed because this overload has no column; getTimestampObject in this class
        // does not read it.
        BaseTimestamp value = getTimestampObject(0, conversion);
        return value == null ? null : value.toTimestamp();
    }

    public Timestamp getTimestamp(Calendar calendar, Conversion conversion) throws SQLException {
        // Goes through getTimestampValueAt rather than getTimestampObject, so a subclass can apply
        // the calendar by overriding that one method.
        BaseTimestamp value = getTimestampValueAt(0, calendar, conversion);
        return value == null ? null : value.toTimestamp();
    }
}
