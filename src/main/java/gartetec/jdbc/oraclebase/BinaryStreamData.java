/*
 * Holds a binary value of any length in a LargeByteBuffer and gives it out as bytes or as
 * uppercase hexadecimal text, with the type code chosen by each subclass. Writing to and reading
 * from parameters are refused with error 6003 naming the method.
 */
package gartetec.jdbc.oraclebase;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HexFormat;

import gartetec.oracleutil.CharsetConverter;
import gartetec.oracleutil.LargeByteBuffer;

/**
 * A binary value of any length (LONG RAW); its text is in hexadecimal.
 */
public abstract class BinaryStreamData extends BaseData {

    public LargeByteBuffer byteBuffer;
    public boolean hasConvertedValue;
    public Object convertedValue;

    protected BinaryStreamData(BaseConnection connection, int type) {
        super(connection, type);
    }

    public boolean hasByteLimit() {
        return true;
    }

    public void writeTo(ParameterWriter writer) throws SQLException {
        throw connection.getExceptions().error(6003, new String[] {"writeTo"});
    }

    public void readFrom(ParameterReader reader) throws SQLException {
        throw connection.getExceptions().error(6003, new String[] {"readFrom"});
    }

    @Override
    public byte[] getBytes(int maxLength, CharsetConverter converter, ExceptionFactory exceptions) {
        byte[] bytes = isNull ? null : byteBuffer.getContents();
        // A negative maxLength means no limit. Otherwise the copy is cut to maxLength, so 10 bytes
        // with maxLength 4 give the first 4, and a limit above the length copies all.
        return bytes == null || maxLength < 0 ? bytes : Arrays.copyOf(bytes, Math.min(bytes.length, maxLength));
    }

    @Override
    public String getString(int maxChars, ExceptionFactory exceptions) {
        // Each byte becomes two uppercase hex digits, so the bytes 0x0A 0xFF give "0AFF". A NULL
        // gives null rather than an empty string.
        return isNull ? null : HexFormat.of().withUpperCase().formatHex(byteBuffer.getContents());
    }
}
