/*
 * Maps FD:OCA wire type codes to JDBC types and moves single values between Java objects and the
 * DRDA stream in both directions. TYPES is the only registry: forCode resolves a code from a
 * server descriptor, and forSqlType picks the wire type for a bound JDBC type, both by linear
 * search. readValue consumes the null indicator, then decodes one row value into a DescriptorValue
 * or a timestamp data object. writeValue emits the indicator and encodes a parameter after
 * converting it to this type. readBytes and writeBytes choose between a fixed width with no prefix
 * (DATE, TIME, TIMESTAMP) and a 2- or 4-byte length prefix, so both directions must agree on that
 * choice.
 */
package gartetec.jdbc.db2.drda.datatypes;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import gartetec.db2util.UtilException;
import gartetec.jdbc.db2.data.DB2Data;
import gartetec.jdbc.db2.data.DB2DataDateTime;
import gartetec.jdbc.db2.data.TimestampData;
import gartetec.jdbc.db2.drda.DataDescriptor;
import gartetec.jdbc.db2.drda.DrdaRequest;
import gartetec.jdbc.db2.drda.DrdaTransport;
import gartetec.jdbc.db2.drda.SessionContext;
import gartetec.jdbc.db2base.BaseConnection;
import gartetec.jdbc.db2base.BaseData;
import gartetec.jdbc.db2base.BaseTimestamp;
import gartetec.jdbc.db2base.DescriptorValue;
import gartetec.jdbc.db2base.ParamDescriptor;

/**
 * A wire type, by its FD:OCA code (the nullable codes: each value is preceded by a null indicator,
 * 0x00 present, 0xFF null). Values: INTEGER 0x03, SMALLINT 0x05, BIGINT 0x17 and REAL 0x0D / DOUBLE
 * 0x0B as big-endian binary; DATE 0x21 (yyyy-mm-dd), TIME 0x23 (hh.mm.ss) and TIMESTAMP 0x25
 * (yyyy-mm-dd-hh.mm.ss.ffffff, the column's length) as fixed ASCII text; DECIMAL 0x0F as its digits,
 * CHAR 0x31 and VARCHAR 0x33 as UTF-8, VARBINARY 0x37, and TIMESTAMP WITH TIME ZONE 0xB7
 * (yyyy-mm-dd-hh.mm.ss.fffffffff +hh:mm), each after a 2-byte length; BLOB 0xC9 and CLOB 0xCF after a
 * 4-byte length.
 */
public class DrdaDataType {

    /**
     * forCode and forSqlType search these entries in this order. Entry 11 (VARCHAR) is
     * forSqlType's fallback, so inserting or moving entries changes that fallback. The last
     * argument is also the fixed text width of DATE (10) and TIME (8).
     */
    public static final DrdaDataType[] TYPES = {
        new DrdaDataType(0x03, Types.INTEGER, "INTEGER", 10, 4),
        new DrdaDataType(0x05, Types.SMALLINT, "SMALLINT", 5, 2),
        new DrdaDataType(0x17, Types.BIGINT, "BIGINT", 19, 8),
        new DrdaDataType(0x0D, Types.REAL, "REAL", 7, 4),
        new DrdaDataType(0x0B, Types.DOUBLE, "DOUBLE", 15, 8),
        new DrdaDataType(0x0F, Types.DECIMAL, "DECIMAL", 31, 0),
        new DrdaDataType(0x21, Types.DATE, "DATE", 10, 10),
        new DrdaDataType(0x23, Types.TIME, "TIME", 8, 8),
        new DrdaDataType(0x25, Types.TIMESTAMP, "TIMESTAMP", 26, 0),
        new DrdaDataType(0xB7, Types.TIMESTAMP_WITH_TIMEZONE, "TIMESTAMP WITH TIME ZONE", 32, 0),
        new DrdaDataType(0x31, Types.CHAR, "CHAR", 1, 0),
        new DrdaDataType(0x33, Types.VARCHAR, "VARCHAR", 32672, 0),
        new DrdaDataType(0x37, Types.VARBINARY, "VARBINARY", 32672, 0),
        new DrdaDataType(0xC9, Types.BLOB, "BLOB", Integer.MAX_VALUE, 0),
        new DrdaDataType(0xCF, Types.CLOB, "CLOB", Integer.MAX_VALUE, 0),
    };

    public final int typeCode;
    public final int defaultPrecision;
    public final int sqlType;
    public final String typeName;
    /** The byte length of a binary value; 0 for the others. */
    final int binaryLength;

    DrdaDataType(int typeCode, int sqlType, String typeName, int defaultPrecision, int binaryLength) {
        this.typeCode = typeCode;
        this.sqlType = sqlType;
        this.typeName = typeName;
        this.defaultPrecision = defaultPrecision;
        this.binaryLength = binaryLength;
    }

    /**
     * An unknown code fails with SQLSTATE HY000, so a column of an unlisted type stops the read.
     */
    public static DrdaDataType forCode(int code) throws SQLException {
        for (DrdaDataType type : TYPES) {
            if (type.typeCode == code) {
                return type;
            }
        }
        throw new SQLException("Unknown wire type " + code, "HY000");
    }

