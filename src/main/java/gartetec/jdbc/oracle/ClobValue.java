/*
 * Holds a character LOB column value and returns it as a String, a Clob wrapper or a locator
 * object. getString decodes content carried inline in the locator directly. Otherwise it reads
 * characters through an OracleClob built on the locator and cached in charReader. The
 * Clob-returning methods reuse clobLocator while it is not freed, pointing it at the current
 * locator. Once it is freed or absent, they build a new one over a duplicate of the locator.
 * readInto and init clear charReader so the next getString builds a reader for the new locator.
 */
package gartetec.jdbc.oracle;

import java.sql.Clob;
import java.sql.SQLException;

import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.jdbc.oraclebase.BaseConnection;
import gartetec.jdbc.oraclebase.ClobWrapper;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ExceptionFactory;
import gartetec.oracleutil.CharsetConverter;
import gartetec.oracleutil.UtilException;

public class ClobValue extends LobValue {
	private static String footprint = "$Revision: #3 $";
	CharsetConverter converter;
	OracleClob charReader;
	OracleClob clobLocator;

	public ClobValue(ClobValue source) {
		super(source);
		// Only the converter is carried over; charReader and clobLocator start null in the copy.
		converter = source.converter;
	}

	public ClobValue(OracleImplConnection connection,
		ColumnInfo typeInfo) {
		super(171, connection, typeInfo);
		converter = typeInfo.getConverter(null);
	}

	@Override
	public boolean isLob() {
		return true;
	}

	@Override
	public void readInto(ResponseReader reader)
		throws UtilException, SQLException {
		super.readInto(reader);
		// The old charReader points at the previous locator, so it is dropped here.
		charReader = null;
	}

	@Override
	public void init(ColumnInfo columnInfo)
		throws SQLException {
		super.init(columnInfo);
		charReader = null;
	}

	@Override
	public BaseData copy()
		throws SQLException {
		return new ClobValue(this);
	}

	@Override
	public String getString(int maxChars, ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return null;
		loadLocator();
		int inlineLength = locator.getInlineLength();
		// Masking turns -1 into 2147483647, so -1 means no practical cap. Any other negative also
		// becomes a large positive limit.
		int limit = maxChars & 0x7fffffff;
		// Inline content starts one byte past the data offset and is inlineLength bytes long. Form 1 is
		// decoded as UTF-16LE, form 2 as UTF-16BE and form 4 with the column's converter.
		if (inlineLength > 0) {
			String s = null;
			switch (locator.getInlineForm()) {
			case 1: // '\001'
				try {
					s = new String(locator.getData(), locator.getDataOffset() + 1, inlineLength,
							"UTF-16LE");
				} catch (Exception exception) {
					throw exceptions.wrap(exception);
				}
				break;

			case 2: // '\002'
				try {
					s = new String(locator.getData(), locator.getDataOffset() + 1, inlineLength,
							"UTF-16BE");
				} catch (Exception exception1) {
					throw exceptions.wrap(exception1);
				}
				break;

			case 4: // '\004'
				try {
					s = converter.decode(locator.getData(), locator.getDataOffset() + 1, inlineLength);
				} catch (UtilException e) {
					throw exceptions.wrap(e);
				}
				break;
			}
			// The limit counts chars: with limit 5, "abcdefgh" returns "abcde".
			if (limit >= s.length())
				return s;
			return s.substring(0, limit);
		}
		if (charReader == null)
			charReader = new OracleClob(locator,
					(OracleImplConnection) connection.implementation);
		// The length is cast to int. Reading starts at position 1 and takes at most limit chars.
		int count = (int) charReader.length();
		// An empty CLOB returns the shared EMPTY constant without reading.
		if (count == 0)
			return CharsetConverter.EMPTY;
		if (limit < count)
			count = limit;
		char chars[] = new char[count];
		if (count > 0)
			charReader.read(chars, 0, 1L, count);
		return new String(chars);
	}

	@Override
	public Clob getClob(BaseConnection baseConnection,
		 ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return null;
		loadLocator();
		// A live clobLocator is repointed rather than replaced. After it has been freed, a fresh
		// OracleClob is built on a duplicated locator, using the caller's connection.
		if (clobLocator != null && !clobLocator.freed)
			clobLocator.setLocator(locator);
		else
			clobLocator = new OracleClob(locator.duplicate(),
					(OracleImplConnection) baseConnection.implementation);
		return new ClobWrapper(clobLocator, baseConnection,
				exceptions);
	}

	@Override
	public Object getLocator() throws SQLException {
		if (isNull)
			return null;
		loadLocator();
		// Same reuse rule as getClob, but a new OracleClob uses this value's own connection. The
		// raw OracleClob is returned without a wrapper.
		if (clobLocator != null && !clobLocator.freed)
			clobLocator.setLocator(locator);
		else
			clobLocator = new OracleClob(locator.duplicate(),
					(OracleImplConnection) connection.implementation);
		return clobLocator;
	}

	@Override
	public Object getObject(int type, int j, int k,
			BaseConnection baseConnection,
			ExceptionFactory exceptions)
		throws SQLException {
		if (isNull)
			return null;
		loadLocator();
		// For type 10, j is passed on as the character limit and a String is returned instead of a
		// Clob.
		if (type == 10)
			return getString(j, exceptions);
		if (clobLocator != null && !clobLocator.freed)
			clobLocator.setLocator(locator);
		else
			clobLocator = new OracleClob(locator.duplicate(),
					(OracleImplConnection) baseConnection.implementation);
		return new ClobWrapper(clobLocator, baseConnection,
				exceptions);
	}
}
