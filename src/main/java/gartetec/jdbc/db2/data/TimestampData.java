/*
 * Holds one timestamp value as a byte string "yyyy-mm-dd-hh.mm.ss" followed by a '.' and up to
 * nine fraction digits, and converts it to and from JDBC Timestamp, Date, Time, String and byte
 * values. The readers take the low four bits of each digit byte and read fixed positions, so
 * separators are never checked. Setters and writeValue all build the byte form through
 * formatTimestamp. The data, length and isNull fields are shared by every method: readRowData and
 * readParameterData fill them from the transport, and writeParameterData sends them back. Each
 * getter returns null while isNull is set.
 */
package gartetec.jdbc.db2.data;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import gartetec.db2util.CharConverter;
import gartetec.db2util.UtilException;
import gartetec.jdbc.db2.drda.DataDescriptor;
import gartetec.jdbc.db2.drda.DrdaTables;
import gartetec.jdbc.db2.drda.DrdaRequest;
import gartetec.jdbc.db2.drda.DrdaTransport;
import gartetec.jdbc.db2.drda.SessionContext;
import gartetec.jdbc.db2.drda.datatypes.DrdaDataType;
import gartetec.jdbc.db2base.BaseConnection;
import gartetec.jdbc.db2base.BaseData;
import gartetec.jdbc.db2base.BaseByteData;
import gartetec.jdbc.db2base.Conversion;
import gartetec.jdbc.db2base.BaseTimestamp;

