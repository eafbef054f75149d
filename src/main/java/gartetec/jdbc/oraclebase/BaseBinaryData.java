/*
 * Holds a binary value in a buffer allocated once at its maximum length, with length counting the
 * bytes in use. Bytes are returned as a copy, and the text form is uppercase hexadecimal of the
 * used bytes.
 */
package gartetec.jdbc.oraclebase;

import java.util.Arrays;
import java.util.HexFormat;

import gartetec.oracleutil.CharsetConverter;

/**
 * A binary value in a buffer of a fixed size; its text is in hexadecimal.
 */
public abstract class BaseBinaryData extends BaseData {

    public byte[] data;
    public int length;

    protected BaseBinaryData(BaseConnection connection, int type, int maxLength) {
        super(connection, type);
        data = new byte[maxLength];
    }

    @Override
    public byte[] getBytes(int maxLength, CharsetConverter converter, ExceptionFactory exceptions) {
        // A negative maxLength returns all length bytes; with length 10 and maxLength 4 only the
        // first 4 are copied. A NULL value gives null, and the converter is not used.
        return isNull ? null : Arrays.copyOf(data, maxLength < 0 ? length : Math.min(length, maxLength));
    }

    @Override
    public String getString(int maxChars, ExceptionFactory exceptions) {
        // Bytes 0x0A, 0xFF give "0AFF"; maxChars is not applied.
        return isNull ? null : HexFormat.of().withUpperCase().formatHex(data, 0, length);
    }
}
