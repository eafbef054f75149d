/*
 * Holds one statement parameter in both directions: setValue stores an input value with its value
 * type code, setOutput stores what the server returned, and every getter reads through data(),
 * which prefers the returned value and otherwise wraps the input in an InputData so it converts
 * like a column value. toWire turns the input into null, text or bytes for sending. unset drops
 * the output and the set flag but keeps the input, while setValue replaces the input and drops any
 * output.
 */
package gartetec.jdbc.oraclebase;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HexFormat;

import gartetec.oracleutil.CharsetConverter;

/**
 * One parameter of a statement: the input value that was set, with its value type code, or the output
 * value that the server returned, which converts as the driver's column values do.
 */
public class ParamValue {

    /**
     * SQL type code the parameter binds or is registered as; ParamList.toWire sends it for an
     * output entry.
     */
    public int sqlType;
    /**
     * ParamList.findOrCreate builds parameters with -1 here.
     */
    public int scale;
    public String typeName;
    final BaseConnection connection;
    /**
     * Value type code chosen by the setter; 8 marks a number held as BigDecimal, and 15 makes
     * binary input go as ASCII text.
     */
    int valueType;
    Object value;
    /** The value the server returned. */
    BaseData output;
    /**
     * True after setValue or setOutput, false again after unset.
     */
    boolean set;

    public ParamValue(int sqlType, int scale, BaseConnection connection) {
        this.sqlType = sqlType;
        this.scale = scale;
        this.connection = connection;
    }

    /**
     * The copy takes the type, scale and the same input value object, but no output, so its isNull
     * depends on the input only.
     */
    ParamValue copy() {
        ParamValue copy = new ParamValue(sqlType, scale, connection);
        copy.setValue(valueType, value);
        return copy;
    }

    public boolean isSet() {
        return set;
    }

    /**
     * A returned value decides over the input: once an output is present, the input's being null
     * no longer counts.
     */
    public boolean isNull() {
        return output != null ? output.isNull : value == null;
    }

    /**
     * Only the output and the set flag go; the input value stays for the next execution.
     */
    void unset() {
        output = null;
        set = false;
    }

    void setOutput(BaseData output) {
        this.output = output;
        set = true;
    }

    /**
     * Setting an input drops any earlier output so that data() and isNull read the new input.
     */
    public void setValue(int valueType, Object value) {
        this.valueType = valueType;
        this.value = value;
        output = null;
        set = true;
    }

    /**
     * Booleans become the numbers 1 and 0 under value type 8.
     */
    public void setValue(boolean v) { setValue(8, v ? BigDecimal.ONE : BigDecimal.ZERO); }
    public void setValue(byte v) { setValue(8, BigDecimal.valueOf(v)); }
    public void setValue(short v) { setValue(8, BigDecimal.valueOf(v)); }
    public void setValue(int v) { setValue(8, BigDecimal.valueOf(v)); }
    public void setValue(long v) { setValue(8, BigDecimal.valueOf(v)); }
    /**
     * Going through Float.toString keeps the short decimal form: 0.1f gives 0.1 rather than the
     * float's full binary expansion 0.100000001490116119384765625.
     */
    public void setValue(float v) { setValue(8, new BigDecimal(Float.toString(v))); }
    /**
     * BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1.
     */
    public void setValue(double v) { setValue(8, BigDecimal.valueOf(v)); }

    /**
     * The value as the server takes it: null, its text, or its bytes (byte[], binary stream, Blob).
     */
    public Object toWire(ExceptionFactory errors) throws SQLException {
        // Byte-like values go as raw bytes unless the value type is 15; then they fall through and
        // go as the ASCII text that InputData.getString makes of them.
        if (valueType != 15 && (value instanceof byte[] || value instanceof InputStreamWrapper || value instanceof Blob)) {
            return data().getBytes(-1, null, errors);
        }
        // A null input value goes as null whatever its type; otherwise the text comes from data(),
        // e.g. an input BigDecimal 1E+3 as "1000".
        return value == null ? null : data().getString(-1, errors);
    }

    /**
     * The returned value, or the input value seen as a column value.
     */
    BaseData data() {
        // A new InputData is made on each call, so its null flag reflects the input at that
        // moment.
        return output != null ? output : new InputData();
    }

    Object rawValue() {
        return data();
    }

    /** The input value: bytes for the binary kinds, text for the others. */
    class InputData extends BaseData {

        InputData() {
            super(ParamValue.this.connection, ParamValue.this.valueType);
            // The null flag is fixed here from the input value as it is when this object is built.
            isNull = value == null;
        }

        @Override
        public BaseData copy() {
            // Returns itself rather than a copy; its reads go to the enclosing parameter's current
            // value.
            return this;
        }

