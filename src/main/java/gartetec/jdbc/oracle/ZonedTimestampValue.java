/*
 * Variant of DateTimeValue for values stored without an offset. decode reads 7 bytes, or 11 when
 * fractional seconds are present, and takes the offset from the connection's session time zone.
 * format shifts the time by that session offset but prints no zone suffix, and it trims the
 * fraction. The inherited Date, Time and Timestamp accessors call this.decode, so they use these
 * rules too.
 */
package gartetec.jdbc.oracle;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.ExceptionFactory;
import gartetec.oracleutil.DigitWriter;

public class ZonedTimestampValue extends DateTimeValue
{
    private static String footprint = "$Revision: #1 $";
    
    public ZonedTimestampValue(final ZonedTimestampValue ztv) {
        super(ztv);
    }
    
    /**
     * Fixes a type code and a byte length of 11, the longest form decode reads.
     */
    public ZonedTimestampValue(final OracleImplConnection connection, final ColumnInfo column) {
        super(connection, 159, column, 11);
    }
    
    @Override
    protected void initFractionDigits(final int columnType, final int precision, final int scale) {
        this.fractionDigits = precision - 20;
        if (this.fractionDigits < 0) {
            this.fractionDigits = 0;
        }
    }
    
    @Override
    public BaseData copy() throws SQLException {
        return new ZonedTimestampValue(this);
    }
    
    @Override
    final void decode() {
        this.year = (((this.data[0] >= 0) ? this.data[0] : (256 + this.data[0])) - 100) * 100 + (((this.data[1] >= 0) ? this.data[1] : (256 + this.data[1])) - 100);
        this.month = this.data[2] - 1;
        this.day = this.data[3];
        this.hour = this.data[4] - 1;
        this.minute = this.data[5] - 1;
        this.second = this.data[6] - 1;
        // fractional seconds are only present in the longer encoding
        if (this.dataLength > 7) {
            // Bytes 7 to 10 hold the big-endian nanosecond count, laid out as in
            // DateTimeValue.decode.
            this.auxValue = ((((this.data[7] >= 0) ? this.data[7] : (256 + this.data[7])) << 24) + (((this.data[8] >= 0) ? this.data[8] : (256 + this.data[8])) << 16) + (((this.data[9] >= 0) ? this.data[9] : (256 + this.data[9])) << 8) + ((this.data[10] >= 0) ? this.data[10] : (256 + this.data[10])));
        }
        else {
            // Seven-byte values have no fraction, so auxValue is reset here; otherwise a value
            // left from an earlier decode would remain.
            this.auxValue = 0;
        }
        // the offset comes from the session rather than the stored value
        this.tzHour = ((OracleImplConnection)this.connection.implementation).getSessionTimeZoneHours();
        // The session offset is read on every decode, so a change of session zone affects later
        // conversions of the same value.
        this.tzMinute = ((OracleImplConnection)this.connection.implementation).getSessionTimeZoneMinutes();
    }
    
    /**
     * Same length-limit and caching scheme as DateTimeValue.getString; this.format resolves to the
     * override below.
     */
    @Override
    public String getString(final int maxChars, final ExceptionFactory exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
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
            if (mChars < temp.length()) {
                temp = temp.substring(0, mChars);
            }
            return temp;
        }
    }
    
    /**
     * Builds "YYYY-MM-DD HH:MM:SS.fraction" with no zone suffix, after shifting the time by the
     * session offset taken from decode.
     */
    @Override
    final String format() {
        this.decode();
        final Calendar cal = this.getCalendar();
        cal.clear();
        if (this.year < 0) {
            cal.set(Calendar.ERA, GregorianCalendar.BC);
            cal.set(-this.year, this.month, this.day, this.hour, this.minute, this.second);
        }
        else {
            cal.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
        }
        cal.add(Calendar.HOUR, this.tzHour);
        cal.add(Calendar.MINUTE, this.tzMinute);
        // Example: 6 digits and 123450000 nanoseconds give a factor of 1000 and an auxValue of
        // 123450.
        int factor = DateTimeValue.tenPowers[this.fractionDigits];
        if (this.auxValue != 0) {
            this.auxValue /= factor;
        }
        if (this.formatBuffer == null) {
            // 22 + fractionDigits covers a leading minus, 20 fixed characters through the dot, and
            // either the fraction or the single 0 written when it is zero.
            this.formatBuffer = new char[22 + this.fractionDigits];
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
        // A zero fraction prints as .0, for example "2024-03-15 08:30:00.0".
        if (this.auxValue == 0) {
            this.formatBuffer[count++] = '0';
        }
        else {
            count = DigitWriter.writeDigits(this.formatBuffer, count, this.auxValue, this.fractionDigits);
            // drop trailing zeros of the fraction
            while (this.formatBuffer[count - 1] == '0') {
                // Continuing the example, 123450 is written as "123450" and trimmed to "12345".
                --count;
            }
        }
        return new String(this.formatBuffer, 0, count);
    }
}