public class TimestampData
  extends BaseByteData
  implements DB2Data
{
  private static String revision = "$Revision: #4 $";
  /**
   * Index k holds 10 to the power k-1 for k of at least 1, and index 0 holds 0. powersOfTen[10 -
   * n] scales n fraction digits up to nanoseconds: for n = 3, ".123" becomes 123 * 1000000 =
   * 123000000.
   */
  static final int[] powersOfTen = { 0, 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };
  /**
   * Reused across toStringValue calls and replaced only when shorter than the current length, so
   * its contents beyond length are stale.
   */
  private char[] charBuffer = DrdaTables.DEFAULT_CHARS;
  
  public TimestampData(BaseConnection conn)
  {
    super(conn, 153, 32);
  }
  
  public void convertAndStore()
    throws SQLException
  {}
  
  /**
   * Builds "yyyy-mm-dd hh:mm:ss" from the stored digits, turning the separators at positions 4, 7,
   * 10, 13, 16 and 19 into '-', '-', ' ', ':', ':' and '.'. For a length of 26, the result ends in
   * '.' and six fraction digits. For a length of 19, there is no fraction part.
   */
  private final String toStringValue()
    throws SQLException
  {
    if (this.charBuffer.length < this.length) {
      this.charBuffer = new char[this.length];
    }
    // Masking with 0xF keeps the digit's low nibble, and OR-ing with 0x30 turns it into an ASCII
    // character '0' to '9'.
    this.charBuffer[0] = ((char)(this.data[0] & 0xF | 0x30));
    this.charBuffer[1] = ((char)(this.data[1] & 0xF | 0x30));
    this.charBuffer[2] = ((char)(this.data[2] & 0xF | 0x30));
    this.charBuffer[3] = ((char)(this.data[3] & 0xF | 0x30));
    this.charBuffer[4] = '-';
    this.charBuffer[5] = ((char)(this.data[5] & 0xF | 0x30));
    this.charBuffer[6] = ((char)(this.data[6] & 0xF | 0x30));
    this.charBuffer[7] = '-';
    this.charBuffer[8] = ((char)(this.data[8] & 0xF | 0x30));
    this.charBuffer[9] = ((char)(this.data[9] & 0xF | 0x30));
    this.charBuffer[10] = ' ';
    this.charBuffer[11] = ((char)(this.data[11] & 0xF | 0x30));
    this.charBuffer[12] = ((char)(this.data[12] & 0xF | 0x30));
    this.charBuffer[13] = ':';
    this.charBuffer[14] = ((char)(this.data[14] & 0xF | 0x30));
    this.charBuffer[15] = ((char)(this.data[15] & 0xF | 0x30));
    this.charBuffer[16] = ':';
    this.charBuffer[17] = ((char)(this.data[17] & 0xF | 0x30));
    this.charBuffer[18] = ((char)(this.data[18] & 0xF | 0x30));
    if (this.length > 19)
    {
      this.charBuffer[19] = '.';
      for (int i = 20; i < this.length; i++) {
        this.charBuffer[i] = ((char)(this.data[i] & 0xF | 0x30));
      }
    }
    return new String(this.charBuffer, 0, this.length);
  }
  
  /**
   * Decodes a value at src[pos] whose size is bytes. The date and time fields are read at fixed
   * offsets, and each pos++ without a digit steps over a separator. The month is passed on
   * 0-based.
   */
  public static final BaseTimestamp parseValue(Calendar cal, byte[] src, int pos, int bytes)
    throws SQLException
  {
    int y = 0;
    int mo = 0;
    
    int d = 0;
    int h = 0;
    int mi = 0;
    int s = 0;
    int nanos = 0;
    
    y = (src[(pos++)] & 0xF) * 1000 + (src[(pos++)] & 0xF) * 100 + (src[(pos++)] & 0xF) * 10 + (src[(pos++)] & 0xF);
    pos++;
    mo = (src[(pos++)] & 0xF) * 10 + (src[(pos++)] & 0xF);
    pos++;
    d = (src[(pos++)] & 0xF) * 10 + (src[(pos++)] & 0xF);
    pos++;
    h = (src[(pos++)] & 0xF) * 10 + (src[(pos++)] & 0xF);
    pos++;
    mi = (src[(pos++)] & 0xF) * 10 + (src[(pos++)] & 0xF);
    pos++;
    // pos is not advanced past the last seconds digit here, which is why the fraction branch below
    // adds 2.
    s = (src[(pos++)] & 0xF) * 10 + (src[pos] & 0xF);
    
    // The value starts with 20 fixed bytes, "yyyy-mm-dd-hh.mm.ss.", so anything beyond them is
    // fraction digits, of which the first nine count.
    int nanoDigits = Math.min(bytes - 20, 9);
    if (nanoDigits > 0)
    {
      // skip the last seconds digit and the separator before the fraction
      pos += 2;
      nanos = src[(pos++)] & 0xF;
      for (int i = 1; i < nanoDigits; i++) {
        nanos = nanos * 10 + (src[(pos++)] & 0xF);
      }
      if (nanoDigits < 9) {
        nanos *= powersOfTen[(10 - nanoDigits)];
      }
    }
    if (cal == null) {
      return new BaseTimestamp(y, mo - 1, d, h, mi, s, nanos, null);
    }
    // Clearing first zeroes every field that set does not touch, including milliseconds, so only
    // nanos carries the fraction.
    cal.clear();
    cal.set(y, mo - 1, d, h, mi, s);
    
    return new BaseTimestamp(cal, nanos);
  }
  
  /**
   * Builds a java.sql.Timestamp from the buffer. Without a calendar, the deprecated field
   * constructor interprets the fields in the default time zone. With a calendar, they are
   * interpreted in that calendar's zone.
   */
  private final Timestamp getTimestampValue(Calendar cal)
    throws SQLException
  {
    int y = 0;
    int mo = 0;
    
    int d = 0;
    int h = 0;
    int mi = 0;
    int s = 0;
    int nanos = 0;
    
    y = (this.data[0] & 0xF) * 1000 + (this.data[1] & 0xF) * 100 + (this.data[2] & 0xF) * 10 + (this.data[3] & 0xF);
    mo = (this.data[5] & 0xF) * 10 + (this.data[6] & 0xF);
    d = (this.data[8] & 0xF) * 10 + (this.data[9] & 0xF);
    h = (this.data[11] & 0xF) * 10 + (this.data[12] & 0xF);
    mi = (this.data[14] & 0xF) * 10 + (this.data[15] & 0xF);
    s = (this.data[17] & 0xF) * 10 + (this.data[18] & 0xF);
    
    int nanoDigits = this.length - 20;
    if (nanoDigits > 0)
    {
      nanos = this.data[20] & 0xF;
      // The i < 29 bound reads at most nine fraction digits, whatever the length.
      for (int i = 21; (i < this.length) && (i < 29); i++) {
        nanos = nanos * 10 + (this.data[i] & 0xF);
      }
      if (nanoDigits < 9) {
        nanos *= powersOfTen[(10 - nanoDigits)];
      }
    }
    if (cal == null) {
      return new Timestamp(y - 1900, mo - 1, d, h, mi, s, nanos);
    }
    cal.clear();
    cal.set(y, mo - 1, d, h, mi, s);
    // getTimeInMillis has zero milliseconds after clear, and setNanos then supplies the whole
    // fraction.
    Timestamp t = new Timestamp(cal.getTimeInMillis());
    t.setNanos(nanos);
    return t;
  }
  
  /**
   * Reads only the year, month and day digits and ignores the time part of the stored value.
   */
  private final Date getDateValue(Calendar cal)
  {
    int y = 0;
    int mo = 0;
    
    int d = 0;
    
    y = (this.data[0] & 0xF) * 1000 + (this.data[1] & 0xF) * 100 + (this.data[2] & 0xF) * 10 + (this.data[3] & 0xF);
    mo = (this.data[5] & 0xF) * 10 + (this.data[6] & 0xF);
    d = (this.data[8] & 0xF) * 10 + (this.data[9] & 0xF);
    if (cal == null) {
      return new Date(y - 1900, mo - 1, d);
    }
    cal.clear();
    // The time of day stays zero after clear.
    cal.set(Calendar.YEAR, y);
    cal.set(Calendar.MONTH, mo - 1);
    cal.set(Calendar.DAY_OF_MONTH, d);
    
    return new Date(cal.getTimeInMillis());
  }
  
  /**
   * Reads only the hour, minute and second digits, so the fraction is dropped.
   */
  private final Time getTimeValue(Calendar cal)
  {
    int h = 0;
    int mi = 0;
    int s = 0;
    
    h = (this.data[11] & 0xF) * 10 + (this.data[12] & 0xF);
    mi = (this.data[14] & 0xF) * 10 + (this.data[15] & 0xF);
    s = (this.data[17] & 0xF) * 10 + (this.data[18] & 0xF);
    if (cal == null) {
      return new Time(h, mi, s);
    }
    cal.clear();
    // The date part stays at the cleared calendar's default.
    cal.set(Calendar.HOUR_OF_DAY, h);
    cal.set(Calendar.MINUTE, mi);
    cal.set(Calendar.SECOND, s);
    return new Time(cal.getTimeInMillis());
  }
  
  /**
   * Formats into an external buffer and returns the number of bytes written, at most bytes and at
   * most 29.
   */
  public static final int writeValue(BaseTimestamp value, byte[] dest, int pos, int bytes)
  {
    // BaseTimestamp months are 0-based, the stored form is 1-based.
    return formatTimestamp(value.getYear(), value.getMonth() + 1, value.getDay(), value.getHours(), value.getMinutes(), value.getSeconds(), value.getNanos(), dest, pos, bytes);
  }
  
  /**
   * Always reserves 29 bytes, so all nine fraction digits are written. A year outside 0 to 9999
   * cannot fit the four year digits, and the connection's error with SQLSTATE "22007" is thrown
   * before anything is formatted.
   */
  private final void setTimestampValue(Timestamp value)
    throws SQLException
  {
    this.length = 29;
    if (this.data.length < this.length) {
      this.data = new byte[this.length];
    }
    // java.sql.Timestamp counts years from 1900.
    int value_year = value.getYear() + 1900;
    if ((value_year < 0) || (value_year > 9999)) {
      throw this.connection.implConnection.messages.createWithArgs(-180, null, "22007", -180);
    }
    this.length = formatTimestamp(value_year, value.getMonth() + 1, value.getDate(), value.getHours(), value.getMinutes(), value.getSeconds(), value.getNanos(), this.data, 0, this.data.length);
  }
  
  // Writes the value as "yyyy-mm-dd-hh.mm.ss." followed by up to nine fraction digits
  private static int formatTimestamp(int value_year, int value_month, int value_day, int value_hour, int value_minute, int value_second, int value_nanos, byte[] dest, int pos, int bytes)
  {
    // With room for fewer than 29 bytes, the fraction is cut to bytes - 20 digits. For example,
    // bytes = 26 gives six digits.
    int digits = 9;
    int new_length = 20 + digits;
    if (bytes < new_length)
    {
      new_length = bytes;
      digits = new_length - 20;
    }
    // Each step divides out one decimal place of the year: 1987 gives 1, then 987 / 100 = 9, then
    // 87 / 10 = 8, then 7.
    dest[(pos++)] = ((byte)(value_year / 1000 | 0x30));
    int remainder = value_year % 1000;
    dest[(pos++)] = ((byte)(remainder / 100 | 0x30));
    remainder %= 100;
    dest[(pos++)] = ((byte)(remainder / 10 | 0x30));
    remainder %= 10;
    dest[(pos++)] = ((byte)(remainder | 0x30));
    
    // The separators give "yyyy-mm-dd-hh.mm.ss.".
    dest[(pos++)] = '-';
    // The digit tables are indexed by the two-digit field value, giving its tens byte and its
    // units byte.
    dest[(pos++)] = DrdaTables.TENS_DIGITS[value_month];
    dest[(pos++)] = DrdaTables.UNITS_DIGITS[value_month];
    dest[(pos++)] = '-';
    dest[(pos++)] = DrdaTables.TENS_DIGITS[value_day];
    dest[(pos++)] = DrdaTables.UNITS_DIGITS[value_day];
    dest[(pos++)] = '-';
    dest[(pos++)] = DrdaTables.TENS_DIGITS[value_hour];
    dest[(pos++)] = DrdaTables.UNITS_DIGITS[value_hour];
    dest[(pos++)] = '.';
    dest[(pos++)] = DrdaTables.TENS_DIGITS[value_minute];
    dest[(pos++)] = DrdaTables.UNITS_DIGITS[value_minute];
    dest[(pos++)] = '.';
    dest[(pos++)] = DrdaTables.TENS_DIGITS[value_second];
    dest[(pos++)] = DrdaTables.UNITS_DIGITS[value_second];
    dest[(pos++)] = '.';
    if (digits > 0)
    {
      // div starts at 10 to the power digits-1, and remainder keeps the leading digits of the
      // nanoseconds. For nanos 123456789 and 6 digits, div is 100000 and remainder is 123456789 /
      // 1000 = 123456. The loop then writes 1, 2, 3, 4, 5, 6.
      int div = powersOfTen[digits];
      remainder = value_nanos / (100000000 / div);
      for (int i = 0; i < digits; i++)
      {
        // A remainder below div gives a leading zero, as in nanos 5000000, which becomes "005...".
        if (remainder < div) {
          dest[(pos++)] = '0';
        } else {
          dest[(pos++)] = ((byte)(remainder / div | 0x30));
        }
        remainder %= div;
        div /= 10;
      }
    }
    return new_length;
  }
  
  @Override
  public BaseTimestamp getTimestampObject(int column, Conversion context)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return parseValue(null, this.data, 0, this.length);
  }
  
  @Override
  public BaseTimestamp getTimestampValueAt(int column, Calendar cal, Conversion context)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return parseValue(cal, this.data, 0, this.length);
  }
  
  @Override
  public Timestamp getTimestamp(Conversion context)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return getTimestampValue(null);
  }
  
  @Override
  public Timestamp getTimestamp(Calendar cal, Conversion context)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return getTimestampValue(cal);
  }
  
  @Override
  public Date getDate(int column, Conversion context)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return getDateValue(null);
  }
  
  @Override
  public Date getDateAt(int column, Calendar cal, Conversion context)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return getDateValue(cal);
  }
  
  @Override
  public Time getTime(int column, Conversion context)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return getTimeValue(null);
  }
  
  @Override
  public Time getTimeAt(int column, Calendar cal, Conversion context)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return getTimeValue(cal);
  }
  
  @Override
  public Object getObject()
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return parseValue(null, this.data, 0, this.length);
  }
  
  @Override
  public final String getString(int column, Conversion context)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return toStringValue();
  }
  
  @Override
  public byte[] getBytes(int maxLen, CharConverter converter, Conversion context)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    // A maxLen of -1 means the whole value; otherwise at most maxLen bytes are returned, never
    // more than length.
    int bytesToReturn = maxLen == -1 ? this.length : maxLen < this.length ? maxLen : this.length;
    
    byte[] newData = new byte[bytesToReturn];
    System.arraycopy(this.data, 0, newData, 0, bytesToReturn);
    return newData;
  }
  
  @Override
  public final void setData(int type, Object newValue)
    throws SQLException
  {
    if (!isValidType(type)) {
      throw new SQLException("It is a development-time error to specify this type to 'setData' on this BaseData object.", "HY000");
    }
    // Any cached conversion is dropped first, so later reads see the new value.
    this.cacheValid = false;
    this.cachedValue = null;
    if (newValue == null)
    {
      this.isNull = true;
    }
    else
    {
      this.isNull = false;
      if ((newValue instanceof Timestamp))
      {
        setTimestampValue((Timestamp)newValue);
      }
      else if ((newValue instanceof BaseTimestamp))
      {
        BaseTimestamp value = (BaseTimestamp)newValue;
        // BaseTimestamp's year is used as is, without the 1900 offset that java.sql.Timestamp
        // needs. The existing buffer is not grown, so data.length limits how many fraction digits
        // are kept.
        int value_year = value.getYear();
        if ((value_year < 0) || (value_year > 9999)) {
          throw this.connection.implConnection.messages.createWithArgs(-180, null, "22007", -180);
        }
        this.length = formatTimestamp(value_year, value.getMonth() + 1, value.getDay(), value.getHours(), value.getMinutes(), value.getSeconds(), value.getNanos(), this.data, 0, this.data.length);
      }
      else
      {
        // Any other non-null value must be a byte array. It is copied raw, with no format check,
        // and its length becomes the value's length.
        byte[] newBytes = (byte[])newValue;
        if (newBytes.length > this.data.length) {
          this.data = new byte[newBytes.length];
        }
        System.arraycopy(newBytes, 0, this.data, 0, newBytes.length);
        this.length = newBytes.length;
      }
    }
  }
  
  @Override
  public final BaseData copy()
    throws SQLException
  {
    TimestampData newData = new TimestampData(this.connection);
    newData.isNull = this.isNull;
    if (!this.isNull)
    {
      // The new buffer has the same capacity, but only the first length bytes are copied.
      newData.data = new byte[this.data.length];
      System.arraycopy(this.data, 0, newData.data, 0, this.length);
      newData.length = this.length;
    }
    return newData;
  }
  
  public void readRowData(DrdaRequest request, DrdaTransport transport, DataDescriptor descriptor)
    throws SQLException, UtilException
  {
    // length becomes the count the transport reports, which may differ from descriptor.length.
    this.length = transport.read(this.data, 0, descriptor.length);
  }
  
  public void readParameterData(DrdaRequest request, DrdaTransport transport, DataDescriptor descriptor)
    throws SQLException, UtilException
  {
    // For type code 37, the value is taken as raw bytes. For any other type code, the data type
    // decodes a timestamp, which is then stored through setTimestampValue.
    if (descriptor.dataType.typeCode != 37)
    {
      BaseTimestamp tsValue = descriptor.dataType.readTimestamp(transport, descriptor);
      setTimestampValue(tsValue);
      // The value is forwarded only when the descriptor's target holds another data object, which
      // avoids storing into this object twice.
      if (descriptor.target.getData() != this) {
        descriptor.target.setTimestampValue(tsValue);
      }
    }
    else
    {
      this.length = descriptor.dataType.readBytes(transport, descriptor, this.data, 0, descriptor.length);
      if (descriptor.target.getData() != this)
      {
        byte[] newValue = this.data;
        // The target gets exactly length bytes: the buffer is trimmed into a new array when it is
        // larger. When the sizes match, the buffer itself is passed on.
        if (newValue.length != this.length)
        {
          newValue = new byte[this.length];
          System.arraycopy(this.data, 0, newValue, 0, this.length);
        }
        descriptor.target.setBytes(newValue, this.type);
      }
    }
  }
  
  public final void writeParameterData(DrdaRequest request, SessionContext context, DataDescriptor descriptor)
    throws SQLException, UtilException
  {
    // Once writeNullIndicator reports true, the null indicator alone stands for the value, and no
    // data follows.
    if (DrdaDataType.writeNullIndicator(context, this.isNull)) {
      return;
    }
    if (descriptor.dataType.typeCode != 37)
    {
      // Non-byte parameter types get the stored digits parsed back into a BaseTimestamp with no
      // calendar adjustment.
      descriptor.dataType.writeTimestampValue(request, context, descriptor, parseValue(null, this.data, 0, this.length));
    }
    else
    {
      descriptor.dataType.writeBytes(request, context, descriptor, this.data, 0, this.length);
    }
  }
  
  public final int getLength()
    throws SQLException
  {
    return this.length;
  }
  
  public final int getLengthFor(CharConverter converter)
    throws SQLException
  {
    return this.length;
  }
  
  public final boolean isMarkSupported()
  {
    return false;
  }
  
  public void throwIfNull(boolean isNull)
    throws SQLException
  {
    if (isNull) {
      throw DrdaDataType.createException(getClass().toString(), "null");
    }
  }
  
  @Override
  public final boolean isValidType(int type)
  {
    // Accepts this object's own type code and also code 13. Any other code makes setData throw.
    return (type == this.type) || (type == 13);
  }
}