        @Override
        public String getString(int maxChars, ExceptionFactory errors) throws SQLException {
            // toPlainString avoids exponent form: 1E+3 gives "1000".
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).toPlainString();
            } else if (value instanceof TimestampWithCalendar) {
                return ((TimestampWithCalendar) value).timestamp.toString();
            } else if (value instanceof ReaderWrapper) {
                // The text is there only after ReaderWrapper.load ran; before that this gives
                // null.
                return ((ReaderWrapper) value).text;
            } else if (value instanceof Clob) {
                Clob clob = (Clob) value;
                // The whole Clob is read, from position 1 for its full length narrowed to int.
                return clob.getSubString(1, (int) clob.length());
            } else if (valueType == 15) {
                return new String(((InputStreamWrapper) value).bytes, java.nio.charset.StandardCharsets.US_ASCII);
            } else if (value instanceof byte[] || value instanceof InputStreamWrapper || value instanceof Blob) {
                // Other binary values show as upper-case hex, two digits a byte: the bytes 0x0A,
                // 0xFF give "0AFF".
                return HexFormat.of().withUpperCase().formatHex(getBytes(-1, null, errors));
            }
            return value == null ? null : value.toString();
        }

        @Override
        public byte[] getBytes(int maxLength, CharsetConverter converter, ExceptionFactory errors)
                throws SQLException {
            // maxLength and converter are not used here: the whole input comes back.
            if (value instanceof InputStreamWrapper) {
                return ((InputStreamWrapper) value).bytes;
            } else if (value instanceof Blob) {
                Blob blob = (Blob) value;
                return blob.getBytes(1, (int) blob.length());
            } else if (value instanceof byte[] || value == null) {
                return (byte[]) value;
            }
            // Any other input kind, such as text or a number, can't be read as bytes and raises
            // error 6008.
            throw errors.error(6008);
        }
    }

    /**
     * Rounds half up to the given scale: 2.345 at scale 2 gives 2.35; a null value stays null.
     */
    public Object applyScale(int scale, ExceptionFactory errors) throws SQLException {
        BigDecimal d = getBigDecimal(errors);
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public BigDecimal getBigDecimal(ExceptionFactory errors) throws SQLException { return data().getBigDecimal(errors); }
    public boolean getBoolean(ExceptionFactory errors) throws SQLException { return data().getBoolean(errors); }
    public byte getByte(ExceptionFactory errors) throws SQLException { return data().getByte(errors); }
    public short getShort(ExceptionFactory errors) throws SQLException { return data().getShort(errors); }
    public int getInt(ExceptionFactory errors) throws SQLException { return data().getInt(errors); }
    public long getLong(ExceptionFactory errors) throws SQLException { return data().getLong(errors); }
    public float getFloat(ExceptionFactory errors) throws SQLException { return data().getFloat(errors); }
    public double getDouble(ExceptionFactory errors) throws SQLException { return data().getDouble(errors); }
    public String getString(int maxChars, ExceptionFactory errors) throws SQLException { return data().getString(maxChars, errors); }
    public Date getDate(ExceptionFactory errors) throws SQLException { return data().getDate(-1, errors); }
    public Time getTime(ExceptionFactory errors) throws SQLException { return data().getTime(-1, errors); }

    public BigDecimal getBigDecimal(int scale, ExceptionFactory errors) throws SQLException {
        BigDecimal d = getBigDecimal(errors);
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int maxLength, CharsetConverter converter, ExceptionFactory errors) throws SQLException {
        return data().getBytes(maxLength, converter, errors);
    }

    /**
     * The converter that text turns into bytes with.
     */
    public CharsetConverter getTypeCode(ServerInfo typeContext) {
        // The database charset converter serves every parameter, whatever its type.
        return typeContext.databaseConverter;
    }

    public Timestamp getTimestamp(ExceptionFactory errors) throws SQLException {
        TimestampWithCalendar t = data().getTimestamp(-1, errors);
        return t == null ? null : t.timestamp;
    }

    /**
     * The date and time of the value as read in the calendar's time zone.
     */
    public Timestamp getTimestamp(Calendar calendar, ExceptionFactory errors) throws SQLException {
        // Without a calendar, or with a null value, the timestamp comes back as read.
        Timestamp local = getTimestamp(errors);
        if (local == null || calendar == null) {
            return local;
        }
        // The value's wall-clock fields are read as lying in the calendar's zone: 10:00 with a
        // calendar at UTC+2 gives the instant 08:00 UTC.
        Timestamp t = Timestamp.from(local.toLocalDateTime().atZone(calendar.getTimeZone().toZoneId()).toInstant());
        // The nanoseconds are set back from the read value so the fraction stays exact.
        t.setNanos(local.getNanos());
        return t;
    }

    public Date getDate(Calendar calendar, ExceptionFactory errors) throws SQLException {
        Timestamp t = getTimestamp(calendar, errors);
        // Date and Time are both built from the same zone-shifted milliseconds.
        return t == null ? null : new Date(t.getTime());
    }

    public Time getTime(Calendar calendar, ExceptionFactory errors) throws SQLException {
        Timestamp t = getTimestamp(calendar, errors);
        return t == null ? null : new Time(t.getTime());
    }

    public Object getObject(int readType, int maxChars, BaseConnection connection, ExceptionFactory errors)
            throws SQLException {
        return data().getObject(readType, -1, maxChars, connection, errors);
    }

    public Array getArray(int sqlType, OracleCallableStatement statement) throws SQLException {
        // The sqlType argument is not used; the value read as an object must turn out to be an
        // Array, otherwise error 6008 follows.
        Object array = data().getObject(0, -1, -1, connection, statement.errors);
        if (!(array instanceof Array)) {
            throw statement.errors.error(6008);
        }
        return (Array) array;
    }

    public Blob getBlob(BaseConnection connection, ExceptionFactory errors) throws SQLException {
        return data().getBlob(connection, errors);
    }

    public Clob getClob(BaseConnection connection, ExceptionFactory errors) throws SQLException {
        return data().getClob(connection, errors);
    }

    public Reader getReader(int maxChars, BaseConnection connection, ExceptionFactory errors) throws SQLException {
        return data().getCharacterStream(maxChars, connection, errors, false);
    }
}
