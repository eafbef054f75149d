package gartetec.jdbc.db2.data;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import gartetec.db2util.CharConverter;
import gartetec.db2util.UtilException;
import gartetec.jdbc.db2.DB2ImplConnection;
import gartetec.jdbc.db2.drda.DataDescriptor;
import gartetec.jdbc.db2.drda.DrdaConnection;
import gartetec.jdbc.db2.drda.DrdaRequest;
import gartetec.jdbc.db2.drda.DrdaTables;
import gartetec.jdbc.db2.drda.DrdaTransport;
import gartetec.jdbc.db2.drda.SessionContext;
import gartetec.jdbc.db2.drda.datatypes.DrdaDataType;
import gartetec.jdbc.db2base.BaseByteData;
import gartetec.jdbc.db2base.BaseConnection;
import gartetec.jdbc.db2base.BaseData;
import gartetec.jdbc.db2base.BaseTimestamp;
import gartetec.jdbc.db2base.Conversion;

/**
 * The DB2DataDateTime class handles timestamp column and parameter data,
 * kept in its character form.
 */
public class DB2DataDateTime extends BaseByteData implements DB2Data {

    private static String revision = "$Revision: #4 $";
    /**
     * Index n holds 10 to the power n-1, with index 0 as 0; index 9 is 100000000, the divisor for
     * the first of nine fraction digits.
     */
    static final int[] powersOfTen = { 0, 1, 10, 100, 1000, 10000, 100000,
            1000000, 10000000, 100000000, 1000000000 };
    private DrdaConnection drdaConnection;
    private char[] charBuffer = DrdaTables.DEFAULT_CHARS;
    private Calendar calendar = Calendar.getInstance();
    private int[] fractionalNanos = new int[1];
    private boolean returnsTimestampObject;

    public DB2DataDateTime(BaseConnection connection) {
        super(connection, 154, 255);

        drdaConnection = ((DB2ImplConnection) connection.implConnection).drdaConnection;
        returnsTimestampObject = drdaConnection.options.timestampAsObject;
    }

    public void convertAndStore() throws SQLException {
    }

    /**
     * Formats a string for this object.
     * 
     * @return the data in String format as specified for getString()
     */
    private final String formatString() throws SQLException {
        try {
            // The buffer grows to data's capacity and never shrinks; only the first length chars
            // are used.
            if (charBuffer.length < data.length)
                charBuffer = new char[data.length];

            // An EBCDIC digit has high nibble F, so a leading year digit in that range marks
            // EBCDIC text; anything else goes through the default converter.
            CharConverter converter;
            // first byte in the range 0xF0-0xFF
            if ((data[0] & ~0xf) == -16)
                converter = drdaConnection.ebcdicConverter;
            else
                converter = drdaConnection.defaultConverter;

            converter.toChars(data, 0, length, charBuffer, 0);
            // The stored form is yyyy-mm-dd-hh.mm.ss.fffffffff; positions 10, 13 and 16 are
            // rewritten so the string reads yyyy-mm-dd hh:mm:ss.fffffffff. This needs a length of
            // at least 17.
            charBuffer[10] = ' ';
            charBuffer[13] = ':';
            charBuffer[16] = ':';
            return new String(charBuffer, 0, length);
        } catch (UtilException ex) {
            throw connection.implConnection.messages.wrap(ex);
        }
    }

