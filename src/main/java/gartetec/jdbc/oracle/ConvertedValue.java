package gartetec.jdbc.oracle;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

import gartetec.jdbc.oracle.net8.ByteReader;
import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.oracleutil.UtilException;

/**
 * A value kept as the bytes the server sent and given as text: NUMBER, INTERVAL and BINARY_DOUBLE, in
 * their Oracle images. cachedValue holds the last conversion and cachedType its kind (10 String, -1 none).
 */
public abstract class ConvertedValue extends BaseData implements PacketWriter {

    byte[] data;
    int dataLength;
    /** The column's scale. */
    int auxValue;
    int cachedType = -1;
    Object cachedValue;

    ConvertedValue(ConvertedValue source) {
        super(source.connection, source.type);
        data = source.data.clone();
        dataLength = source.dataLength;
        auxValue = source.auxValue;
        isNull = source.isNull;
    }

    ConvertedValue(int type, OracleImplConnection connection, ColumnInfo column) {
        super(connection.baseConnection, type);
        data = new byte[Math.max(column.getMaxLength(), 22)];
        auxValue = column.getScale();
    }

    ClosingAction sink;

    public void setSink(ClosingAction sink) {
        this.sink = sink;
    }

    public void readBytes(ByteReader in, int len) throws UtilException {
        data = new byte[Math.max(len, data.length)];
        in.readFully(data, 0, len);
        dataLength = len;
        isNull = len <= 0;
        cachedType = -1;
    }

    public void readInto(ResponseReader reader) throws UtilException, SQLException {
        byte[][] holder = {data};
        dataLength = reader.readBytesInto(holder);
        data = holder[0];
        sink.release(reader);
        isNull = dataLength < 0;
        cachedType = -1;
    }

    /**
     * NUMBER: an exponent byte (base 100; e + 193, or 62 - e for a negative number), then the base-100
     * digits plus 1 (101 - d when negative, ended by 102); 0x80 alone is zero.
     */
    static String numberToString(byte[] data, int off, int len, int scale, OracleImplConnection connection) {
        int head = data[off] & 0xff;
        if (head == 0x80) {
            return "0";
        }
        boolean negative = (head & 0x80) == 0;
        int exponent = negative ? 62 - head : head - 193;
        int digits = len - 1;
        if (negative && (data[off + len - 1] & 0xff) == 102) {
            digits--;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= digits; i++) {
            int d = data[off + i] & 0xff;
            d = negative ? 101 - d : d - 1;
            text.append((char) ('0' + d / 10)).append((char) ('0' + d % 10));
        }
        BigDecimal value = new BigDecimal(new BigInteger(text.toString()), 2 * (digits - 1 - exponent));
        return (negative ? value.negate() : value).stripTrailingZeros().toPlainString();
    }

    static int signedInt(byte[] data, int off) {
        return ((data[off] & 0xff) << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8
                | (data[off + 3] & 0xff)) - 0x80000000;
    }

    /**
     * INTERVAL YEAR TO MONTH (5 bytes: years + 2^31, months + 60) as +YY-MM; INTERVAL DAY TO SECOND
     * (11 bytes: days + 2^31, hours, minutes and seconds + 60, nanoseconds + 2^31) as +DD HH:MM:SS.FFFFFF.
     */
    static String intervalToString(byte[] data, int off, int len, OracleImplConnection connection) {
        if (len == 5) {
            long months = signedInt(data, off) * 12L + data[off + 4] - 60;
            return String.format("%s%02d-%02d", months < 0 ? "-" : "+", Math.abs(months) / 12, Math.abs(months) % 12);
        }
        long nanos = (((signedInt(data, off) * 24L + data[off + 4] - 60) * 60 + data[off + 5] - 60) * 60
                + data[off + 6] - 60) * 1000000000L + signedInt(data, off + 7);
        long n = Math.abs(nanos);
        long seconds = n / 1000000000L;
        return String.format("%s%02d %02d:%02d:%02d.%06d", nanos < 0 ? "-" : "+", seconds / 86400, seconds / 3600 % 24,
                seconds / 60 % 60, seconds % 60, n % 1000000000L / 1000);
    }

    /**
     * BINARY_DOUBLE: the IEEE bits big-endian, with the sign bit flipped when positive and all bits
     * flipped when negative.
     */
    static double toDouble(byte[] data, int len) {
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            bits = bits << 8 | (data[i] & 0xff);
        }
        return Double.longBitsToDouble(bits < 0 ? bits ^ Long.MIN_VALUE : ~bits);
    }

    @Override
    public void copyFrom(BaseData source) throws SQLException {
        super.copyFrom(source);
        ConvertedValue value = (ConvertedValue) source;
        data = value.data.clone();
        dataLength = value.dataLength;
        cachedType = -1;
    }
}
