package gartetec.jdbc.oraclebase;

import gartetec.oracleutil.CharsetConverter;

/**
 * A character value in a buffer of a fixed size.
 */
public abstract class ByteArrayValue extends BaseData {

    public byte[] data;
    public int length;

    protected ByteArrayValue(BaseConnection connection, int type, int maxLength) {
        super(connection, type);
        data = new byte[maxLength];
    }

    /**
     * The text in the converter's charset; in the connection's database charset without one.
     */
    public byte[] toBytes(String text, CharsetConverter converter, ExceptionFactory exceptions) {
        CharsetConverter c = converter != null ? converter
                : connection.implementation.databaseConverter;
        return c.encode(text);
    }

    public long stringToLong(String text) {
        return new java.math.BigDecimal(text).longValueExact();
    }

    public double stringToDouble(String text) {
        return Double.parseDouble(text.trim());
    }
}