    /**
     * The type of a JDBC type's values on the wire.
     */
    public static DrdaDataType forSqlType(int sqlType) {
        for (DrdaDataType type : TYPES) {
            if (type.sqlType == sqlType) {
                return type;
            }
        }
        // Any JDBC type that is not listed, such as Types.BOOLEAN, is sent as VARCHAR.
        return TYPES[11];
    }

    public int sqlTypeFor(ParamDescriptor descriptor) {
        return sqlType;
    }

    public int lengthFor(ParamDescriptor descriptor) {
        // Binary types, DATE and TIME use their table length. TIMESTAMP uses 20 plus the fraction
        // digits, so scale 6 gives 26, the width of yyyy-mm-dd-hh.mm.ss.ffffff. Every other type
        // takes the descriptor's precision.
        return binaryLength > 0 ? binaryLength : typeCode == 0x25 ? 20 + descriptor.scale : descriptor.precision;
    }

    /**
     * Writes the null indicator; true when the value is null and nothing more follows.
     */
    public static boolean writeNullIndicator(SessionContext context, boolean isNull) {
        context.writeByte(isNull ? 0xFF : 0x00);
        return isNull;
    }

    public static SQLException createException(String className, String what) {
        return new SQLException(className + ": " + what, "HY000");
    }

    public static SQLException notImplemented(String message) {
        return new SQLException(message, "HYC00");
    }

    /**
     * DATE, TIME and TIMESTAMP travel as fixed-width text with no length prefix.
     */
    private boolean fixed() {
        return typeCode == 0x21 || typeCode == 0x23 || typeCode == 0x25;
    }

    /**
     * A TIMESTAMP's width is taken from the column, because the number of fraction digits varies.
     */
    private int fixedLength(DataDescriptor descriptor) {
        return typeCode == 0x25 ? descriptor.length : binaryLength;
    }

    /**
     * Reads a text or binary value into buf; returns its length. len is the room in buf.
     */
    public int readBytes(DrdaTransport transport, DataDescriptor descriptor, byte[] buf, int off, int len)
            throws UtilException {
        // The payload length depends on the type: fixedLength for fixed types, a 4-byte prefix for
        // BLOB and CLOB, and a 2-byte prefix for the rest.
        int length = fixed() ? fixedLength(descriptor) : typeCode == 0xC9 || typeCode == 0xCF
                ? transport.readInt() : transport.readShort();
        return transport.read(buf, off, length);
    }

    public BaseTimestamp readTimestamp(DrdaTransport transport, DataDescriptor descriptor)
            throws SQLException, UtilException {
        byte[] buf = new byte[Math.max(descriptor.length, 64)];
        return TimestampData.parseValue(null, buf, 0, readBytes(transport, descriptor, buf, 0, buf.length));
    }

    /**
     * Writes a text or binary value: a fixed-length type gets exactly its length, the fraction of a
     * shorter timestamp filled with zeros.
     */
    public void writeBytes(DrdaRequest request, SessionContext context, DataDescriptor descriptor, byte[] buf,
            int off, int len) {
        if (fixed()) {
            int length = fixedLength(descriptor);
            context.writeBytes(buf, off, Math.min(len, length));
            // Pads a short value up to the fixed width: position 19 gets the dot before the
            // fraction and later positions get '0'. For example, a 19-byte yyyy-mm-dd-hh.mm.ss
            // sent to a 26-byte column gains .000000.
            for (int i = len; i < length; i++) {
                context.writeByte(i == 19 ? '.' : '0');
            }
            return;
        }
        // Uses the same prefix sizes as readBytes, so reading and writing agree.
        if (typeCode == 0xC9 || typeCode == 0xCF) {
            context.writeInt(len);
        } else {
            context.writeShort(len);
        }
        context.writeBytes(buf, off, len);
    }

    public void writeTimestampValue(DrdaRequest request, SessionContext context, DataDescriptor descriptor,
            BaseTimestamp value) {
        byte[] buf = new byte[36];
        // The zoned form is formatted with a Calendar in the JVM's default time zone. writeBytes
        // then pads the TIMESTAMP text or length-prefixes the zoned text.
        int len = typeCode == 0xB7 ? DB2DataDateTime.writeTimestamp(value, buf, 0, 36, Calendar.getInstance())
                : TimestampData.writeValue(value, buf, 0, 29);
        writeBytes(request, context, descriptor, buf, 0, len);
    }