    /**
     * Parses a byte[] array into a Calendar.
     * 
     * @param cal
     *            the calendar to be filled in; a new one is created if null
     * @param nanosOut
     *            an int[] where the fractional nanos will be returned
     * @return the calendar holding the parsed value
     */
    public static Calendar parseTimestamp(byte[] buf, int off, int len,
            Calendar cal, int[] nanosOut) throws SQLException {
        int year;
        int month;
        int day;
        int hour;
        int minute;
        int second;
        int nanos = 0;

        // Only the low nibble of each digit is used, which gives the value for both ASCII
        // (0x30-0x39) and EBCDIC (0xF0-0xF9) digits. The separators at positions 4, 7, 10, 13 and
        // 16 are skipped, not checked, and no byte is checked to be a digit. Example: "0123" gives
        // 0*1000+1*100+2*10+3 = 123.
        year = (buf[off + 0] & 0xf) * 1000;
        year = (buf[off + 1] & 0xf) * 100 + year;
        year = (buf[off + 2] & 0xf) * 10 + year;
        year = (buf[off + 3] & 0xf) * 1 + year;
        month = (buf[off + 5] & 0xf) * 10;
        month = (buf[off + 6] & 0xf) * 1 + month;
        day = (buf[off + 8] & 0xf) * 10;
        day = (buf[off + 9] & 0xf) * 1 + day;
        hour = (buf[off + 11] & 0xf) * 10;
        hour = (buf[off + 12] & 0xf) * 1 + hour;
        minute = (buf[off + 14] & 0xf) * 10;
        minute = (buf[off + 15] & 0xf) * 1 + minute;
        second = (buf[off + 17] & 0xf) * 10;
        second = (buf[off + 18] & 0xf) * 1 + second;

        int tzIndex;
        // Scans past the seconds for a space or sign that starts a zone suffix; tzIndex ends at
        // len when there is none.
        for (tzIndex = 19; tzIndex < len; ++tzIndex) {
            byte b = buf[off + tzIndex];
            if (b == ' ' || b == '+' || b == '-') {
                break;
            }
        }

        // The fraction digits lie between the '.' at 19 and the zone; the first nine count.
        int fracLength = Math.min(tzIndex - 20, 9);
        if (fracLength > 0) {
            nanos = buf[off + 20] & 0xf;
            for (int i = 21; i < 20 + fracLength; ++i) {
                nanos *= 10;
                nanos += (buf[off + i] & 0xf);
            }
            if (fracLength < 9) {
                nanos *= powersOfTen[10 - fracLength];
            }
        }

        // The zone is a sign after an optional space, then h, hh, hhmm or hh:mm.
        int signIndex = tzIndex < len && buf[off + tzIndex] == ' ' ? tzIndex + 1 : tzIndex;
        int zoneLength = len - signIndex - 1;
        int tzSeconds = 0;
        if (zoneLength <= 0)
        {
            // no zone
        } else if (zoneLength == 1)
        {
            tzSeconds = (buf[off + signIndex + 1] & 0xf) * 3600;
        } else
        {
            int minutesAt = signIndex + (zoneLength == 5 ? 4 : 3);
            tzSeconds = ((buf[off + signIndex + 1] & 0xf) * 10 * 3600)
                    + ((buf[off + signIndex + 2] & 0xf) * 3600)
                    + (zoneLength < 4 ? 0 : ((buf[off + minutesAt] & 0xf) * 10 * 60)
                    + ((buf[off + minutesAt + 1] & 0xf) * 60));
        }
        tzSeconds *= 1000;
        if (zoneLength > 0 && buf[off + signIndex] == '-')
            tzSeconds = -tzSeconds;

        // A null calendar gets a new instance in the default zone; a passed one is modified and
        // returned.
        if (cal == null) {
            cal = Calendar.getInstance();
        }
        // clear() resets every field, milliseconds included, so nothing from a reused calendar
        // leaks into the result. Calendar months are zero-based, hence month - 1.
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        // The fields were read in the calendar's zone; a value with its own zone is moved by the
        // difference, so the calendar holds the instant the value names. Without a zone the
        // calendar's zone stands.
        int millisOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        if (zoneLength > 0 && millisOffset != tzSeconds) {
            cal.add(Calendar.MILLISECOND, millisOffset);
            cal.add(Calendar.MILLISECOND, -tzSeconds);
        }

        // The nanoseconds go back through nanosOut because the return value is the calendar, whose
        // precision stops at milliseconds.
        nanosOut[0] = nanos;
        return cal;
    }

