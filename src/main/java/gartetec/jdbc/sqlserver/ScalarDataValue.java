/*
 * Decodes one fixed-layout SQL Server value from the row data in the session's dataBuffer:
 * readData takes the one-byte length prefix, where 0 means NULL; skipData passes over the prefixed
 * bytes, and readVariantData decodes a length the caller already knows. decode switches on the
 * type code and builds an Integer, Long, Boolean, Float, Double, BigDecimal, String, Date, Time,
 * Timestamp or OffsetDateTime. The object is reused across rows: value and nanos keep their last
 * contents, and isNull decides what getObject and getString show.
 */
package gartetec.jdbc.sqlserver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;

import gartetec.jdbc.sqlserver.tds.TdsSession;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.ColumnTypeInfo;
import gartetec.sqlserverutil.UtilException;

/**
 * A value whose length is one byte before it, 0 for NULL: the integer types, bit, real and float,
 * money, decimal and numeric, uniqueidentifier and the date and time types. The type codes are those
 * of SQLServerImplConnection.createData. Numbers are little-endian; dates count days from 0001-01-01
 * (from 1900-01-01 for datetime and smalldatetime); times count units of 10^-scale seconds from
 * midnight (1/300 seconds for datetime, minutes for smalldatetime); datetimeoffset holds the UTC time
 * and date followed by the offset in minutes.
 */
public class ScalarDataValue extends BaseData implements DataTransfer {

    /**
     * Digits of fraction for decimal, numeric and the time parts; 0 when no type info is given.
     */
    private final int scale;
    private Object value;

    /**
     * The fraction of a second of a time value, which java.sql.Time does not keep.
     */
    private int nanos;

    public ScalarDataValue(BaseConnection connection, int type, ColumnTypeInfo typeInfo) {
        super(connection, type);
        scale = typeInfo == null ? 0 : typeInfo.getScale();
    }

    public Object getObject() {
        return isNull ? null : value;
    }

