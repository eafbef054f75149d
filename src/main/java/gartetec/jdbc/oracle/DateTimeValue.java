/*
 * Decodes a 13-byte timestamp value with a stored offset and serves it as a string, Date, Time or
 * Timestamp. Every accessor first runs decode, which unpacks the bytes into the inherited
 * year-to-second fields, the nanosecond auxValue and the tzHour/tzMinute offset. It then shifts
 * that time by the offset in a GMT calendar. The accessors without a calendar argument copy the
 * shifted fields into utcCalendar and cache the result in cachedValue under a type tag: 10 string,
 * 11 Date, 12 Time, 13 Timestamp. The calendar variants rebuild the result on every call.
 * fractionDigits, fixed at construction, sets how many fraction digits format prints.
 */
package gartetec.jdbc.oracle;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import gartetec.jdbc.oraclebase.BaseConnection;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.ExceptionFactory;
import gartetec.jdbc.oraclebase.ValueInput;
import gartetec.jdbc.oraclebase.ValueOutput;
import gartetec.oracleutil.DigitWriter;

public class DateTimeValue extends TimestampValue
{
    private static String footprint = "$Revision: #2 $";
    /**
     * Offset hours and minutes from bytes 11 and 12, stored excess 20 and excess 60; format may
     * overwrite tzHour with its absolute value, and the next decode restores it.
     */
    int tzHour;
    int tzMinute;
    /**
     * Number of fraction-of-second digits format prints; format uses it to index tenPowers, so it
     * has to stay between 0 and 9.
     */
    int fractionDigits;
    /**
     * Calendar in the JVM default zone that turns the shifted wall-clock fields into epoch
     * milliseconds; each instance owns one and reuses it across calls.
     */
    Calendar utcCalendar;
    /**
     * Divisors that cut a nanosecond count down to N digits, for example tenPowers[6] is 1000,
     * turning 123456789 into 123456.
     */
    static int[] tenPowers = new int[] { 1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1 };
    
    /**
     * The copy gets its own new utcCalendar instead of sharing the source's, and carries
     * fractionDigits over explicitly.
     */
    public DateTimeValue(final DateTimeValue dtv) {
        super(dtv);
        this.utcCalendar = new GregorianCalendar();
        this.fractionDigits = dtv.fractionDigits;
    }
    
    /**
     * Fixes the type code and a byte length of 13, which is the count decode reads, and takes the
     * SQL type and fraction width from the column.
     */
    public DateTimeValue(final OracleImplConnection connection, final ColumnInfo column) {
        super(connection, 158, column, 13);
        this.utcCalendar = new GregorianCalendar();
        this.sqlType = column.getSqlType();
        this.initFractionDigits(column.getSqlType(), column.getPrecision(), column.getScale());
    }
    
    public DateTimeValue(final OracleImplConnection connection, final int oracleType, final ColumnInfo column, final int byteLength) {
        super(connection, oracleType, column, byteLength);
        this.utcCalendar = new GregorianCalendar();
        this.sqlType = column.getSqlType();
        this.initFractionDigits(column.getSqlType(), column.getPrecision(), column.getScale());
    }
    