    public static BaseTimestamp parseTimestampObject(byte[] buf, int off, int len,
            Calendar cal, int[] nanosOut) throws SQLException {
        return new BaseTimestamp(parseTimestamp(buf, off, len, cal, nanosOut), nanosOut[0]);
    }

    /**
     * Returns the value as a BaseTimestamp.
     * 
     * @param cal
     *            the calendar to be used for building the object
     * @return the object as a BaseTimestamp
     */
    private final BaseTimestamp getTimestampValue(Calendar cal) throws SQLException {
        // A null cal makes parseTimestamp create a fresh Calendar. fractionalNanos is scratch
        // storage reused by every call on this object.
        return new BaseTimestamp(parseTimestamp(data, 0, length, cal, fractionalNanos),
                fractionalNanos[0]);
    }

    /**
     * Returns the value as a java.sql.Date.
     * 
     * @param cal
     *            the calendar to be used for building the object --- this will
     *            be modified to match the returned value
     * @return the object as a java.sql.Date
     */
    private final Date toDate(Calendar cal) throws SQLException {
        // Falls back to the instance calendar, which parseTimestamp clears and overwrites on every
        // call.
        if (cal == null) {
            cal = calendar;
        }
        cal = parseTimestamp(data, 0, length, cal, fractionalNanos);
        // The Date keeps the full millisecond value, time of day included.
        return new java.sql.Date(cal.getTimeInMillis());
    }

    /**
     * Returns the value as a java.sql.Time.
     * 
     * @param cal
     *            the calendar to be used for building the object --- this will
     *            be modified to match the returned value
     * @return the object as a java.sql.Time
     */
    private final Time toTime(Calendar cal) throws SQLException {
        if (cal == null) {
            cal = calendar;
        }
        cal = parseTimestamp(data, 0, length, cal, fractionalNanos);
        return new java.sql.Time(cal.getTimeInMillis()); // copies year-month-day
                                                         // information as well
    }

    public static int writeTimestamp(BaseTimestamp dateTime, byte[] buf, int off,
            int maxLen, Calendar defaultTimeZone) {
        // formatTimestamp expects a month from 1 to 12. The zone is the raw ZONE_OFFSET of
        // defaultTimeZone, without any daylight-saving shift.
        return formatTimestamp(dateTime.getYear(), dateTime.getMonth() + 1,
                dateTime.getDay(), dateTime.getHours(), dateTime.getMinutes(),
                dateTime.getSeconds(), dateTime.getNanos(),
                defaultTimeZone.get(Calendar.ZONE_OFFSET), buf, off, maxLen);
    }

