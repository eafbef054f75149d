package gartetec.jdbc.oracle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import gartetec.jdbc.oracle.net8.Net8Connection;
import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.ConnectionContext;
import gartetec.jdbc.oraclebase.ConnectionProperties;
import gartetec.jdbc.oraclebase.CoreStatement;
import gartetec.jdbc.oraclebase.OracleResultSet;
import gartetec.jdbc.oraclebase.ParamList;
import gartetec.jdbc.oraclebase.ServerInfo;
import gartetec.jdbc.oraclebase.TypeMap;
import gartetec.oracleutil.CharsetConverter;
import gartetec.oracleutil.UtilException;

/**
 * The session with the server over net8.
 *
 * CONNECT sends the SID (or service name), user, password and the session time zone (minutes east of
 * UTC); the reply gives the server version (11.2.0.3 as 1102000300), its release text and the session
 * time zone. EXECUTE sends the autocommit flag, the SQL, its parameters (each its name, mode, output's
 * type and type name, then a tag: 0 NULL, 1 text, 2 bytes, and the value) and the rows to a fetch; the
 * reply is 0 and the update count; or 1, the cursor, the columns (name, internal type code, JDBC type,
 * type name, precision, scale, most bytes, nullable, national) and the first rows; or, for a call, 2 and
 * the output values, or 3 and the rows it selects as 1 has them, with the output values after the last. FETCH sends the cursor and the rows wanted; TYPE, LOB_LENGTH and LOB_READ describe
 * a type and read a CLOB. Texts go in UTF-8, national texts in UTF-16BE.
 */
public class OracleImplConnection extends ServerInfo {

    /** The size of a fetch buffer, in KB. */
    int bufferSizeKb = 16;
    int serverVersion;
    int sessionTimeZoneMinutes;
    Net8Connection net;
    /** The types of the values in an object image without a type: bytes and text. */
    ScalarTypeDescriptor rawType;
    ScalarTypeDescriptor charType;
    final Map<String, TypeDescriptor> types = new HashMap<>();