    public void readData(TdsSession session) throws SQLException {
        try {
            int length = session.dataBuffer.readUnsignedByte();
            isNull = length == 0;
            if (!isNull) {
                // On NULL, value keeps the previous row's object, which getObject hides behind
                // isNull.
                value = decode(session.dataBuffer, length);
            }
        } catch (UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    public void skipData(TdsSession session) throws SQLException {
        try {
            // A NULL prefix of 0 skips nothing.
            session.dataBuffer.skip(session.dataBuffer.readUnsignedByte());
        } catch (UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    public void readVariantData(TdsSession session, int length) throws SQLException {
        try {
            value = decode(session.dataBuffer, length);
            // A variant value carries no NULL prefix, so it is never NULL here.
            isNull = false;
        } catch (UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    /**
     * A time prints with its fraction of a second, as far as it has one.
     */
    @Override
    public String getString(int jdbcType, gartetec.jdbc.sqlserverbase.BaseCursor cursor) throws SQLException {
        String text = super.getString(jdbcType, cursor);
        if (isNull || !(value instanceof Time) || nanos == 0) {
            return text;
        }
        // Nanos print as nine digits with trailing zeros cut: 120000000 gives .120000000, then
        // .12.
        return text + String.format(".%09d", nanos).replaceAll("0+$", "");
    }

    private static long readUnsigned(CursorBuffer buffer, int length) throws UtilException {
        long result = 0;
        for (int i = 0; i < length; i++) {
            // Little-endian: byte i goes to bits 8i and up, so bytes 0x39 0x30 give 12345.
            result |= (long) buffer.readUnsignedByte() << (8 * i);
        }
        return result;
    }

    private LocalTime readTime(CursorBuffer buffer, int length) throws UtilException {
        // Units of 10^-scale seconds become nanoseconds: at scale 3 a count of 45296789 times 10^6
        // gives 12:34:56.789.
        return LocalTime.ofNanoOfDay(readUnsigned(buffer, length) * BigInteger.TEN.pow(9 - scale).longValue());
    }

    private static LocalDate readDate(CursorBuffer buffer) throws UtilException {
        return LocalDate.of(1, 1, 1).plusDays(readUnsigned(buffer, 3));
    }

    private Object decode(CursorBuffer buffer, int length) throws UtilException {
        switch (type) {
        case 55:
            // tinyint is unsigned, while smallint below keeps its sign.
            return (int) buffer.readUnsignedByte();
        case 57:
            return (int) buffer.readShort();
        case 51:
            return buffer.readInt();
        case 59:
            return buffer.readLong();
        case 71:
            return buffer.readByte() != 0;
        case 61:
            return Float.intBitsToFloat(buffer.readInt());
        case 63:
            return Double.longBitsToDouble(buffer.readLong());
        case 65:
            // smallmoney is an int of ten-thousandths, so 12345 gives 1.2345.
            return BigDecimal.valueOf(buffer.readInt(), 4);
        case 67:
            // money sends its high four bytes first; the signed high half keeps the sign and the
            // low half is taken unsigned.
            long high = buffer.readInt();
            return BigDecimal.valueOf((high << 32) | (buffer.readInt() & 0xffffffffL), 4);
        case 159: {
            // A sign byte of 1 means positive, any other value negative.
            boolean positive = buffer.readByte() == 1;
            byte[] magnitude = new byte[length - 1];
            // The little-endian magnitude is stored reversed, as BigInteger wants big-endian: sign
            // 1 and bytes 0x39 0x30 0 0 at scale 2 give 123.45.
            for (int i = magnitude.length - 1; i >= 0; i--) {
                magnitude[i] = buffer.readByte();
            }
            BigDecimal number = new BigDecimal(new BigInteger(1, magnitude), scale);
            return positive ? number : number.negate();
        }
        case 151: {
            byte[] guid = new byte[16];
            buffer.readBytes(guid, 0, 16);
            StringBuilder text = new StringBuilder();
            // The first three groups are little-endian, so their bytes print reversed; -1 puts a
            // hyphen between groups.
            for (int i : new int[] {3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15}) {
                text.append(i < 0 ? "-" : String.format("%02X", guid[i]));
            }
            return text.toString();
        }
        case 152: {
            int days = buffer.readInt();
            long ticks = buffer.readInt() & 0xffffffffL;
            // days is signed from 1900-01-01; ticks of 1/300 second become rounded milliseconds,
            // so 300 ticks give 1000 ms and 1 tick gives 3 ms.
            return Timestamp.valueOf(LocalDate.of(1900, 1, 1).plusDays(days).atStartOfDay()
                    .plusNanos(Math.round(ticks * 10 / 3.0) * 1000000L));
        }
        case 153: {
            // smalldatetime holds unsigned days and then minutes after midnight, two bytes each.
            int days = buffer.readUnsignedShort();
            return Timestamp.valueOf(LocalDate.of(1900, 1, 1).plusDays(days).atStartOfDay()
                    .plusMinutes(buffer.readUnsignedShort()));
        }
        case 162:
            return Date.valueOf(readDate(buffer));
        case 160:
        case 161: {
            LocalTime time = readTime(buffer, length);
            // Time.valueOf(LocalTime) drops the fraction of a second, so it is kept in nanos for
            // getString.
            nanos = time.getNano();
            return Time.valueOf(time);
        }
        case 166: {
            // datetime2 sends the time first; its length leaves out the three date bytes.
            LocalTime time = readTime(buffer, length - 3);
            return Timestamp.valueOf(LocalDateTime.of(readDate(buffer), time));
        }
        default: {
            // datetimeoffset: the time length leaves out three date bytes and two offset bytes.
            LocalTime time = readTime(buffer, length - 5);
            LocalDateTime utc = LocalDateTime.of(readDate(buffer), time);
            ZoneOffset offset = ZoneOffset.ofTotalSeconds(buffer.readShort() * 60);
            // The stored date and time are UTC, moved to the offset at the same instant: 10:00
            // with 120 minutes gives 12:00+02:00.
            return utc.atOffset(ZoneOffset.UTC).withOffsetSameInstant(offset);
        }
        }
    }
}
