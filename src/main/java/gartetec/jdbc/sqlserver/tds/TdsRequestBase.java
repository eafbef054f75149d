/*
 * Builds the parameter part of RPC requests, while subclasses write the procedure name and their
 * fixed arguments in writeRequest. bindParameters records a type per parameter of the first set,
 * declaration picks SQL Server type text for a value, and writeParameter sends each parameter's
 * name, status byte and value through writeValue, which encodes the layout that type text names.
 * Output parameters are kept in write order in outputCells. outputValue fills them one by one as
 * the reply's return values arrive, so the reply must list them in that same order.
 */
package gartetec.jdbc.sqlserver.tds;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import gartetec.jdbc.sqlserver.SessionState;
import gartetec.jdbc.sqlserver.TdsTypeInfo;
import gartetec.jdbc.sqlserverbase.CellValue;
import gartetec.jdbc.sqlserverbase.ParameterSets;
import gartetec.jdbc.sqlserverbase.ResultRow;
import gartetec.sqlserverutil.LongList;

/**
 * A request with SQL text and parameters. Parameters are sent in an RPC: the procedure name as
 * US_VARCHAR, 2 option bytes, then per parameter its name as B_VARCHAR, a status byte (1 = output), a
 * type byte with its type info and the value, in the layouts of the result values (TdsSession): INTN,
 * BITN, FLTN, DECIMALN, NVARCHAR (PLP beyond 4000 characters), BIGVARBINARY, DATEN, TIMEN, DATETIME2N,
 * DATETIMEOFFSETN, GUID, by the parameter's JDBC type. The values are taken from the statement at each
 * execution.
 */
public abstract class TdsRequestBase extends TdsResultHandler {

    static final byte[] COLLATION = {0x09, 0x04, 0x00, 0x04, 0x34};

    protected String sql;
    protected ParameterSets parameterSets;
    protected final LongList parameterMetadata = new LongList();
    /**
     * The output parameters sent, in order; the reply's output values go to them.
     */
    protected final LongList outputCells = new LongList();
    /**
     * Index of the next output cell outputValue fills; writeParameters resets it to 0 together
     * with outputCells.
     */
    int outputIndex;