    /**
     * Reads one value of a row: the value object of its type, null when the indicator says so.
     */
    public BaseData readValue(DrdaRequest request, DrdaTransport transport, DataDescriptor descriptor,
            BaseConnection connection) throws SQLException, UtilException {
        // The indicator is consumed first for every type, so each decoder below starts at the
        // value itself.
        if (transport.readByte() == 0xFF) {
            return new DescriptorValue(null);
        }
        switch (typeCode) {
            case 0x25:
                TimestampData timestamp = new TimestampData(connection);
                timestamp.readRowData(request, transport, descriptor);
                // The flag is set explicitly because the indicator was already read above.
                timestamp.isNull = false;
                return timestamp;
            case 0xB7:
                DB2DataDateTime zoned = new DB2DataDateTime(connection);
                zoned.readRowData(request, transport, descriptor);
                zoned.isNull = false;
                return zoned;
            case 0x03: return new DescriptorValue(transport.readInt());
            // The cast through short sign-extends the 16-bit value, so 0xFFFF becomes -1, not
            // 65535.
            case 0x05: return new DescriptorValue((int) (short) transport.readShort());
            case 0x17: return new DescriptorValue(transport.readLong());
            case 0x0D: return new DescriptorValue(Float.intBitsToFloat(transport.readInt()));
            case 0x0B: return new DescriptorValue(Double.longBitsToDouble(transport.readLong()));
            // DECIMAL arrives as its digit string, which BigDecimal parses exactly.
            case 0x0F: return new DescriptorValue(new BigDecimal(transport.readString()));
            case 0x37: case 0xC9:
                return new DescriptorValue(transport.readBytes(typeCode == 0x37 ? transport.readShort() : transport.readInt()));
            case 0xCF: return new DescriptorValue(new String(transport.readBytes(transport.readInt()), StandardCharsets.UTF_8));
            default:
                // Only DATE, TIME, CHAR and VARCHAR reach this branch. DATE and TIME read 10 or 8
                // ASCII bytes with no prefix, and TIME's hh.mm.ss gets colons so Time.valueOf can
                // parse it. CHAR and VARCHAR return the String as read.
                byte[] buf = new byte[fixed() ? binaryLength : 0];
                String text = fixed() ? new String(buf, 0, readBytes(transport, descriptor, buf, 0, 0), StandardCharsets.US_ASCII)
                        : transport.readString();
                return new DescriptorValue(typeCode == 0x21 ? Date.valueOf(text)
                        : typeCode == 0x23 ? Time.valueOf(text.replace('.', ':')) : text);
        }
    }

    /**
     * Writes one parameter value, converted to this type.
     */
    public void writeValue(DrdaRequest request, SessionContext context, DataDescriptor descriptor, BaseData data)
            throws SQLException, UtilException {
        // Driver data objects do their own encoding, and nothing below runs for them.
        if (data instanceof DB2Data) {
            ((DB2Data) data).writeParameterData(request, context, descriptor);
            return;
        }
        Object value = data == null ? null : data.getObject();
        // A missing data object and a null value both send only the 0xFF indicator.
        if (writeNullIndicator(context, value == null)) {
            return;
        }
        try {
            switch (typeCode) {
                // The exact BigDecimal conversions throw ArithmeticException on overflow or on a
                // fractional part. So 40000 for SMALLINT, or 1.5 for INTEGER, ends as SQLSTATE
                // 22003 below.
                case 0x03: context.writeInt(data.getBigDecimal().intValueExact()); return;
                case 0x05: context.writeShort(data.getBigDecimal().shortValueExact()); return;
                case 0x17: context.writeLong(data.getBigDecimal().longValueExact()); return;
                case 0x0D: context.writeInt(Float.floatToIntBits((float) data.getDouble())); return;
                case 0x0B: context.writeLong(Double.doubleToLongBits(data.getDouble())); return;
                // toPlainString avoids exponent form, so 1E+3 is sent as 1000.
                case 0x0F: context.writeString(data.getBigDecimal().toPlainString()); return;
                // Date-typed inputs are replaced here and fall through to the text write after the
                // switch. A java.sql.Date prints as yyyy-mm-dd, and a TIME's hh:mm:ss becomes
                // hh.mm.ss.
                case 0x21: value = value instanceof java.util.Date ? data.getDate(0, null) : value; break;
                case 0x23: value = value instanceof java.util.Date ? data.getTime(0, null).toString().replace(':', '.') : value; break;
                case 0x25:
                case 0xB7:
                    // Only Date-typed values use the timestamp formatter; any other value falls
                    // through and is sent as text.
                    if (value instanceof java.util.Date) {
                        writeTimestampValue(request, context, descriptor, data.getTimestampObject(0, null));
                        return;
                    }
                    break;
                case 0x37: case 0xC9:
                    byte[] bytes = data.getBytes(-1, null, null);
                    writeBytes(request, context, descriptor, bytes, 0, bytes.length);
                    return;
                default:
                    break;
            }
        } catch (ArithmeticException e) {
            throw new SQLException("Numeric value out of range: " + value, "22003");
        }
        // A value replaced in the switch is sent by its toString; otherwise the data object's own
        // string form is used. writeBytes then pads fixed types and length-prefixes the rest.
        byte[] text = (value != data.getObject() ? value.toString() : data.getString(0, null))
                .getBytes(StandardCharsets.UTF_8);
        writeBytes(request, context, descriptor, text, 0, text.length);
    }
}
