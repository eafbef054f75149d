/*
 * Holds one character value in a growable char buffer, decoding network bytes through a
 * CharsetConverter as they are read (readInto, readBytes), or taking text from another value or a
 * parameter reader. A read that yields no characters marks the value null. getString rebuilds a
 * String from the buffer and, for unlimited requests, keeps it in cachedString with cacheState 10;
 * every path that changes the buffer resets cacheState to -1 so a stale string is never returned.
 * As with the binary variant, setSink must be called before readInto or readDefineResponse, which
 * release the handler after the value is read.
 */
package gartetec.jdbc.oracle;

import java.io.Reader;
import java.sql.SQLException;

import gartetec.jdbc.oracle.net8.ByteReader;
import gartetec.jdbc.oracle.net8.DefineResponseReader;
import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.CharacterStreamData;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.ExceptionFactory;
import gartetec.jdbc.oraclebase.LargeCharBuffer;
import gartetec.jdbc.oraclebase.ParameterReader;
import gartetec.jdbc.oraclebase.ParameterWriter;
import gartetec.oracleutil.CharsetConverter;
import gartetec.oracleutil.UtilException;

public class ResultSetWriter extends CharacterStreamData implements PacketWriter {
    private static String footprint = "$Revision: #3 $";
    ClosingAction handler;
    /**
     * Decodes the raw network bytes into characters; it is replaced on copyFrom from a same-type
     * source and on readFrom.
     */
    CharsetConverter converter;
    Object cachedString;
    /**
     * Only 10 marks cachedString as holding the full text; -1 is what each buffer change sets.
     */
    int cacheState;

    public ResultSetWriter(ResultSetWriter source) throws SQLException {
        super(source.connection, source.type);
        this.converter = source.converter;
        // The converter is set before copyFrom, so it survives when the source is null and
        // copyFrom leaves it untouched.
        this.copyFrom(source);
    }

    public ResultSetWriter(final OracleImplConnection connection, final ColumnInfo converterSource) {
        super(connection.baseConnection, 163);
        this.converter = converterSource.getConverter(null);
    }

    @Override
    public boolean hasCharacterLimit() {
        return false;
    }

    public void setSink(final ClosingAction handler) {
        this.handler = handler;
    }

    public void readInto(final ResponseReader net) throws UtilException, SQLException {
        // The buffer is created lazily here, unlike the binary variant, so every filling path
        // checks it for null.
        if (charBuffer == null) {
            charBuffer = new LargeCharBuffer(Integer.MAX_VALUE, connection.getExceptions());
        } else {
            charBuffer.truncate(0L);
        }
        try {
            net.readChars(charBuffer, this.converter);
        } catch (Exception ex) {
            throw connection.getExceptions().wrap(ex);
        }
        isNull = charBuffer.length() == 0L;
        // setSink must have been called before fetch, or this dereferences a null handler.
        handler.release(net);
        cachedString = null;
        cacheState = -1;
    }

    public void readIntoHolder(final ResponseReader net) throws UtilException, SQLException {
        readInto(net);
    }

    public void readBytes(final ByteReader net, final int n) throws UtilException, SQLException {
        if (charBuffer == null) {
            charBuffer = new LargeCharBuffer(Integer.MAX_VALUE, connection.getExceptions());
        } else {
            charBuffer.truncate(0L);
        }
        final byte[] array = new byte[n];
        net.readFully(array, 0, n);
        // The whole n bytes are decoded in one call, so a multi-byte character split across reads
        // cannot occur within this value.
        final String string = converter.decode(array, 0, n);
        charBuffer.write(charBuffer.length(), string.toCharArray());
        isNull = (charBuffer.length() == 0L);
        cachedString = null;
        cacheState = -1;
    }

    public void readDefineResponse(final DefineResponseReader packet) throws UtilException, SQLException {
        packet.skipValue();
        handler.release(packet);
    }

    public void reset() {
    }

