/*
 * Holds a character column value as raw bytes in data plus length, and decodes them through
 * converter on demand; the typed getters parse the decoded string. Each read method sets length
 * and isNull from the response and clears the cache. readInto, readIntoHolder and
 * readDefineResponse also call sink.release, so setSink must come first. cachedValue and
 * cachedType hold the last full decode as a String (type 10) or a BigDecimal (type 8). init and
 * every read method that sets the value invalidate them.
 */
package gartetec.jdbc.oracle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

import gartetec.jdbc.oracle.net8.ByteReader;
import gartetec.jdbc.oracle.net8.DefineResponseReader;
import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.jdbc.oraclebase.BaseConnection;
import gartetec.jdbc.oraclebase.ByteArrayValue;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.DescribeInfo;
import gartetec.jdbc.oraclebase.ExceptionFactory;
import gartetec.jdbc.oraclebase.TimestampWithCalendar;
import gartetec.oracleutil.CharsetConverter;
import gartetec.oracleutil.UtilException;

public class LongValue extends ByteArrayValue implements
	PacketWriter {
	static private String footprint = "$Revision: #1 $";

	CharsetConverter converter;
	ClosingAction sink;
	/**
	 * One-element holder that lets readBytesInto hand back a replacement array.
	 */
	byte[][] byteHolder = new byte[1][];
	Object cachedValue;
	int cachedType;

	/**
	 * Copy constructor. data gets the source's capacity and only the first length bytes are
	 * copied. The cache and sink are not carried over.
	 */
	public LongValue(LongValue source) {
		super(source.connection, source.type, source.data.length);
		length = source.length;
		if (length > 0)
			System.arraycopy(source.data, 0, data, 0, source.length);
		isNull = source.isNull;
		converter = source.converter;
	}

	public LongValue(OracleImplConnection connection,
		ColumnInfo typeInfo, int maxLength) {
		// maxLength sets the capacity of data; the next constructor takes it from typeInfo
		// instead.
		super(connection.baseConnection, 155, maxLength);
		converter = typeInfo.getConverter(null);
	}

	public LongValue(OracleImplConnection connection,
			ColumnInfo typeInfo) {
		super(connection.baseConnection, 155,
				typeInfo.getMaxLength());
		converter = typeInfo.getConverter(null);
	}

	@Override
	public void describe(DescribeInfo info)
		throws SQLException {
		super.describe(info);
		// The comparison is by identity, so only the connection's own nationalConverter instance
		// marks the column national.
		if (converter == ((OracleImplConnection) connection.implementation).nationalConverter)
			info.setNational(true);
		else
			info.setNational(false);
	}

	@Override
	public void init(ColumnInfo columnInfo)
		throws SQLException {
		// The cache is cleared before super.init, so it is already gone even if super.init throws.
		cachedValue = null;
		cachedType = -1;
		super.init(columnInfo);
		boolean national = columnInfo.isNational();
		// A converter taken from ColumnInfo is kept. Only when it is null is one chosen from the
		// column's national flag.
		if (converter == null)
			if (national)
				converter = ((OracleImplConnection) connection.implementation).nationalConverter;
			else
				converter = ((OracleImplConnection) connection.implementation).databaseConverter;
	}

	public void setSink(ClosingAction closingAction) {
		sink = closingAction;
	}

	public void readInto(ResponseReader reader)
		throws UtilException, SQLException {
		// At most data.length bytes are read. A negative length, such as -1, marks the value null.
		length = reader.readBytes(data, 0, data.length);
		// sink must be set beforehand, because release is called on every read.
		sink.release(reader);
		isNull = length < 0;
		cachedValue = null;
		cachedType = -1;
	}

	public void readIntoHolder(ResponseReader reader)
		throws UtilException, SQLException {
		// readBytesInto may hand back a different array, so data is taken from the holder
		// afterwards.
		byteHolder[0] = data;
		length = reader.readBytesInto(byteHolder);
		data = byteHolder[0];
		sink.release(reader);
		// Only a negative length counts as null here, as in readInto.
		isNull = length < 0;
		cachedValue = null;
		cachedType = -1;
	}

	public void readBytes(ByteReader input, int len)
		throws UtilException, SQLException {
		input.readFully(data, 0, len);
		length = len;
		// Here a zero length also counts as null. This method does not call sink.
		isNull = length <= 0;
		cachedValue = null;
		cachedType = -1;
	}

	public void readDefineResponse(DefineResponseReader reader)
		throws UtilException, SQLException {
		// The value is skipped, so data, length, isNull and the cache are left as they were.
		reader.skipValue();
		sink.release(reader);
	}

	public void reset() {}

	@Override
	public void copyFrom(BaseData value)
		throws SQLException {
		super.copyFrom(value);
		// The converter is copied only when the source reports type 155, the type code this
		// class's constructors pass. Only then is the source cast to LongValue.
		if (value.getType() == 155)
			converter = ((LongValue) value).converter;
	}

	@Override
	public BaseData copy()
		throws SQLException {
		return new LongValue(this);
	}

	@Override
	public String getString(int maxChars, ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return null;
		// Negative maxChars values such as -1 mask to 0x7fffffff and take the caching path. The
		// typed getters all call getString(-1), so they share one decode.
		int limit = maxChars & 0x7fffffff;
		if (limit == 0x7fffffff) {
			if (cachedType == 10)
				return (String) cachedValue;
			try {
				String s = converter.decode(data, 0, length);
				cachedValue = s;
				cachedType = 10;
				return s;
			} catch (UtilException e) {
				throw exceptions.wrap(e);
			}
		}
		// A limited read reuses a cached String but never stores one. With limit 3, "hello" gives
		// "hel".
		String text;
		try {
			if (cachedType == 10)
				text = (String) cachedValue;
			else
				text = converter.decode(data, 0, length);
			if (limit >= text.length())
				return text;
			return text.substring(0, limit);
		} catch (UtilException e) {
			throw exceptions.wrap(e);
		}
	}

	@Override
	public BigDecimal getBigDecimal(ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return null;
		// Caching a BigDecimal replaces a cached String. The next full getString then decodes the
		// bytes again.
		if (cachedType == 8)
			return (BigDecimal) cachedValue;
		try {
			String s = getString(-1, exceptions);
			// The text is trimmed before parsing. A parse failure becomes error 6024, while a
			// SQLException from getString is rethrown unchanged.
			BigDecimal decimal = new BigDecimal(s.trim());
			cachedValue = decimal;
			cachedType = 8;
			return decimal;
		} catch (Exception exception) {
			if (exception instanceof SQLException)
				throw (SQLException) exception;
			throw exceptions.error(6024);
		}
	}

	@Override
	public boolean getBoolean(ExceptionFactory exceptions)
		throws SQLException {
		// A null value reads as false. Otherwise only true, t, 1, false, f and 0, ignoring case
		// and surrounding spaces, are accepted.
		if (isNull)
			return false;
		String s = getString(-1, exceptions).trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t")
				|| s.equalsIgnoreCase("1"))
			return true;
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f")
				|| s.equalsIgnoreCase("0"))
			return false;
		else
			throw exceptions.error(6024);
	}

	@Override
	public byte getByte(ExceptionFactory exceptions)
		throws SQLException {
		// Null numeric values return 0; the other numeric getters follow the same pattern.
		if (isNull)
			return 0;
		try {
			String s = getString(-1, exceptions).trim();
			return Byte.parseByte(s);
		} catch (Exception exception) {
			if (exception instanceof SQLException)
				throw (SQLException) exception;
			throw exceptions.error(6024);
		}
	}

	@Override
	public byte[] getBytes(int maxLength, CharsetConverter converter,
		 ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return null;
		// The converter parameter hides the field, so the bytes are re-encoded with the caller's
		// converter. With maxLength 4, a 6-byte result keeps its first 4 bytes.
		String s = getString(-1, exceptions);
		// Bytes are re-encoded from the decoded string and cut to maxLength bytes unless maxLength is -1.
		byte bytes[] = toBytes(s, converter, exceptions);
		if (maxLength != -1 && bytes.length > maxLength) {
			byte truncated[] = new byte[maxLength];
			System.arraycopy(bytes, 0, truncated, 0, maxLength);
			bytes = truncated;
		}
		return bytes;
	}

	@Override
	public short getShort(ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return 0;
		try {
			String s = getString(-1, exceptions).trim();
			return Short.parseShort(s);
		} catch (Exception exception) {
			if (exception instanceof SQLException)
				throw (SQLException) exception;
			throw exceptions.error(6024);
		}
	}

	@Override
	public int getInt(ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return 0;
		try {
			String s = getString(-1, exceptions).trim();
			return Integer.parseInt(s);
		} catch (Exception exception) {
			if (exception instanceof SQLException)
				throw (SQLException) exception;
			throw exceptions.error(6024);
		}
	}

	@Override
	public long getLong(ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return 0L;
		try {
			String s = getString(-1, exceptions).trim();
			return stringToLong(s);
		} catch (Exception exception) {
			if (exception instanceof SQLException)
				throw (SQLException) exception;
			throw exceptions.error(6024);
		}
	}

	@Override
	public float getFloat(ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return 0.0F;
		try {
			String s = getString(-1, exceptions).trim();
			// Float.valueOf accepts Java float syntax, such as "1.5e3".
			return (Float.valueOf(s)).floatValue();
		} catch (Exception exception) {
			if (exception instanceof SQLException)
				throw (SQLException) exception;
			throw exceptions.error(6024);
		}
	}

	@Override
	public double getDouble(ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return 0.0D;
		try {
			// Unlike the other getters, the string reaches stringToDouble without a trim.
			String s = getString(-1, exceptions);
			return stringToDouble(s);
		} catch (Exception exception) {
			if (exception instanceof SQLException)
				throw (SQLException) exception;
			throw exceptions.error(6024);
		}
	}

	@Override
	public Date getDate(int mode, ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return null;
		try {
			String s = getString(-1, exceptions).trim();
			return Date.valueOf(s);
		} catch (Exception exception) {
			if (exception instanceof SQLException)
				throw (SQLException) exception;
			throw exceptions.error(6024);
		}
	}

	@Override
	public Time getTime(int mode, ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return null;
		try {
			String s = getString(-1, exceptions).trim();
			return Time.valueOf(s);
		} catch (Exception exception) {
			if (exception instanceof SQLException)
				throw (SQLException) exception;
			throw exceptions.error(6024);
		}
	}

	@Override
	public TimestampWithCalendar getTimestamp(int type,
		ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return null;
		String s = getString(-1, exceptions);
		// Any type other than -9999 is parsed with the connection outside the try, so its errors
		// are not mapped to 6024. Only -9999 uses valueOf on the trimmed text.
		if (type != -9999)
			return 
			TimestampWithCalendar.parse(s, connection);
		try {
			return TimestampWithCalendar.valueOf(s.trim());
		} catch (Exception exception) {
			if (exception instanceof SQLException)
				throw (SQLException) exception;
			throw exceptions.error(6024);
		}
	}

	@Override
	public InputStream getAsciiStream(int maxLength,
		BaseConnection baseConnection,
		ExceptionFactory exceptions,
		boolean copy) throws SQLException {
		if (isNull)
			return null;
		try {
			// ByteArrayInputStream reads the first length bytes of data in place, without copying
			// them.
			ByteArrayInputStream stream = new ByteArrayInputStream(data,
					0, length);
			return converter.toAsciiStream(stream);
		} catch (UtilException e) {
			// A UtilException is reported as error 6024 here rather than wrapped as getString
			// does.
			throw exceptions.error(6024);
		}
	}

	@Override
	public Reader getCharacterStream(int maxLength,
		BaseConnection baseConnection,
		ExceptionFactory exceptions,
		boolean copy) throws SQLException {
		if (isNull)
			return null;
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(data,
					0, length);
			return converter.toReader(stream);
		} catch (UtilException e) {
			throw exceptions.error(6024);
		}
	}

	@Override
	public Object getObject(int type, int j, int k,
			BaseConnection baseConnection,
			ExceptionFactory exceptions)
		throws SQLException {
		// Type -999 returns a new array with the first length bytes, so callers cannot change
		// data; a null value returns null.
		if (type == -999) {
			if (isNull)
				return null;
			byte bytes[] = new byte[length];
			System.arraycopy(data, 0, bytes, 0, length);
			return bytes;
		} else {
			// Every other type is handled by the superclass.
			return super.getObject(type, j, k, baseConnection,
					exceptions);
		}
	}
}