    protected TdsRequestBase(TdsConnection tdsConnection, SessionState sessionState, TdsTypeInfo typeInfo) {
        super(tdsConnection, sessionState, typeInfo);
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * Takes the statement's parameters; their types are described in getParameterMetadata.
     */
    public void bindParameters(ParameterSets parameterSets, int parameterMode, boolean unicode, int textBindMode,
            Object bindOptions) {
        this.parameterSets = parameterSets;
        // Cleared first so that a rebind with fewer parameters leaves no stale entries.
        parameterMetadata.clear();
        ResultRow row = parameterSets.getRow(0);
        for (int i = 1; i <= row.getParameterCount(); i++) {
            TdsColumnMeta meta = new TdsColumnMeta();
            meta.jdbcType = row.getValue(i).sqlType;
            meta.maxLength = row.getValue(i).size;
            parameterMetadata.add(meta);
        }
    }

    public LongList getParameterMetadata() {
        return parameterMetadata;
    }

    /**
     * The SQL Server type that a parameter of this JDBC type and value is sent as.
     */
    static String declaration(CellValue cell) {
        switch (cell.sqlType) {
        // Any JDBC type not listed, strings included, falls to the nvarchar default below; TINYINT
        // goes out as the 2-byte smallint.
        case Types.TINYINT:
        case Types.SMALLINT:
            return "smallint";
        case Types.INTEGER:
            return "int";
        case Types.BIGINT:
            return "bigint";
        case Types.BIT:
        case Types.BOOLEAN:
            return "bit";
        case Types.REAL:
            return "real";
        case Types.FLOAT:
        case Types.DOUBLE:
            return "float";
        case Types.DECIMAL:
        case Types.NUMERIC:
            // Precision is always 38, and the scale is the larger of the declared scale and the
            // value's own. For example, declared 2 with 1.2345 gives decimal(38,4), so writeValue
            // drops no digits.
            return "decimal(38," + scale(cell) + ")";
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return "varbinary(8000)";
        case Types.DATE:
            return "date";
        case Types.TIME:
            return "time(7)";
        case Types.TIMESTAMP:
            return "datetime2(7)";
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return "datetimeoffset(7)";
        default:
            // Length counts characters of toString: 4000 keeps nvarchar(4000) and 4001 gives
            // nvarchar(max); null takes the short form.
            return cell.value != null && cell.value.toString().length() > 4000 ? "nvarchar(max)" : "nvarchar(4000)";
        }
    }

    private static int scale(CellValue cell) {
        return Math.max(cell.scale, cell.value == null ? 0 : ((BigDecimal) cell.value).scale());
    }

    /**
     * Writes the parameters of the row after the ones the subclass has written.
     */
    protected void writeParameters(ResultRow row) {
        // Reset at each call, so outputCells holds only the outputs of the row written last.
        outputCells.clear();
        outputIndex = 0;
        for (int i = 1; i <= row.getParameterCount(); i++) {
            // Names follow position, parameter 1 being @P1, to match the @P names in the
            // subclasses' @params declarations.
            writeParameter(row, i, "@P" + i);
        }
    }

    /**
     * Writes parameter i of the row under the name; an output parameter is marked and remembered.
     */
    protected void writeParameter(ResultRow row, int i, String name) {
        CellValue cell = row.getValue(i);
        writer.writeUnicode(name, false);
        // A non-null attribute 2 marks an output parameter: status byte 1 and a place in
        // outputCells.
        writer.write(row.getParameter(i, 2) != null ? 1 : 0);
        if (row.getParameter(i, 2) != null) {
            outputCells.add(cell);
        }
        writeValue(declaration(cell), cell.value);
    }

    @Override
    protected void outputValue(Object value) {
        // CursorProtocol consumes its first two outputs itself, so only statement outputs reach
        // here; values beyond the remembered cells are dropped.
        if (outputIndex < outputCells.size()) {
            ((CellValue) outputCells.get(outputIndex++)).value = value;
        }
    }

    /**
     * A time of day as 5 bytes of 100-nanosecond units.
     */
    private void writeTime(LocalTime time) {
        // A full day is 864,000,000,000 units, which is below 2^40, so 5 bytes suffice; they are
        // written least significant first, and 00:00:01 gives 10,000,000.
        long units = time.toNanoOfDay() / 100;
        for (int i = 0; i < 5; i++) {
            writer.write((int) (units >> (8 * i)));
        }
    }

    private void writeDays(LocalDate date) {
        // Days since 0001-01-01 in 3 little-endian bytes; 0001-01-02 gives 1.
        long days = ChronoUnit.DAYS.between(LocalDate.of(1, 1, 1), date);
        writer.write((int) days);
        writer.write((int) (days >> 8));
        writer.write((int) (days >> 16));
    }

    /**
     * A value of the declared type: its type byte, type info and value.
     */
    protected void writeValue(String type, Object value) {
        if (type.startsWith("nvarchar")) {
            // A UUID goes out as upper-case text; any other value goes out through toString.
            String text = value == null ? null : value instanceof UUID ? value.toString().toUpperCase() : value.toString();
            writer.write(0xE7);
            // 8000 bytes is 4000 UTF-16 characters; 0xFFFF selects the PLP form.
            writer.writeShort(type.endsWith("(max)") ? 0xFFFF : 8000);
            writer.writeBytes(COLLATION);
            byte[] bytes = text == null ? null : text.getBytes(StandardCharsets.UTF_16LE);
            if (type.endsWith("(max)")) {
                // PLP: the total length in 8 bytes, one chunk with its 4-byte length, then a
                // zero-length terminator. declaration picks (max) only for non-null text, so bytes
                // is set here.
                writer.writeLong(bytes.length);
                writer.writeInt(bytes.length);
                writer.writeBytes(bytes);
                writer.writeInt(0);
            } else {
                // In the short form, 0xFFFF as the length marks null.
                writer.writeShort(bytes == null ? 0xFFFF : bytes.length);
                if (bytes != null) {
                    writer.writeBytes(bytes);
                }
            }
            return;
        }
        if (type.startsWith("varbinary")) {
            writer.write(0xA5);
            writer.writeShort(8000);
            byte[] bytes = (byte[]) value;
            writer.writeShort(bytes == null ? 0 : bytes.length);
            if (bytes != null) {
                writer.writeBytes(bytes);
            }
            return;
        }
        switch (type) {
        case "smallint":
        case "int":
        case "bigint": {
            // The maximum length is followed by the actual length, 0 for null; int 5 gives 4, 4,
            // then 05 00 00 00.
            int length = type.equals("smallint") ? 2 : type.equals("int") ? 4 : 8;
            writer.write(0x26);
            writer.write(length);
            writer.write(value == null ? 0 : length);
            long number = value == null ? 0 : ((Number) value).longValue();
            for (int i = 0; value != null && i < length; i++) {
                writer.write((int) (number >> (8 * i)));
            }
            break;
        }
        case "bit":
            writer.write(0x68);
            writer.write(1);
            writer.write(value == null ? 0 : 1);
            if (value != null) {
                writer.write((Boolean) value ? 1 : 0);
            }
            break;
        case "real":
        case "float":
            writer.write(0x6D);
            // The maximum length is 4 for real and 8 for float, and the value goes out as IEEE
            // bits, narrowed to float for real.
            writer.write(type.equals("real") ? 4 : 8);
            if (value == null) {
                writer.write(0);
            } else if (type.equals("real")) {
                writer.write(4);
                writer.writeInt(Float.floatToIntBits(((Number) value).floatValue()));
            } else {
                writer.write(8);
                writer.writeLong(Double.doubleToLongBits(((Number) value).doubleValue()));
            }
            break;
        case "date":
            writer.write(0x28);
            writer.write(value == null ? 0 : 3);
            if (value != null) {
                writeDays(((Date) value).toLocalDate());
            }
            break;
        case "time(7)":
        case "datetime2(7)":
        case "datetimeoffset(7)":
            // Scale 7: the time is 5 bytes, the date 3 and the offset 2; the length byte counts them.
            writer.write(type.startsWith("time") ? 0x29 : type.startsWith("datetime2") ? 0x2A : 0x2B);
            writer.write(7);
            if (value == null) {
                writer.write(0);
            } else if (type.startsWith("time")) {
                writer.write(5);
                writeTime(((Time) value).toLocalTime());
            } else if (type.startsWith("datetime2")) {
                // The Timestamp's local date and time go out without zone conversion, 5 time bytes
                // then 3 date bytes.
                LocalDateTime local = ((Timestamp) value).toLocalDateTime();
                writer.write(8);
                writeTime(local.toLocalTime());
                writeDays(local.toLocalDate());
            } else {
                OffsetDateTime time = (OffsetDateTime) value;
                // The UTC date and time are stored with the offset in minutes; 10:00+02:00 is
                // written as 08:00 with 120.
                LocalDateTime utc = time.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
                writer.write(10);
                writeTime(utc.toLocalTime());
                writeDays(utc.toLocalDate());
                writer.writeShort(time.getOffset().getTotalSeconds() / 60);
            }
            break;
        default: {
            // Reads s from the text 'decimal(38,s)', which starts at index 11; 'decimal(38,4)'
            // gives 4.
            int scale = Integer.parseInt(type.substring(11, type.length() - 1));
            writer.write(0x6A);
            writer.write(17);
            writer.write(38);
            writer.write(scale);
            // The value length of 17 is a sign byte plus 16 magnitude bytes.
            writer.write(value == null ? 0 : 17);
            if (value != null) {
                // HALF_UP rounding applies only when the declared scale is below the value's own.
                BigInteger unscaled = ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP).unscaledValue();
                // The sign byte is 1 for zero or positive values and 0 for negative ones.
                writer.write(unscaled.signum() < 0 ? 0 : 1);
                byte[] magnitude = unscaled.abs().toByteArray();
                // The magnitude is written least significant byte first and zero-padded to 16
                // bytes. 1.50 at scale 2 is 150, whose toByteArray is 00 96, so 96 00 ... 00 is
                // written.
                for (int i = 0; i < 16; i++) {
                    writer.write(i < magnitude.length ? magnitude[magnitude.length - 1 - i] : 0);
                }
            }
        }
        }
    }
}