    public void open(ConnectionProperties properties) throws SQLException {
        databaseConverter = new CharsetConverter(StandardCharsets.UTF_8);
        nationalConverter = new CharsetConverter(StandardCharsets.UTF_16BE);
        rawType = scalarType(162, "RAW");
        charType = scalarType(155, "VARCHAR2");
        charType.converter = databaseConverter;
        if (properties.getProperty("bufferSizeKb") != null) {
            bufferSizeKb = Integer.parseInt(properties.getProperty("bufferSizeKb"));
        }
        String sid = properties.getProperty("SID");
        int port;
        try {
            port = Integer.parseInt(properties.getProperty("portNumber"));
        } catch (NumberFormatException e) {
            throw new SQLException(e.toString(), "08001", e);
        }
        net = new Net8Connection(properties.getProperty("serverName"), port, 0);
        Net8Connection.Request request = net.request(Net8Connection.CONNECT);
        try {
            request.writeString(sid != null ? sid : properties.getProperty("ServiceName"));
            request.writeString(properties.getProperty("user"));
            request.writeString(properties.getProperty("password"));
            request.writeInt(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
            ResponseReader reply = net.send(request);
            serverVersion = reply.readInt();
            productVersion = reply.readString();
            sessionTimeZoneMinutes = reply.readInt();
            globalDbName = reply.readString();
        } catch (IOException | UtilException | SQLException e) {
            net.close();
            throw baseConnection.getExceptions().wrap(e);
        }
    }

    ScalarTypeDescriptor scalarType(int dataType, String name) {
        ScalarTypeDescriptor type = new ScalarTypeDescriptor();
        type.dataType = dataType;
        type.typeName = name;
        type.maxLength = 65535;
        return type;
    }

    ResponseReader fetch(int cursorId, int rows) throws UtilException {
        Net8Connection.Request request = net.request(Net8Connection.FETCH);
        try {
            request.writeInt(cursorId);
            request.writeInt(rows);
            ResponseReader reply = net.send(request);
            reply.cursorId = cursorId;
            return reply;
        } catch (IOException | SQLException e) {
            throw new UtilException(e.getMessage(), e);
        }
    }

    public Object execute(CoreStatement statement, String sql, ParamList parameters) throws SQLException {
        Net8Connection.Request request = net.request(Net8Connection.EXECUTE);
        try {
            request.writeByte(statement.isAutoCommit() ? 1 : 0);
            request.writeString(sql);
            List<Object[]> wire = parameters == null ? List.of() : parameters.toWire(baseConnection.getExceptions());
            request.writeInt(wire.size());
            for (Object[] parameter : wire) {
                request.writeString((String) parameter[0]);
                request.writeByte((Integer) parameter[1]);
                request.writeInt((Integer) parameter[2]);
                request.writeString((String) parameter[3]);
                Object value = parameter[4];
                request.writeByte(value == null ? 0 : value instanceof byte[] ? 2 : 1);
                if (value instanceof byte[]) {
                    request.writeBytes((byte[]) value);
                } else if (value != null) {
                    request.writeString((String) value);
                }
            }
            request.writeInt(statement.fetchSize);
            ResponseReader reply = net.send(request);
            int kind = reply.readByte();
            if (kind == 0) {
                return reply.readInt();
            } else if (kind == 2) {
                readOutputs(reply, statement.context);
                return -1;
            }
            int cursorId = reply.readInt();
            ColumnDefinition[] columns = new ColumnDefinition[reply.readInt()];
            BaseData[] values = new BaseData[columns.length];
            int[] types = new int[columns.length];
            int rowSize = 0;
            boolean streamed = false;
            for (int i = 0; i < columns.length; i++) {
                ColumnDefinition column = columns[i] = readColumn(reply);
                types[i] = column.internalType;
                values[i] = createValue(column.internalType, column, 0);
                rowSize += column.maxLength;
                streamed |= types[i] == 163 || types[i] == 164 || types[i] > 170;
            }
            reply.cursorId = cursorId;
            RowFetcher fetcher = streamed
                    ? new ChunkedRowFetcher(this, columns, baseConnection.getExceptions(), null, types,
                            statement.fetchSize, 100)
                    : new BufferedRowFetcher(this, columns, baseConnection.getExceptions(), null, types,
                            statement.fetchSize, rowSize, 100);
            fetcher.reader = reply;
            fetcher.cursorId = cursorId;
            fetcher.outputs = kind == 3 ? statement.context : null;
            OracleResultSet resultSet = new OracleResultSet(statement, columns, values);
            resultSet.cursor = fetcher;
            return resultSet;
        } catch (IOException | UtilException e) {
            throw baseConnection.getExceptions().wrap(e);
        }
    }

    /**
     * The output values of a call, for the statement's context: their count, then each one's index (0
     * when named), name, column and value.
     */
    void readOutputs(ResponseReader reply, ConnectionContext context) throws UtilException, SQLException {
        for (int i = reply.readInt(); i > 0; i--) {
            int index = reply.readInt();
            String name = reply.readString();
            ColumnDefinition column = readColumn(reply);
            BaseData value = createValue(column.internalType, column, 0);
            byte[][] holder = {new byte[0]};
            int length = reply.readBytesInto(holder);
            if (length < 0) {
                value.setNull();
            } else {
                ((PacketWriter) value).readInto(image(holder[0], length));
            }
            context.outputs.add(new Object[] {index, name, value});
        }
    }

    /**
     * A column as described in a reply.
     */
    ColumnDefinition readColumn(ResponseReader reply) throws UtilException {
        ColumnDefinition column = new ColumnDefinition();
        column.name = reply.readString();
        column.internalType = reply.readInt();
        column.sqlType = reply.readInt();
        column.typeName = reply.readString();
        column.precision = reply.readInt();
        column.scale = reply.readInt();
        column.maxLength = reply.readInt();
        column.nullable = reply.readByte() != 0;
        column.national = reply.readByte() != 0;
        column.converter = column.national ? nationalConverter : databaseConverter;
        return column;
    }

    /**
     * A value of length bytes as a reply of its own: its length, then its bytes.
     */
    static ResponseReader image(byte[] bytes, int length) {
        byte[] value = new byte[4 + length];
        value[0] = (byte) (length >>> 24);
        value[1] = (byte) (length >>> 16);
        value[2] = (byte) (length >>> 8);
        value[3] = (byte) length;
        System.arraycopy(bytes, 0, value, 4, length);
        return new ResponseReader(null, value);
    }

    /**
     * The value of internal type code dataType (151 to 172) for the column or type.
     */
    BaseData createValue(int dataType, ColumnInfo column, int typeModifier) throws SQLException {
        BaseData value;
        switch (dataType) {
        case 151:
            value = new NullColumnAccessor(this);
            break;
        case 152:
            value = new NumberStringValue(this, column);
            break;
        case 153:
            value = new IntervalStringValue(this, column);
            break;
        case 154:
            value = new DoubleStringValue(this, column);
            break;
        case 156:
        case 157:
            value = new TimestampValue(this, dataType, column, dataType == 156 ? 7 : 11);
            break;
        case 158:
            value = new DateTimeValue(this, column);
            break;
        case 159:
            value = new ZonedTimestampValue(this, column);
            break;
        case 162:
            value = new RawBytesAccessor(this, column);
            break;
        case 163:
            value = new ResultSetWriter(this, column);
            break;
        case 164:
            value = new BlobWriter(this, column);
            break;
        case 171:
            value = new ClobValue(this, column);
            break;
        case 172:
            value = new XmlLobAccessor(this, column);
            ((XmlLobAccessor) value).setTypeInfo(lookupType(null, column.typeName));
            break;
        default:
            value = new LongValue(this, column);
        }
        value.init(column);
        ((PacketWriter) value).setSink(ClosingAction.closeOnly);
        return value;
    }

    /**
     * A value of value type 20 (Clob) or 10 (String).
     */
    BaseData createTypedValue(int type, TypeMap map) throws SQLException {
        return createValue(type == 20 ? 171 : 155, charType, 0);
    }

    /**
     * The type of the name, as the server describes it (TYPE); kept for the session.
     */
    TypeDescriptor lookupType(String schema, String name) throws SQLException {
        TypeDescriptor type = types.get(name);
        if (type == null) {
            Net8Connection.Request request = net.request(Net8Connection.TYPE);
            try {
                request.writeString(name);
                types.put(name, type = readType(net.send(request)));
            } catch (IOException | UtilException e) {
                throw baseConnection.getExceptions().wrap(e);
            }
        }
        return type;
    }

    /**
     * A type: 0 and a scalar's name, internal type code, JDBC type, most bytes, precision, scale and
     * national flag; 1, an object type's name and its attributes' types; 2, a collection's name and its
     * element's type.
     */
    TypeDescriptor readType(ResponseReader reply) throws UtilException {
        int kind = reply.readByte();
        String name = reply.readString();
        TypeDescriptor type;
        if (kind == 0) {
            ScalarTypeDescriptor scalar = new ScalarTypeDescriptor();
            scalar.dataType = reply.readInt();
            scalar.sqlType = reply.readInt();
            scalar.maxLength = reply.readInt();
            scalar.precision = reply.readInt();
            scalar.scale = reply.readInt();
            scalar.national = reply.readByte() != 0;
            scalar.converter = scalar.national ? nationalConverter : databaseConverter;
            type = scalar;
        } else if (kind == 1) {
            StructTypeDescriptor struct = new StructTypeDescriptor();
            struct.sqlType = 2002;
            for (int i = reply.readInt(); i > 0; i--) {
                struct.fields.add(readType(reply));
            }
            type = struct;
        } else {
            CollectionTypeDescriptor collection = new CollectionTypeDescriptor();
            collection.sqlType = 2003;
            collection.elementType = readType(reply);
            type = collection;
        }
        type.typeName = name;
        return type;
    }

    /**
     * The length in characters of the server's LOB (LOB_LENGTH).
     */
    long lobLength(int lobId) throws SQLException {
        Net8Connection.Request request = net.request(Net8Connection.LOB_LENGTH);
        try {
            request.writeInt(lobId);
            return net.send(request).readLong();
        } catch (IOException | UtilException e) {
            throw baseConnection.getExceptions().wrap(e);
        }
    }

    /**
     * Up to count characters of the server's LOB from position (1-based) on (LOB_READ); the server may
     * send fewer.
     */
    String lobRead(int lobId, long position, int count) throws SQLException {
        Net8Connection.Request request = net.request(Net8Connection.LOB_READ);
        try {
            request.writeInt(lobId);
            request.writeLong(position);
            request.writeInt(count);
            return net.send(request).readString();
        } catch (IOException | UtilException e) {
            throw baseConnection.getExceptions().wrap(e);
        }
    }

    public boolean fetchRow(OracleResultSet resultSet) throws SQLException {
        RowFetcher fetcher = (RowFetcher) resultSet.cursor;
        if (fetcher.nextRow >= fetcher.rowCount && !fetcher.fetchBatch()) {
            return false;
        }
        fetcher.loadRow(fetcher.nextRow++, resultSet.values);
        return true;
    }

    public void closeResult(OracleResultSet resultSet) throws SQLException {
        try {
            ((RowFetcher) resultSet.cursor).close();
        } catch (UtilException e) {
            throw baseConnection.getExceptions().wrap(e);
        }
    }

    void call(int type) throws SQLException {
        net.send(net.request(type));
    }

    public void commit() throws SQLException {
        call(Net8Connection.COMMIT);
    }

    public void rollback() throws SQLException {
        call(Net8Connection.ROLLBACK);
    }

    public void close() {
        net.close();
    }

    /**
     * Sends a message of the session and reads its reply.
     */
    public ResponseReader send(Net8Connection.Request request) throws SQLException {
        return net.send(request);
    }

    /**
     * Reads the reply of an XA request into the request and the response.
     */
    public void readResponse(gartetec.jdbc.oracle.net8.OracleRequest request,
            gartetec.jdbc.oracle.net8.OracleResponse response) throws SQLException {
        try {
            request.readReply(response);
        } catch (UtilException e) {
            throw baseConnection.getExceptions().wrap(e);
        }
    }

    int getSessionTimeZoneHours() {
        return sessionTimeZoneMinutes / 60;
    }

    int getSessionTimeZoneMinutes() {
        return sessionTimeZoneMinutes % 60;
    }

    /**
     * The zone of a TIMESTAMP WITH TIME ZONE image in bytes 11 and 12 as a region id; this server sends
     * offsets only, so a region id reads as UTC.
     */
    void resolveRegionTimeZone(byte[] data) {
        data[11] = 20;
        data[12] = 60;
    }
}