    /**
     * Formats a timestamp into a byte buffer.
     * 
     * @param buf
     *            buffer of ASCII characters into which the string is to be
     *            stored
     * @param off
     *            offset at which to store into the buffer
     * @param maxLen
     *            the maximum length of a string to output
     * @return the number of bytes stored
     */
    private static int formatTimestamp(int year, int month, int day, int hour,
            int minute, int second, int nano, int zoneOffsetMillis, byte[] buf,
            int off, int maxLen) {
        int nn;
        int nanoDigits = 9;
        // The full layout is 36 bytes: 19 for yyyy-mm-dd-hh.mm.ss, 1 for '.', 9 fraction digits, 1
        // space and 6 for the zone. Example: 0123-04-05-06.07.08.000000000 +01:00.
        int numBytes = 20 + nanoDigits + 1 + 6;
        if (maxLen < numBytes) {
            numBytes = maxLen;
            // A shorter maxLen leaves fewer fraction digits: maxLen 32 gives 32 - 27 = 5.
            nanoDigits = Math.max(numBytes - 19 - 1 - 1 - 6, 0);
        }
        int start = off;
        // OR-ing 0x30 into a value from 0 to 9 gives its ASCII digit, so the year must lie between
        // 0 and 9999; both setters check this.
        nn = year / 1000;
        buf[off++] = (byte) (nn | 0x30);
        nn = year % 1000;
        nn = nn / 100;
        buf[off++] = (byte) (nn | 0x30);
        nn = year % 100;
        nn = nn / 10;
        buf[off++] = (byte) (nn | 0x30);
        nn = year % 10;
        buf[off++] = (byte) (nn | 0x30);
        buf[off++] = '-';
        buf[off++] = DrdaTables.TENS_DIGITS[month];
        buf[off++] = DrdaTables.UNITS_DIGITS[month];
        buf[off++] = '-';
        buf[off++] = DrdaTables.TENS_DIGITS[day];
        buf[off++] = DrdaTables.UNITS_DIGITS[day];
        // The text uses DB2's form, with '-' between date and hour and '.' between the time
        // fields. formatString rewrites these positions for display.
        buf[off++] = '-';
        buf[off++] = DrdaTables.TENS_DIGITS[hour];
        buf[off++] = DrdaTables.UNITS_DIGITS[hour];
        buf[off++] = '.';
        buf[off++] = DrdaTables.TENS_DIGITS[minute];
        buf[off++] = DrdaTables.UNITS_DIGITS[minute];
        buf[off++] = '.';
        buf[off++] = DrdaTables.TENS_DIGITS[second];
        buf[off++] = DrdaTables.UNITS_DIGITS[second];
        if (nanoDigits > 0) {
            buf[off++] = '.';
            int endOff = off + nanoDigits;
            // Only the leading nanoDigits digits of the nanoseconds are written.
            nano = nano / powersOfTen[10 - nanoDigits];
            // With nine digits, nn starts at 10^8 and each pass emits one digit, most significant
            // first; a remainder below nn gives '0'. Example: 5000000 nanos is written as
            // 005000000.
            nn = powersOfTen[nanoDigits];
            for (; off < endOff; ++off) {
                if (nano < nn) {
                    buf[off] = '0';
                } else {
                    buf[off] = (byte) (nano / nn | 0x30);
                    nano = nano % nn;
                }
                nn = nn / 10;
            }
        }

        buf[off++] = ' ';

        // The sign is taken first, so the hour and minute digits below are built from a
        // non-negative value.
        if (zoneOffsetMillis < 0) {
            buf[off++] = '-';
            zoneOffsetMillis = -zoneOffsetMillis;
        } else {
            buf[off++] = '+';
        }

        // Leftover seconds below one minute are dropped. Example: -18000000 ms gives 18000 s,
        // which is 5 hours and 0 minutes, written as -05:00.
        int tzSeconds = zoneOffsetMillis / 1000;
        int tzMinutes = (tzSeconds % 3600) / 60;
        int tzHours = tzSeconds / 3600;

        buf[off++] = (byte) (tzHours / 10 | 0x30);
        buf[off++] = (byte) (tzHours - (tzHours / 10) * 10 | 0x30);
        buf[off++] = ':';
        buf[off++] = (byte) (tzMinutes / 10 | 0x30);
        buf[off++] = (byte) (tzMinutes - (tzMinutes / 10) * 10 | 0x30);

        return off - start;
    }

    /**
     * Sets the value from a BaseTimestamp.
     * 
     * @param dateTime
     *            the BaseTimestamp to use to set this object's value
     */
    private final void setTimestampObject(BaseTimestamp dateTime) throws SQLException {
        // Only four year digits fit the text form, so other years are rejected with an
        // SQLException before data is touched.
        int year = dateTime.getYear();
        if (year < 0 || year > 9999)
            throw connection.implConnection.messages
                    .createWithArgs(-180, null, "22007", -180);

        // The zone suffix comes from the instance calendar, created in the default zone when this
        // object was constructed. The output is limited to data's current capacity.
        length = formatTimestamp(year, dateTime.getMonth() + 1, dateTime.getDay(),
                dateTime.getHours(), dateTime.getMinutes(), dateTime.getSeconds(),
                dateTime.getNanos(), calendar.get(Calendar.ZONE_OFFSET), data, 0,
                data.length);
    }