    /**
     * GMT has no daylight-saving gaps, so the hour and minute additions in the accessors shift the
     * fields by exactly the offset.
     */
    @Override
    final Calendar createCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }
    
    /**
     * Derives the fraction width from the column precision: a Types.TIMESTAMP column of precision
     * 26 gives 26 - 20 = 6 digits, while another type of precision 35 gives 35 - 20 - 7 = 8;
     * negative results clamp to 0. The constructors call this, and subclasses may override it.
     */
    protected void initFractionDigits(final int columnType, final int precision, final int scale) {
        this.fractionDigits = precision - 20 - ((columnType == Types.TIMESTAMP) ? 0 : 7);
        if (this.fractionDigits < 0) {
            this.fractionDigits = 0;
        }
    }
    
    @Override
    public void writeState(final ValueOutput output) throws SQLException {
        // fractionDigits is written after the superclass state, and readState reads it back from
        // the same position, so the two methods must change together.
        super.writeState(output);
        output.writeInt(this.fractionDigits);
    }
    
    @Override
    public void readState(final ValueInput input) throws SQLException {
        super.readState(input);
        this.fractionDigits = input.readInt();
    }
    
    @Override
    public void copyFrom(final BaseData tdv) throws SQLException {
        // tdv must be a DateTimeValue; the cast throws ClassCastException for any other BaseData.
        super.copyFrom(tdv);
        this.fractionDigits = ((DateTimeValue)tdv).fractionDigits;
    }
    
    @Override
    public BaseData copy() throws SQLException {
        return new DateTimeValue(this);
    }
    
    @Override
    void decode() {
        // Bytes are signed, so 256 is added to negatives to get 0..255. The first two hold century
        // and year in excess 100: 120 and 124 give 20 * 100 + 24 = 2024.
        this.year = (((this.data[0] >= 0) ? this.data[0] : (256 + this.data[0])) - 100) * 100 + (((this.data[1] >= 0) ? this.data[1] : (256 + this.data[1])) - 100);
        // Month is stored one-based and becomes Calendar's zero-based month; hour, minute and
        // second are stored excess 1, so a byte value of 1 means 0.
        this.month = this.data[2] - 1;
        this.day = this.data[3];
        this.hour = this.data[4] - 1;
        this.minute = this.data[5] - 1;
        this.second = this.data[6] - 1;
        // Bytes 7 to 10 are packed big-endian into the int nanosecond count; together with the
        // offset bytes, decode reads all 13 bytes without checking dataLength.
        this.auxValue = ((((this.data[7] >= 0) ? this.data[7] : (256 + this.data[7])) << 24) + (((this.data[8] >= 0) ? this.data[8] : (256 + this.data[8])) << 16) + (((this.data[9] >= 0) ? this.data[9] : (256 + this.data[9])) << 8) + ((this.data[10] >= 0) ? this.data[10] : (256 + this.data[10])));
        // A set high bit in byte 11 marks a region in place of a numeric offset; the connection
        // handles it before the offset bytes are read below, so any change it makes to data shows
        // up in tzHour and tzMinute.
        if ((this.data[11] & 0x80) != 0x0) {
            ((OracleImplConnection)this.connection.implementation).resolveRegionTimeZone(this.data);
        }
        // Example: byte 11 = 25 and byte 12 = 90 give an offset of +5 hours and +30 minutes.
        this.tzHour = this.data[11] - 20;
        this.tzMinute = this.data[12] - 60;
    }
    
    @Override
    public String getString(final int maxChars, final ExceptionFactory exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        // Masking clears the sign bit, so -1 becomes Integer.MAX_VALUE, which means no length
        // limit. Only that unlimited path stores the string in the cache.
        final int mChars = maxChars & Integer.MAX_VALUE;
        if (mChars == Integer.MAX_VALUE) {
            if (this.cachedType == 10) {
                return (String)this.cachedValue;
            }
            final String s = this.format();
            this.cachedValue = s;
            this.cachedType = 10;
            return s;
        }
        else {
            String temp;
            if (this.cachedType == 10) {
                temp = (String)this.cachedValue;
            }
            else {
                temp = this.format();
            }
            // A limit of 10 on "2024-03-15 08:30:00.123456 +05:30" yields "2024-03-15"; the cached
            // full string is left as it was.
            if (mChars < temp.length()) {
                temp = temp.substring(0, mChars);
            }
            return temp;
        }
    }
    
    /**
     * Builds "YYYY-MM-DD HH:MM:SS.fraction +HH:MM" from freshly decoded fields. Calling decode
     * first matters because this method divides auxValue and may make tzHour positive, and decode
     * restores both.
     */
    @Override
    String format() {
        this.decode();
        final Calendar cal = this.getCalendar();
        // Clearing drops fields left over from any earlier use of the shared calendar before the
        // decoded fields are set.
        cal.clear();
        if (this.year < 0) {
            cal.set(Calendar.ERA, GregorianCalendar.BC);
            cal.set(-this.year, this.month, this.day, this.hour, this.minute, this.second);
        }
        else {
            cal.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
        }
        // Shifts the decoded time by the offset: 03:00 with +05:30 becomes 08:30, and the date
        // rolls over when the sum passes midnight.
        cal.add(Calendar.HOUR, this.tzHour);
        cal.add(Calendar.MINUTE, this.tzMinute);
        // Cuts nanoseconds down to fractionDigits digits: with 6 digits the factor is 1000, so
        // 123456789 becomes 123456.
        int factor = DateTimeValue.tenPowers[this.fractionDigits];
        if (this.auxValue != 0) {
            this.auxValue /= factor;
        }
        // The buffer is allocated once and reused. Its size of 28 + fractionDigits covers a
        // leading minus, 20 characters for the date, time and dot, the fraction, and 7 for the
        // space, sign and HH:MM.
        if (this.formatBuffer == null) {
            this.formatBuffer = new char[28 + this.fractionDigits];
        }
        int count = 0;
        if (this.year < 0) {
            this.formatBuffer[count++] = '-';
        }
        count = DigitWriter.writeDigits(this.formatBuffer, count, cal.get(Calendar.YEAR), 4);
        this.formatBuffer[count++] = '-';
        count = DigitWriter.writeDigits(this.formatBuffer, count, cal.get(Calendar.MONTH) + 1, 2);
        this.formatBuffer[count++] = '-';
        count = DigitWriter.writeDigits(this.formatBuffer, count, cal.get(Calendar.DAY_OF_MONTH), 2);
        this.formatBuffer[count++] = ' ';
        count = DigitWriter.writeDigits(this.formatBuffer, count, cal.get(Calendar.HOUR_OF_DAY), 2);
        this.formatBuffer[count++] = ':';
        count = DigitWriter.writeDigits(this.formatBuffer, count, cal.get(Calendar.MINUTE), 2);
        this.formatBuffer[count++] = ':';
        count = DigitWriter.writeDigits(this.formatBuffer, count, cal.get(Calendar.SECOND), 2);
        this.formatBuffer[count++] = '.';
        count = DigitWriter.writeDigits(this.formatBuffer, count, this.auxValue, this.fractionDigits);
        this.formatBuffer[count++] = ' ';
        // time zone offset as [+|-]HH:MM
        if (this.tzHour < 0 || this.tzMinute < 0) {
            // A negative hour or minute makes the whole offset negative, so -5 and -30 print as
            // -05:30; each magnitude is then written without its own sign.
            this.formatBuffer[count++] = '-';
            this.tzHour = Math.abs(this.tzHour);
        }
        else {
            this.formatBuffer[count++] = '+';
        }
        count = DigitWriter.writeDigits(this.formatBuffer, count, this.tzHour, 2);
        this.formatBuffer[count++] = ':';
        count = DigitWriter.writeDigits(this.formatBuffer, count, Math.abs(this.tzMinute), 2);
        return new String(this.formatBuffer, 0, count);
    }
    
    /**
     * Shifts the time by the offset in GMT, then sets the same wall-clock fields in utcCalendar's
     * default zone, so the Date shows that local time in the JVM zone. The result is cached under
     * tag 11.
     */
    @Override
    public Date getDate(final int maxChars, final ExceptionFactory exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        if (this.cachedType == 11) {
            return (Date)this.cachedValue;
        }
        this.decode();
        final Calendar cal = this.getCalendar();
        cal.clear();
        cal.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
        cal.add(Calendar.HOUR, this.tzHour);
        cal.add(Calendar.MINUTE, this.tzMinute);
        this.utcCalendar.clear();
        this.utcCalendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        final Date date = new Date(this.utcCalendar.getTimeInMillis());
        this.cachedValue = date;
        this.cachedType = 11;
        return date;
    }
    
    @Override
    public Date getDate(final int maxChars, final Calendar cal, final ExceptionFactory exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        this.decode();
        final Calendar tempCal = this.getCalendar();
        tempCal.clear();
        tempCal.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
        tempCal.add(Calendar.HOUR, this.tzHour);
        tempCal.add(Calendar.MINUTE, this.tzMinute);
        // The shifted fields are set on the caller's calendar, whose zone decides the epoch
        // milliseconds. The calendar is not cleared, so fields such as milliseconds keep what it
        // already held, and it is left modified after the call.
        cal.set(tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH), tempCal.get(Calendar.HOUR_OF_DAY), tempCal.get(Calendar.MINUTE), tempCal.get(Calendar.SECOND));
        return new Date(cal.getTimeInMillis());
    }
    
    @Override
    public Time getTime(final int maxChars, final ExceptionFactory exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        if (this.cachedType == 12) {
            return (Time)this.cachedValue;
        }
        this.decode();
        final Calendar cal = this.getCalendar();
        cal.clear();
        cal.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
        cal.add(Calendar.HOUR, this.tzHour);
        cal.add(Calendar.MINUTE, this.tzMinute);
        this.utcCalendar.clear();
        this.utcCalendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        // Same field transfer as getDate, but wrapped in a Time and cached under tag 12.
        final Time time = new Time(this.utcCalendar.getTimeInMillis());
        this.cachedValue = time;
        this.cachedType = 12;
        return time;
    }
    
    @Override
    public Time getTime(final int maxChars, final Calendar cal, final ExceptionFactory exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        this.decode();
        final Calendar tempCal = this.getCalendar();
        tempCal.clear();
        tempCal.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
        tempCal.add(Calendar.HOUR, this.tzHour);
        tempCal.add(Calendar.MINUTE, this.tzMinute);
        // Same transfer onto the caller's calendar as the calendar variant of getDate, returned as
        // a Time.
        cal.set(tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH), tempCal.get(Calendar.HOUR_OF_DAY), tempCal.get(Calendar.MINUTE), tempCal.get(Calendar.SECOND));
        return new Time(cal.getTimeInMillis());
    }
    
    @Override
    public Timestamp getTimestamp(final ExceptionFactory exceptions) {
        if (this.isNull) {
            return null;
        }
        if (this.cachedType == 13) {
            return (Timestamp)this.cachedValue;
        }
        this.decode();
        final Calendar cal = this.getCalendar();
        cal.clear();
        int era = GregorianCalendar.AD;
        // A negative decoded year is made positive with era BC, because Calendar counts years
        // upward within an era. This rewrites this.year until the next decode.
        if (this.year < 0) {
            this.year = -this.year;
            era = GregorianCalendar.BC;
        }
        cal.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
        cal.set(Calendar.ERA, era);
        cal.add(Calendar.HOUR, this.tzHour);
        cal.add(Calendar.MINUTE, this.tzMinute);
        this.utcCalendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        // The era is copied separately because the six-field set does not change ERA.
        this.utcCalendar.set(Calendar.ERA, cal.get(Calendar.ERA));
        final Timestamp ts = new Timestamp(this.utcCalendar.getTimeInMillis());
        // setNanos takes the full nanosecond count from decode, not the cut-down value format
        // prints.
        ts.setNanos(this.auxValue);
        this.cachedValue = ts;
        this.cachedType = 13;
        return ts;
    }
    
    @Override
    public Timestamp getTimestamp(final Calendar cal, final ExceptionFactory exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        this.decode();
        final Calendar tempCal = this.getCalendar();
        tempCal.clear();
        tempCal.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
        tempCal.add(Calendar.HOUR, this.tzHour);
        tempCal.add(Calendar.MINUTE, this.tzMinute);
        cal.set(tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH), tempCal.get(Calendar.DAY_OF_MONTH), tempCal.get(Calendar.HOUR_OF_DAY), tempCal.get(Calendar.MINUTE), tempCal.get(Calendar.SECOND));
        final Timestamp ts = new Timestamp(cal.getTimeInMillis());
        // The nanoseconds are applied on top of the milliseconds from the caller's calendar.
        ts.setNanos(this.auxValue);
        return ts;
    }
    
    @Override
    public Object getObject(final int interfaceType, final int scale, final int maxChars, final BaseConnection vc, final ExceptionFactory exceptions) throws SQLException {
        // Types.TIMESTAMP and Types.VARCHAR columns get a Timestamp or a string directly; every
        // other SQL type falls back to the superclass mapping.
        if (this.sqlType == Types.TIMESTAMP) {
            return this.getTimestamp(exceptions);
        }
        if (this.sqlType == Types.VARCHAR) {
            return this.getString(maxChars, exceptions);
        }
        return super.getObject(interfaceType, scale, maxChars, vc, exceptions);
    }
}