    @Override
    public void copyFrom(final BaseData data) throws SQLException {
        super.copyFrom(data);
        // The cast is guarded by the type check. The converter and the text are only taken from a
        // non-null source of type 163.
        if (!isNull && data.getType() == 163) {
            converter = ((ResultSetWriter) data).converter;
            // A fresh buffer is allocated instead of truncating, so this value never writes into
            // the source's buffer.
            charBuffer = new LargeCharBuffer(Integer.MAX_VALUE, connection.getExceptions());
            charBuffer.write(0L, ((ResultSetWriter) data).charBuffer.getContents());
            cachedString = null;
            cacheState = -1;
        }
    }

    @Override
    public void writeTo(final ParameterWriter writer) throws SQLException {
        writer.writeIsNull(isNull);
        if (!isNull) {
            writer.writeCharacters(charBuffer.getContents());
        }
    }

    @Override
    public void readFrom(final ParameterReader input) throws SQLException {
        // Invalidated before reading, so the cache is already reset even if reading the parameter
        // fails part way.
        cachedString = null;
        cacheState = -1;
        isNull = input.readIsNull();
        if (!isNull) {
            final Reader reader = input.readCharacterStream();
            if (charBuffer == null) {
                charBuffer = new LargeCharBuffer(Integer.MAX_VALUE, connection.getExceptions());
            } else {
                charBuffer.truncate(0L);
            }
            charBuffer.load(reader);
        }
        hasConvertedValue = false;
        convertedValue = null;
        // Parameter text arrives as characters, so the converter is reset to the connection's
        // database converter for later encoding.
        converter = ((OracleImplConnection) connection.implementation).databaseConverter;
    }

    @Override
    public BaseData copy() throws SQLException {
        return new ResultSetWriter(this);
    }

    @Override
    public String getString(final int maxLength, final ExceptionFactory exceptions) throws SQLException {
        if (isNull) {
            return null;
        }
        // Masking the sign bit turns -1 into Integer.MAX_VALUE, so -1 means no limit; a limit of 5
        // stays 5.
        final int limit = maxLength & 0x7FFFFFFF;
        // only an unlimited request fills the cached string
        if (limit == Integer.MAX_VALUE) {
            if (cacheState == 10) {
                return (String) cachedString;
            }
            final long length = charBuffer.length();
            // A String cannot hold a buffer this long, so error 6024 is raised instead of
            // overflowing the int cast.
            if (length >= Integer.MAX_VALUE) {
                throw exceptions.error(6024);
            }
            final char[] array = new char[(int) length];
            // The buffer is read from position 1, so its positions start at one, not zero.
            charBuffer.read(array, 0, 1L, array.length);
            final String s = new String(array);
            cachedString = s;
            cacheState = 10;
            return s;
        }
        else {
            // A limited request reuses the cached text if present but does not fill the cache,
            // since it may be cut short.
            String text;
            if (cacheState == 10) {
                text = (String) cachedString;
            }
            else {
                final long length2 = charBuffer.length();
                if (length2 >= Integer.MAX_VALUE) {
                    throw exceptions.error(6024);
                }
                final char[] array2 = new char[(int) length2];
                charBuffer.read(array2, 0, 1L, array2.length);
                text = new String(array2);
            }
            String substring = text;
            // For text "abcdefg" with a limit of 3 this returns "abc"; shorter text is returned
            // whole.
            if (limit < substring.length()) {
                substring = substring.substring(0, limit);
            }
            return substring;
        }
    }

    @Override
    public byte[] getBytes(final int maxLength, final CharsetConverter targetConverter,
            final ExceptionFactory exceptions) throws SQLException {
        if (isNull) {
            return null;
        }
        try {
            // The full string is always encoded first, then cut by bytes: 10 encoded bytes with
            // maxLength 4 yield the first 4, and -1 returns them all.
            byte[] bytes = this.stringToBytes(getString(-1, exceptions), targetConverter, exceptions);
            if (maxLength != -1 && bytes.length > maxLength) {
                final byte[] array = new byte[maxLength];
                System.arraycopy(bytes, 0, array, 0, maxLength);
                bytes = array;
            }
            return bytes;
        } catch (Exception ex) {
            // SQL exceptions pass through unchanged; any other failure during encoding becomes
            // error 6024.
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw exceptions.error(6024);
        }
    }
}