    /**
     * Sets the value from a java.sql.Timestamp object.
     * 
     * @param ts
     *            the java.sql.Timestamp to use to set this object's value
     */
    private final void setTimestamp(Timestamp ts) throws SQLException {
        // java.sql.Timestamp counts years from 1900 and months from zero, hence the + 1900 here
        // and the + 1 below.
        int year = ts.getYear() + 1900;
        if (year < 0 || year > 9999)
            throw connection.implConnection.messages
                    .createWithArgs(-180, null, "22007", -180);

        length = formatTimestamp(year, ts.getMonth() + 1, ts.getDate(),
                ts.getHours(), ts.getMinutes(), ts.getSeconds(), ts.getNanos(),
                calendar.get(Calendar.ZONE_OFFSET), data, 0, data.length);
    }

    /**
     * Store the string's data into the byte buffer representing this data
     * value.
     * 
     * @param str
     *            the string to stored
     */
    private final void setString(String str) {
        // Each char is cut to its low 8 bits, so only characters up to 0xFF survive intact. The
        // text is stored unchecked and is parsed only when read.
        char[] cbuf = str.toCharArray();
        length = cbuf.length;
        if (data.length < length)
            data = new byte[length];

        for (int i = 0; i < length; ++i)
            data[i] = (byte) cbuf[i];
    }

    /**
     * Returns this data value as a BaseTimestamp.
     * 
     * @param column
     *            the column number from which to get the data, beginning with 1
     * @param conversion
     *            the conversion specified by the application
     * @return the timestamp, or null if the value is SQL NULL
     * @exception SQLException
     *                Thrown if the value cannot be parsed
     */
    @Override
    public BaseTimestamp getTimestampObject(int column, Conversion conversion)
            throws SQLException {
        // A null calendar lets parseTimestamp create a new one, so this call leaves the instance
        // calendar alone.
        return isNull ? null : getTimestampValue(null);
    }

    /**
     * Returns this data value as a BaseTimestamp, built with the given
     * calendar.
     * 
     * @param column
     *            the column number from which to get the data, beginning with 1
     * @param calendar
     *            the calendar to be used for building the object
     * @param conversion
     *            the conversion specified by the application
     * @return the timestamp, or null if the value is SQL NULL
     * @exception SQLException
     *                Thrown if the value cannot be parsed
     */
    @Override
    public BaseTimestamp getTimestampValueAt(int column, Calendar calendar,
            Conversion conversion) throws SQLException {
        return isNull ? null : getTimestampValue(calendar);
    }

    /**
     * Returns this data value as a java.sql.Date.
     * 
     * @param column
     *            the column number from which to get the data, beginning with 1
     * @param conversion
     *            the conversion specified by the application
     * @return the date, or null if the value is SQL NULL
     * @exception SQLException
     *                Thrown if the value cannot be parsed
     */
    @Override
    public Date getDate(int column, Conversion conversion) throws SQLException {
        return isNull ? null : toDate(null);
    }

    /**
     * Returns this data value as a java.sql.Date, built with the given
     * calendar.
     * 
     * @param column
     *            the column number from which to get the data, beginning with 1
     * @param calendar
     *            the calendar to be used for building the object
     * @param conversion
     *            the conversion specified by the application
     * @return the date, or null if the value is SQL NULL
     * @exception SQLException
     *                Thrown if the value cannot be parsed
     */
    @Override
    public Date getDateAt(int column, Calendar calendar, Conversion conversion)
            throws SQLException {
        return isNull ? null : toDate(calendar);
    }

    /**
     * Returns this data value as a java.sql.Time.
     * 
     * @param column
     *            the column number from which to get the data, beginning with 1
     * @param conversion
     *            the conversion specified by the application
     * @return the time, or null if the value is SQL NULL
     * @exception SQLException
     *                Thrown if the value cannot be parsed
     */
    @Override
    public Time getTime(int column, Conversion conversion) throws SQLException {
        return isNull ? null : toTime(null);
    }

    /**
     * Returns this data value as a java.sql.Time, built with the given
     * calendar.
     * 
     * @param column
     *            the column number from which to get the data, beginning with 1
     * @param calendar
     *            the calendar to be used for building the object
     * @param conversion
     *            the conversion specified by the application
     * @return the time, or null if the value is SQL NULL
     * @exception SQLException
     *                Thrown if the value cannot be parsed
     */
    @Override
    public Time getTimeAt(int column, Calendar calendar, Conversion conversion)
            throws SQLException {
        return isNull ? null : toTime(calendar);
    }

    /**
     * Returns this object's value using the default return type for the
     * implementation.
     * 
     * @return the object value
     */
    @Override
    public Object getObject() throws SQLException {
        // Which form comes back depends on the timestampAsObject option, read once in the
        // constructor.
        return isNull ? null
                : (returnsTimestampObject ? getTimestampValue(null)
                        : formatString());
    }

    /**
     * Returns a string representation of this data value.
     * 
     * @param column
     *            the column number from which to get the data, beginning with 1
     * @param conversion
     *            the conversion specified by the application
     * @return the data in String format as specified for getString()
     * @exception SQLException
     *                Thrown if the data cannot be converted
     */
    @Override
    public final String getString(int column, Conversion conversion)
            throws SQLException {
        return isNull ? null : formatString();
    }

    /**
     * Returns the data's bytes as an array of bytes.
     * 
     * @param maxLen
     *            the maximum number of bytes to return, -1 if no maximum
     * @param conversion
     *            the conversion specified by the application
     * @return the data as a byte array
     */
    @Override
    public byte[] getBytes(int maxLen, CharConverter converter, Conversion conversion)
            throws SQLException {
        if (isNull)
            return null;
        // A maxLen of -1, or one not less than length, returns everything. The result is always a
        // fresh array, so callers cannot change data through it.
        int n = maxLen == -1 || maxLen >= length ? length : maxLen;
        byte[] bytes = new byte[n];
        System.arraycopy(data, 0, bytes, 0, n);
        return bytes;
    }

    /**
     * Sets the data object's value from a Java object.
     * 
     * @param odbcType
     *            the ODBC C-type to which the data is bound
     * @param object
     *            the object containing the data
     * @exception SQLException
     *                Thrown if the type is not valid for this object or if
     *                the value cannot be stored
     */
    @Override
    public final void setData(int odbcType, Object object)
            throws SQLException {
        if (!isValidType(odbcType)) {
            throw new SQLException(
                    "It is a development-time error to specify " + "this type "
                            + "to 'setData' on this " + "BaseData object.",
                    "HY000");
        }

        // The cached value is dropped first so that a later read cannot return the previous value.
        cacheValid = false;
        cachedValue = null;

        if (object == null) {
            isNull = true;
        } else {
            isNull = false;
            if (object instanceof Timestamp)
                setTimestamp((Timestamp) object);
            else if (object instanceof BaseTimestamp)
                setTimestampObject((BaseTimestamp) object);
            else if (object instanceof String)
                setString((String) object);
            else {
                // Any other type is cast to byte[], so an unexpected class ends in a
                // ClassCastException. The bytes are copied as given, with no check of their
                // format.
                byte[] array = (byte[]) object;
                if (array.length > data.length) {
                    data = new byte[array.length];
                }
                System.arraycopy(array, 0, data, 0, array.length);
                length = array.length;
            }
        }
    }

    /**
     * Creates a copy of this BaseData. The newly copied BaseData object has
     * the same value.
     */
    @Override
    public final BaseData copy() throws SQLException {
        DB2DataDateTime other = new DB2DataDateTime(connection);
        other.isNull = isNull;

        if (isNull)
            return other;

        // The copy gets a buffer of the same capacity, but only the first length bytes are filled.
        // A null value keeps the buffer made by the constructor.
        other.data = new byte[data.length];
        System.arraycopy(data, 0, other.data, 0, length);
        other.length = length;

        return other;
    }

    /**
     * Read and parse the value from the Statement Result's row data.
     * 
     * @param request
     *            the request that has directed this object to get data
     * @param transport
     *            the transport from which to read data
     * @param descriptor
     *            the descriptor to use to get the other required information
     */
    public void readRowData(DrdaRequest request, DrdaTransport transport,
            DataDescriptor descriptor) throws SQLException, UtilException {
        // length becomes the byte count that readBytes returns, which may be less than data's
        // capacity.
        length = descriptor.dataType.readBytes(transport, descriptor, data, 0,
                descriptor.length);
    }

    /**
     * Read and parse the value from the System Metadata's parameter data.
     * 
     * @param request
     *            the request that has directed this object to get data
     * @param transport
     *            the transport from which to read data
     * @param descriptor
     *            the descriptor to use to get the other required information
     */
    public void readParameterData(DrdaRequest request, DrdaTransport transport,
            DataDescriptor descriptor) throws SQLException, UtilException {
        // type code 0xB7 is read as raw bytes, any other as a timestamp
        if (descriptor.dataType.typeCode == 0xB7) {
            length = descriptor.dataType.readBytes(transport, descriptor, data, 0,
                    descriptor.length);
            // A target holding another object receives the value trimmed to length. If data
            // already has exactly that size, the array itself is passed, not a copy.
            if (descriptor.target.getData() != this) {
                byte[] newValue = data;
                if (newValue.length != length) {
                    newValue = new byte[length];
                    System.arraycopy(data, 0, newValue, 0, length);
                }
                descriptor.target.setBytes(newValue, type);
            }
        } else {
            // This object and a distinct target both receive the same BaseTimestamp instance.
            BaseTimestamp dateVal = descriptor.dataType.readTimestamp(transport, descriptor);
            setTimestampValue(dateVal);
            if (descriptor.target.getData() != this) {
                descriptor.target.setTimestampValue(dateVal);
            }
        }
    }

    /**
     * Write the parameter's value into the Statement Parameter's parameter
     * data.
     * 
     * @param request
     *            the request that has directed this object to write data
     * @param context
     *            the context to which to write data
     * @param descriptor
     *            the descriptor to use to write the other required information
     */
    public final void writeParameterData(DrdaRequest request,
            SessionContext context, DataDescriptor descriptor)
            throws SQLException, UtilException {
        // Nothing more is written for a null value. Otherwise the timestamp path parses the stored
        // text again on every write.
        if (!DrdaDataType.writeNullIndicator(context, isNull)) {
            if (descriptor.dataType.typeCode == 0xB7) {
                descriptor.dataType.writeBytes(request, context, descriptor, data, 0, length);
            } else {
                descriptor.dataType.writeTimestampValue(request, context, descriptor,
                        getTimestampValue(null));
            }
        }
    }

    public final int getLength() throws SQLException {
        return length;
    }

    public final int getLengthFor(CharConverter converter) throws SQLException {
        return length;
    }

    public final boolean isMarkSupported() {
        return false;
    }

    public void throwIfNull(boolean isNull) throws SQLException {
        if (isNull)
            throw DrdaDataType.createException(this.getClass().toString(), "null");
    }

    //-------------------------DataTypes---------------------------------------

    @Override
    public final boolean isValidType(int odbcType) {
        return odbcType == type || odbcType == 0x75;
    }

}
