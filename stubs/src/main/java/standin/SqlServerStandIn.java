/*
 * Stand-in for a SQL Server, which can't be had here: a TCP server that speaks the SQL Server driver's TDS
 * layout and runs what it is sent on an embedded H2 database (MODE=MSSQLServer). Each database name is one
 * in-memory H2 database, kept while the stand-in runs; the login's user and password go to H2, so a wrong
 * password for an existing database fails as it would on the server.
 *
 * Messages are split into packets with the 8-byte header the driver writes (type, status with bit 1 on
 * the last packet, big-endian length, session id, packet number, window); numbers in payloads are
 * little-endian. Login is message 0x10: TDS version, then user, password and database as US_VARCHAR.
 * Replies are message 0x04: a stream of tokens (ENVCHANGE, LOGINACK, ERROR, DONE...). An ERROR token
 * carries H2's error code, message and SQLSTATE; the SQLSTATE stands where the protocol names the server.
 *
 * A SQL batch (0x01, UTF-16LE text) is split at top-level semicolons and each statement runs on H2; an RPC
 * (0x03) runs sp_executesql as an H2 PreparedStatement. Results come back as COLMETADATA, ROW and DONE tokens.
 * SET ROWCOUNT, SET TEXTSIZE and SET FMTONLY are kept by the stand-in. CREATE TABLE records each column's
 * declared type, so that a column is sent as declared; other columns get a type derived from H2's.
 *
 * Start: java standin.SqlServerStandIn PORT; tests call start(0) and read getPort().
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public class SqlServerStandIn implements Closeable {

    static final int BATCH = 0x01;
    static final int RPC = 0x03;
    static final int TRANSACTION_MANAGER = 0x0E;
    static final int LOGIN = 0x10;
    static final int REPLY = 0x04;
    static final int PACKET_SIZE = 4096;

    static final int ENVCHANGE = 0xE3;
    static final int LOGINACK = 0xAD;
    static final int ERROR = 0xAA;
    static final int DONE = 0xFD;
    static final int COLMETADATA = 0x81;
    static final int ROW = 0xD1;

    /** Collation of every character column: LCID 0x0409, UTF-8 flag, sort id 0x34. */
    static final byte[] COLLATION = {0x09, 0x04, 0x00, 0x04, 0x34};
    static final long DAY_ONE = LocalDate.of(1, 1, 1).toEpochDay();
    static final long DAY_1900 = LocalDate.of(1900, 1, 1).toEpochDay();

    static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    static final Pattern SET = Pattern.compile("\\s*SET\\s+(?:(ROWCOUNT|TEXTSIZE)\\s+(\\d{1,10})"
            + "|FMTONLY\\s+(ON|OFF))\\s*", FLAGS);
    static final Pattern CREATE_TABLE = Pattern.compile("\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?"
            + "((?:\\[[^\\]]*\\]|\"[^\"]*\"|[^\\s(\\[\"])+)\\s*\\(", FLAGS);
    static final Pattern DROP_TABLE = Pattern.compile("\\s*DROP\\s+TABLE\\s+(?:IF\\s+EXISTS\\s+)?(.*?)"
            + "(?:\\s+(?:CASCADE|RESTRICT))?\\s*", FLAGS);
    static final Pattern COLUMN = Pattern.compile("\\s*(\\[[^\\]]*\\]|\"[^\"]*\"|\\S+)\\s+"
            + "([A-Za-z_][A-Za-z0-9_]*)(\\s*\\([^)]*\\))?", FLAGS);
    static final Pattern TYPE = Pattern.compile("([a-z_0-9]+)(?:\\((\\w+)(?:,(\\d+))?\\))?");
    static final Pattern LAST_PART = Pattern.compile("[\\[\"]?([^.\\[\\]\"]*)[\\]\"]?$");
    static final Pattern MARKER = Pattern.compile("@P(\\d+)(?:\\s+OUTPUT\\b)?", FLAGS);

    /** Declared type words: TDS type byte and size; for characters and binaries, bytes per declared unit. */
    static final Map<String, int[]> TYPES = new java.util.HashMap<>();

    static {
        for (String entry : ("tinyint 26 1, smallint 26 2, int 26 4, integer 26 4, bigint 26 8, bit 68 1, real 6D 4,"
                + " float 6D 8, smallmoney 6E 4, money 6E 8, decimal 6A 17, dec 6A 17, numeric 6C 17,"
                + " uniqueidentifier 24 16, date 28 3, time 29 0, datetime2 2A 0, datetimeoffset 2B 0,"
                + " smalldatetime 6F 4, datetime 6F 8, char AF 1, varchar A7 1, text A7 1, nchar EF 2,"
                + " nvarchar E7 2, ntext E7 2, binary AD 1, varbinary A5 1, sql_variant 62 8016").split(", ")) {
            String[] field = entry.split(" ");
            TYPES.put(field[0], new int[] {Integer.parseInt(field[1], 16), Integer.parseInt(field[2])});
        }
    }

    /** Declared column types: H2 URL, then upper-cased table name, then upper-cased column name. */
    static final Map<String, Map<String, Map<String, String>>> DECLARED = new ConcurrentHashMap<>();

    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final ServerSocket server;
    private final String instance = "sqlserver" + INSTANCES.incrementAndGet() + "_";

    private SqlServerStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Starts the stand-in on the port (0 for a free one) and accepts connections in the background.
     */
    public static SqlServerStandIn start(int port) throws IOException {
        SqlServerStandIn standIn = new SqlServerStandIn(port);
        Thread acceptor = new Thread(standIn::accept, "sqlserver-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        SqlServerStandIn standIn = new SqlServerStandIn(Integer.parseInt(args[0]));
        System.out.println("SQL Server stand-in listening on localhost:" + standIn.getPort());
        standIn.accept();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                Thread session = new Thread(() -> new Session(socket).run(), "sqlserver-session");
                session.setDaemon(true);
                session.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** One client connection: its socket and its H2 session. */
    class Session {
        final Socket socket;
        DataInputStream in;
        OutputStream out;
        Connection h2;
        String url;
        int messageType;
        int rowCount;
        int textSize;
        boolean fmtOnly;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                in = new DataInputStream(s.getInputStream());
                out = s.getOutputStream();
                while (true) {
                    ByteBuffer request = readMessage();
                    if (request == null) {
                        break;
                    }
                    Reply reply = new Reply();
                    if (messageType == LOGIN) {
                        login(request, reply);
                    } else if (messageType == BATCH) {
                        List<String> statements = split(new String(request.array(), StandardCharsets.UTF_16LE));
                        for (int i = 0; i < statements.size(); i++) {
                            execute(statements.get(i), null, i < statements.size() - 1, reply);
                        }
                        if (statements.isEmpty()) {
                            reply.done(0, 0, 0);
                        }
                    } else if (messageType == RPC) {
                        rpc(request, reply);
                    }
                    if (messageType == TRANSACTION_MANAGER) {
                        enlist(request, reply);
                    }
                    send(reply);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                try {
                    if (h2 != null) {
                        h2.close();
                    }
                } catch (SQLException e) {
                }
            }
        }

        /** Reads the packets of one message; null at the end of the stream. */
        ByteBuffer readMessage() throws IOException {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            byte[] header = new byte[8];
            while (true) {
                int first = in.read();
                if (first < 0) {
                    return null;
                }
                header[0] = (byte) first;
                in.readFully(header, 1, 7);
                messageType = header[0] & 0xff;
                byte[] body = new byte[(((header[2] & 0xff) << 8) | (header[3] & 0xff)) - 8];
                in.readFully(body);
                payload.writeBytes(body);
                if ((header[1] & 1) != 0) {
                    return ByteBuffer.wrap(payload.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                }
            }
        }

        void send(Reply reply) throws IOException {
            byte[] payload = reply.toByteArray();
            int offset = 0;
            int number = 1;
            do {
                int length = Math.min(payload.length - offset, PACKET_SIZE - 8);
                boolean last = offset + length == payload.length;
                out.write(new byte[] {REPLY, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8),
                        0, 0, (byte) number++, 0});
                out.write(payload, offset, length);
                offset += length;
            } while (offset < payload.length);
            out.flush();
        }

        /** The login's user and password, for the H2 sessions of XA branches; the session's own H2 session. */
        String[] credentials;
        Connection own;

        /** Keeps the login's credentials and makes sure the database has the XA procedures. */
        void xaLogin(String user, String password) throws SQLException {
            credentials = new String[] {user, password};
            own = h2;
            xaProcedures(h2);
        }

        /**
         * Transaction manager request: type 1 (propagate) with start data enlists the session in the XA branch
         * that it names: its SQL then runs on the branch's own H2 session, until empty start data ends the
         * enlistment.
         */
        void enlist(ByteBuffer request, Reply reply) {
            request.getShort();
            byte[] startData = new byte[request.getShort() & 0xffff];
            request.get(startData);
            try {
                h2 = own;
                if (startData.length > 0) {
                    Branch branch = BRANCHES.get(branchKey(h2, startData));
                    if (branch == null) {
                        throw new SQLException("The XA branch to enlist in is unknown.", "42000", 8509);
                    } else if (branch.h2 == null) {
                        branch.h2 = DriverManager.getConnection(url, credentials[0], credentials[1]);
                        branch.h2.setAutoCommit(false);
                    }
                    h2 = branch.h2;
                }
                reply.done(0, 0, 0);
            } catch (SQLException e) {
                reply.error(e);
                reply.done(2, 0, 0);
            }
        }

        void login(ByteBuffer request, Reply reply) {
            request.getInt();
            String user = readUnicode(request);
            String password = readUnicode(request);
            String database = readUnicode(request);
            if (database.isEmpty()) {
                database = "master";
            }
            try {
                url = "jdbc:h2:mem:" + instance + database + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
                h2 = DriverManager.getConnection(url, user, password);
                xaLogin(user, password);
                DECLARED.putIfAbsent(url, new ConcurrentHashMap<>());
                reply.envChange(1, database, "");
                reply.loginAck(org.h2.engine.Constants.BUILD_ID);
                reply.done(0, 0, 0);
            } catch (SQLException e) {
                reply.error(e);
                reply.done(2, 0, 0);
            }
        }

        /** RPC: sp_executesql with its SQL, its declaration list and the values of @P1, @P2... */
        void rpc(ByteBuffer request, Reply reply) {
            String name = readUnicode(request);
            request.getShort();
            List<Object> values = new ArrayList<>();
            try {
                while (request.hasRemaining()) {
                    int nameLength = request.get() & 0xff;
                    request.position(request.position() + nameLength * 2 + 1);
                    values.add(readParameter(request));
                }
                if (!name.equalsIgnoreCase("sp_executesql")) {
                    throw new SQLException("Could not find stored procedure '" + name + "'.", "42000", 2812);
                }
                execute(values.isEmpty() ? "" : String.valueOf(values.get(0)), values, false, reply);
            } catch (SQLException e) {
                reply.error(e);
                reply.done(2, 0, 0);
            }
        }

        /** Runs one statement (params: null in a batch, else the RPC's values) and adds its reply tokens. */
        void execute(String sql, List<Object> params, boolean more, Reply reply) {
            int next = more ? 1 : 0;
            Matcher set = SET.matcher(sql);
            if (set.matches()) {
                fmtOnly = set.group(3) == null ? fmtOnly : set.group(3).equalsIgnoreCase("ON");
                rowCount = "ROWCOUNT".equalsIgnoreCase(set.group(1)) ? (int) Math.min(Long.parseLong(set.group(2)), Integer.MAX_VALUE) : rowCount;
                textSize = "TEXTSIZE".equalsIgnoreCase(set.group(1)) ? (int) Math.min(Long.parseLong(set.group(2)), Integer.MAX_VALUE) : textSize;
                reply.done(next, 0, 0);
                return;
            }
            Reply part = new Reply();
            try {
                Map<String, String> created = new ConcurrentHashMap<>();
                Matcher create = CREATE_TABLE.matcher(sql);
                Matcher drop = DROP_TABLE.matcher(sql);
                String h2Sql = create.lookingAt() ? createTable(sql, create.end() - 1, created) : sql;
                List<Integer> order = new ArrayList<>();
                if (params != null) {
                    h2Sql = markers(h2Sql, order);
                }
                boolean prepared = fmtOnly || params != null;
                try (Statement st = prepared ? h2.prepareStatement(h2Sql) : h2.createStatement()) {
                    if (fmtOnly && ((PreparedStatement) st).getMetaData() == null) {
                        reply.done(next, 0, 0);
                        return;
                    }
                    for (int i = 0; i < order.size(); i++) {
                        if (order.get(i) + 1 >= params.size()) {
                            throw new SQLException("Must declare the scalar variable \"@P" + order.get(i) + "\".",
                                    "42000", 137);
                        }
                        ((PreparedStatement) st).setObject(i + 1, params.get(order.get(i) + 1));
                    }
                    st.setMaxRows(fmtOnly ? 1 : rowCount);
                    results(st, prepared ? ((PreparedStatement) st).execute() : st.execute(h2Sql), next, part);
                }
                if (create.lookingAt()) {
                    DECLARED.get(url).put(nameKey(create.group(1)), created);
                } else if (drop.matches()) {
                    for (String table : drop.group(1).split(",")) {
                        DECLARED.get(url).remove(nameKey(table));
                    }
                }
                reply.writeBytes(part.toByteArray());
            } catch (SQLException e) {
                reply.error(e);
                reply.done(2 | next, 0, 0);
            }
        }

        /** A result set as COLMETADATA and ROW tokens (no rows while FMTONLY is on), or an update count. */
        void results(Statement st, boolean query, int next, Reply part) throws SQLException {
            if (!query) {
                part.done(0x10 | next, 0, Math.max(st.getLargeUpdateCount(), 0));
                return;
            }
            try (ResultSet rs = st.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                Col[] cols = new Col[md.getColumnCount()];
                part.writeByte(COLMETADATA);
                part.writeShort(cols.length);
                for (int i = 0; i < cols.length; i++) {
                    String declared = DECLARED.get(url).getOrDefault(md.getTableName(i + 1).toUpperCase(), Map.of())
                            .getOrDefault(md.getColumnName(i + 1).toUpperCase(), "?");
                    cols[i] = Col.of(Col.of(declared) != null ? declared : derive(md, i + 1));
                    part.writeInt(0);
                    part.writeShort(md.isNullable(i + 1) == ResultSetMetaData.columnNoNulls ? 0 : 1);
                    part.typeInfo(cols[i]);
                    part.writeUnicode(md.getColumnLabel(i + 1), false);
                }
                long count = 0;
                for (; !fmtOnly && rs.next(); count++) {
                    part.writeByte(ROW);
                    for (int i = 0; i < cols.length; i++) {
                        part.value(cols[i], read(rs, i + 1, cols[i]), cols[i].plp ? textSize : 0);
                    }
                }
                part.done(0x10 | next, 0, count);
            }
        }
    }

    /** The SQL Server type sent for a column that was not declared, from H2's type. */
    static String derive(ResultSetMetaData md, int i) throws SQLException {
        int precision = md.getPrecision(i);
        return switch (md.getColumnTypeName(i)) {
            case "INTEGER" -> "int";
            case "SMALLINT", "TINYINT", "BIGINT", "REAL", "DATE" -> md.getColumnTypeName(i).toLowerCase();
            case "BOOLEAN" -> "bit";
            case "DOUBLE PRECISION", "FLOAT" -> "float";
            case "DECIMAL", "NUMERIC" -> "decimal(" + Math.min(precision, 38) + ","
                    + Math.min(md.getScale(i), 38) + ")";
            case "CHARACTER" -> precision <= 8000 ? "char(" + precision + ")" : "varchar(max)";
            case "CHARACTER VARYING" -> precision <= 4000 ? "nvarchar(" + precision + ")" : "nvarchar(max)";
            case "BINARY", "BINARY VARYING" -> "varbinary(" + Math.min(precision, 8000) + ")";
            case "TIME" -> "time(7)";
            case "TIMESTAMP" -> "datetime2(7)";
            case "TIMESTAMP WITH TIME ZONE" -> "datetimeoffset(7)";
            case "UUID" -> "uniqueidentifier";
            case "JSON" -> "sql_variant";
            default -> "nvarchar(max)";
        };
    }

    /** Reads a column's value as the Java object its layout is written from; null for NULL. */
    static Object read(ResultSet rs, int i, Col col) throws SQLException {
        Object value = switch (col.type) {
            case 0x26 -> rs.getLong(i);
            case 0x68 -> rs.getBoolean(i);
            case 0x6D -> rs.getDouble(i);
            case 0x6E, 0x6A, 0x6C -> rs.getBigDecimal(i);
            case 0x24 -> rs.getObject(i, UUID.class);
            case 0x28 -> rs.getObject(i, LocalDate.class);
            case 0x29 -> rs.getObject(i, LocalTime.class);
            case 0x2A, 0x6F -> rs.getObject(i, LocalDateTime.class);
            case 0x2B -> rs.getObject(i, OffsetDateTime.class);
            case 0xAD, 0xA5 -> rs.getBytes(i);
            default -> rs.getString(i);
        };
        return rs.wasNull() ? null : value;
    }

    /** Reads an RPC parameter's TYPE_INFO and value, as the Java object H2 takes (null for NULL). */
    static Object readParameter(ByteBuffer in) throws SQLException {
        Col col = new Col(in.get() & 0xff, 0);
        switch (col.type) {
            case 0x26, 0x68, 0x6D, 0x24 -> col.size = in.get() & 0xff;
            case 0x6A, 0x6C -> {
                in.get();
                col.precision = in.get();
                col.scale = in.get();
            }
            case 0x28 -> { }
            case 0x29, 0x2A, 0x2B -> col.scale = in.get();
            case 0xAF, 0xA7, 0xEF, 0xE7, 0xAD, 0xA5 -> {
                col.size = in.getShort() & 0xffff;
                col.plp = col.size == 0xffff;
                in.position(in.position() + (col.type == 0xAD || col.type == 0xA5 ? 0 : 5));
            }
            default -> throw new SQLException("Unsupported parameter type 0x" + Integer.toHexString(col.type), "HY004");
        }
        boolean binary = col.type == 0xAD || col.type == 0xA5;
        if (col.type >= 0xA5) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int length = col.plp ? (in.getLong() == -1 ? -1 : in.getInt())
                    : binary ? in.getShort() : in.getShort() & 0xffff;
            if (length == -1 || length == 0xffff || length == 0 && binary) {
                return null;
            }
            for (; length != 0; length = col.plp ? in.getInt() : 0) {
                bytes.write(in.array(), in.position(), length);
                in.position(in.position() + length);
            }
            return binary ? bytes.toByteArray() : new String(bytes.toByteArray(),
                    col.type == 0xEF || col.type == 0xE7 ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8);
        }
        int length = in.get() & 0xff;
        ByteBuffer v = in.slice(in.position(), length).order(ByteOrder.LITTLE_ENDIAN);
        in.position(in.position() + length);
        if (length == 0) {
            return null;
        }
        switch (col.type) {
            case 0x26:
                return length == 8 ? (Object) v.getLong() : length == 4 ? (Object) v.getInt()
                        : (Object) (short) (length == 2 ? v.getShort() : v.get() & 0xff);
            case 0x68:
                return v.get() != 0;
            case 0x6D:
                return length == 4 ? (Object) v.getFloat() : (Object) v.getDouble();
            case 0x24:
                return new UUID(readLe(v, 4) << 32 | readLe(v, 2) << 16 | readLe(v, 2), Long.reverseBytes(v.getLong()));
            case 0x28:
                return LocalDate.ofEpochDay(DAY_ONE + readLe(v, 3));
            case 0x29:
            case 0x2A:
            case 0x2B:
                int timeLength = length - (col.type == 0x29 ? 0 : col.type == 0x2A ? 3 : 5);
                LocalTime time = LocalTime.ofNanoOfDay(readLe(v, timeLength) * (long) Math.pow(10, 9 - col.scale));
                if (col.type == 0x29) {
                    return time;
                }
                LocalDateTime utc = LocalDate.ofEpochDay(DAY_ONE + readLe(v, 3)).atTime(time);
                return col.type == 0x2A ? utc : utc.atOffset(ZoneOffset.UTC)
                        .withOffsetSameInstant(ZoneOffset.ofTotalSeconds(v.getShort() * 60));
            default:
                byte[] magnitude = new byte[length - 1];
                int sign = v.get();
                for (int i = magnitude.length - 1; i >= 0; i--) {
                    magnitude[i] = v.get();
                }
                return new BigDecimal(new BigInteger(sign == 0 ? -1 : 1, magnitude), col.scale);
        }
    }

    /** An unsigned little-endian number of length bytes. */
    static long readLe(ByteBuffer v, int length) {
        byte[] bytes = new byte[8];
        v.get(bytes, 0, length);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /** If a string, quoted identifier or comment starts at i, the index after it; else i. */
    static int skip(String sql, int i) {
        char c = sql.charAt(i);
        if (c == '\'' || c == '"' || c == '[') {
            char close = c == '[' ? ']' : c;
            int end = sql.indexOf(close, i + 1);
            while (end >= 0 && end + 1 < sql.length() && sql.charAt(end + 1) == close) {
                end = sql.indexOf(close, end + 2);
            }
            return end < 0 ? sql.length() : end + 1;
        }
        if (sql.startsWith("--", i) || sql.startsWith("/*", i)) {
            int end = sql.indexOf(c == '-' ? "\n" : "*/", i + 2);
            return end < 0 ? sql.length() : end + (c == '-' ? 1 : 2);
        }
        return i;
    }

    /** Splits a batch at top-level semicolons, leaving out statements of only blanks and comments. */
    static List<String> split(String sql) {
        List<String> statements = new ArrayList<>();
        int start = 0;
        boolean content = false;
        for (int i = 0; i <= sql.length(); i++) {
            if (i == sql.length() || sql.charAt(i) == ';') {
                if (content) {
                    statements.add(sql.substring(start, i));
                }
                start = i + 1;
                content = false;
            } else {
                content |= !sql.startsWith("--", i) && !sql.startsWith("/*", i)
                        && !Character.isWhitespace(sql.charAt(i));
                i = Math.max(i, skip(sql, i) - 1);
            }
        }
        return statements;
    }

    /** Replaces the markers @P1, @P2... outside quotes with ?, dropping OUTPUT; order gets their numbers. */
    static String markers(String sql, List<Integer> order) {
        StringBuilder out = new StringBuilder();
        Matcher marker = MARKER.matcher(sql);
        for (int i = 0; i < sql.length();) {
            int end = skip(sql, i);
            if (end > i) {
                out.append(sql, i, end);
                i = end;
            } else if (marker.region(i, sql.length()).lookingAt()) {
                order.add(Integer.parseInt(marker.group(1)));
                out.append('?');
                i = marker.end();
            } else {
                out.append(sql.charAt(i++));
            }
        }
        return out.toString();
    }

    /** Records the declared column types of a CREATE TABLE whose '(' is at open; returns the DDL for H2. */
    static String createTable(String sql, int open, Map<String, String> columns) {
        StringBuilder ddl = new StringBuilder(sql.substring(0, open + 1));
        int depth = 0;
        int start = open + 1;
        for (int i = open; i < sql.length(); i++) {
            i = Math.max(i, skip(sql, i) - 1);
            char c = sql.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 1 && c == ',' || depth == 0) {
                ddl.append(column(sql.substring(start, i), columns)).append(c);
                start = i + 1;
                if (depth == 0) {
                    return ddl.append(sql.substring(start)).toString();
                }
            }
        }
        return sql;
    }

    /** Records a table element if it is a column; returns it with its type rewritten where H2 needs that. */
    static String column(String element, Map<String, String> columns) {
        Matcher m = COLUMN.matcher(element);
        if (!m.lookingAt() || List.of("CONSTRAINT", "PRIMARY", "UNIQUE", "FOREIGN", "CHECK", "INDEX")
                .contains(m.group(1).toUpperCase())) {
            return element;
        }
        String word = m.group(2).toLowerCase();
        String args = m.group(3) == null ? "" : m.group(3).replaceAll("\\s", "").toLowerCase();
        columns.put(nameKey(m.group(1)), word + args);
        String h2Type = switch (word) {
            case "datetimeoffset" -> "TIMESTAMP" + (args.isEmpty() ? "(7)" : args) + " WITH TIME ZONE";
            case "sql_variant" -> "JSON";
            case "tinyint" -> "SMALLINT";
            case "time", "datetime2" -> args.isEmpty() ? word + "(7)" : null;
            default -> null;
        };
        return h2Type == null ? element : element.substring(0, m.start(2)) + h2Type + element.substring(m.end());
    }

    /** The registry key of a table or column name: its last part, unquoted, upper-cased. */
    static String nameKey(String name) {
        Matcher last = LAST_PART.matcher(name.trim());
        return last.find() ? last.group(1).toUpperCase() : name;
    }

    /*
     * XA: the procedures xp_jdbc_open2 ... xp_jdbc_recover2 are H2 aliases (result columns RETURN_STATUS and
     * Pn, the output parameter). A branch has its own H2 session, on which the SQL of a session enlisted in
     * it by a transaction manager request (0x0E) runs; prepare2 runs PREPARE COMMIT X<xid in hex> there,
     * commit2 and rollback2 end its transaction, recover2 lists H2's in-doubt transactions. XA errors are
     * raised as "xp_jdbc_<name>2 returns <code>".
     */

    /** The XA branches started and not yet ended: H2 database name and the xid in hex, then the branch. */
    static final Map<String, Branch> BRANCHES = new ConcurrentHashMap<>();
    static final String[] XA_PROCEDURES = {"Open", "Close", "Start", "End", "Prepare", "Commit", "Rollback", "Forget",
            "Recover"};

    /** An XA branch: the H2 session enlisted in it (null until one is) and whether its end said TMFAIL. */
    static class Branch {
        Connection h2;
        boolean failed;
    }

    /** The procedures xp_jdbc_open2 ... xp_jdbc_recover2, as H2 aliases of the xp methods below. */
    static void xaProcedures(Connection h2) throws SQLException {
        try (Statement st = h2.createStatement()) {
            for (String name : XA_PROCEDURES) {
                st.execute("CREATE ALIAS IF NOT EXISTS XP_JDBC_" + name.toUpperCase() + "2 FOR \"standin.SqlServerStandIn.xp"
                        + name + "\"");
            }
        }
    }

    static String branchKey(Connection h2, byte[] xid) throws SQLException {
        return h2.getCatalog() + " " + HexFormat.of().withUpperCase().formatHex(xid);
    }

    /** The procedure's result: its return status and the value of its output parameter Pn (n > 0). */
    static ResultSet xaResult(Connection h2, int status, int n, byte[] value) throws SQLException {
        SimpleResultSet result = new SimpleResultSet();
        result.addColumn("RETURN_STATUS", Types.INTEGER, 10, 0);
        if (n > 0) {
            result.addColumn("P" + n, Types.VARBINARY, 8000, 0);
        }
        result.addRow(n > 0 ? new Object[] {status, value} : new Object[] {status});
        return result;
    }

    /** Whether H2 calls the procedure only to learn the columns of its result (it is not run then). */
    static boolean describing(Connection h2) throws SQLException {
        return h2.getMetaData().getURL().equals("jdbc:columnlist:connection");
    }

    /** The branch of the xid; an XA error (XAER_NOTA) if there is none. */
    static Branch branch(Connection h2, String procedure, byte[] xid) throws SQLException {
        Branch branch = xid == null ? null : BRANCHES.get(branchKey(h2, xid));
        if (branch == null) {
            throw xaError(procedure, -4);
        }
        return branch;
    }

    /** An XA error: its text ends with "returns" and the XA code, which the driver reads. */
    static SQLException xaError(String procedure, int code) {
        return new SQLException("xp_jdbc_" + procedure + "2 returns " + code, "42000", 50000);
    }

    /** Ends the branch: commits or rolls back its H2 transaction and closes its H2 session. */
    static void finish(Connection h2, byte[] xid, Branch branch, boolean commit) throws SQLException {
        BRANCHES.remove(branchKey(h2, xid));
        if (branch.h2 != null) {
            try (Connection session = branch.h2) {
                if (commit) {
                    session.commit();
                } else {
                    session.rollback();
                }
            }
        }
    }

    public static ResultSet xpOpen(Connection h2) throws SQLException {
        return xaResult(h2, 0, 0, null);
    }

    public static ResultSet xpClose(Connection h2) throws SQLException {
        return xaResult(h2, 0, 0, null);
    }

    /** Starts a branch (flags 0) or joins or resumes one; the start data, to enlist with, is the xid. */
    public static ResultSet xpStart(Connection h2, byte[] xid, int flags, byte[] startData, int timeout, String group)
            throws SQLException {
        if (describing(h2)) {
            return xaResult(h2, 0, 3, null);
        } else if (flags == 0 && BRANCHES.putIfAbsent(branchKey(h2, xid), new Branch()) != null) {
            throw xaError("start", -8);
        }
        branch(h2, "start", xid);
        return xaResult(h2, 0, 3, xid);
    }

    public static ResultSet xpEnd(Connection h2, byte[] xid, int flags) throws SQLException {
        Branch branch = describing(h2) ? null : branch(h2, "end", xid);
        if (branch != null && (flags & 0x20000000) != 0) {
            branch.failed = true;
        }
        return xaResult(h2, 0, 0, null);
    }

    /**
     * PREPARE COMMIT on the branch's session; a branch without changes is committed now and answers 3
     * (XA_RDONLY), a failed one is rolled back (XA_RBROLLBACK).
     */
    public static ResultSet xpPrepare(Connection h2, byte[] xid, int flags) throws SQLException {
        Branch branch = describing(h2) ? null : branch(h2, "prepare", xid);
        if (branch == null) {
            return xaResult(h2, 0, 0, null);
        } else if (branch.failed) {
            finish(h2, xid, branch, false);
            throw xaError("prepare", 100);
        }
        boolean changed = false;
        if (branch.h2 != null) {
            try (Statement st = branch.h2.createStatement(); ResultSet rs = st.executeQuery(
                    "SELECT CONTAINS_UNCOMMITTED FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()")) {
                changed = rs.next() && rs.getBoolean(1);
            }
        }
        if (!changed) {
            finish(h2, xid, branch, true);
            return xaResult(h2, 3, 0, null);
        }
        try (Statement st = branch.h2.createStatement()) {
            st.execute("PREPARE COMMIT X" + HexFormat.of().withUpperCase().formatHex(xid));
        }
        return xaResult(h2, 0, 0, null);
    }

    /** Commits the branch's H2 transaction, prepared or (flags 0x40000000) in one phase. */
    public static ResultSet xpCommit(Connection h2, byte[] xid, int flags) throws SQLException {
        Branch branch = describing(h2) ? null : branch(h2, "commit", xid);
        if (branch != null) {
            finish(h2, xid, branch, !branch.failed);
            if (branch.failed) {
                throw xaError("commit", 100);
            }
        }
        return xaResult(h2, 0, 0, null);
    }

    public static ResultSet xpRollback(Connection h2, byte[] xid, int flags) throws SQLException {
        Branch branch = describing(h2) ? null : branch(h2, "rollback", xid);
        if (branch != null) {
            finish(h2, xid, branch, false);
        }
        return xaResult(h2, 0, 0, null);
    }

    public static ResultSet xpForget(Connection h2, byte[] xid, int flags) throws SQLException {
        if (!describing(h2) && branch(h2, "forget", xid) != null) {
            BRANCHES.remove(branchKey(h2, xid));
        }
        return xaResult(h2, 0, 0, null);
    }

    /**
     * With TMSTARTRSCAN (0x01000000): the prepared branches, H2's in-doubt transactions X<xid in hex>, as
     * the status (their number) and the records (the xids one after another); otherwise none.
     */
    public static ResultSet xpRecover(Connection h2, int flags, byte[] records, String group) throws SQLException {
        ByteArrayOutputStream xids = new ByteArrayOutputStream();
        int count = 0;
        if ((flags & 0x01000000) != 0 && !describing(h2)) {
            try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery(
                    "SELECT TRANSACTION_NAME FROM INFORMATION_SCHEMA.IN_DOUBT WHERE TRANSACTION_NAME LIKE 'X%'")) {
                for (; rs.next(); count++) {
                    xids.writeBytes(HexFormat.of().parseHex(rs.getString(1).substring(1)));
                }
            }
        }
        return xaResult(h2, count, 2, count == 0 ? null : xids.toByteArray());
    }

    static String readUnicode(ByteBuffer buffer) {
        byte[] bytes = new byte[(buffer.getShort() & 0xffff) * 2];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    /** A JSON value as a sql_variant's base value: Integer, Long, BigDecimal, String, Boolean or null. */
    static Object json(String text) {
        String t = text.trim();
        if (t.equals("null") || t.equals("true") || t.equals("false")) {
            return t.equals("null") ? null : Boolean.valueOf(t);
        } else if (t.matches("-?\\d+") && new BigInteger(t).bitLength() < 64) {
            long n = Long.parseLong(t);
            return n == (int) n ? (Object) (int) n : (Object) n;
        } else if (t.matches("-?\\d.*")) {
            BigDecimal d = new BigDecimal(t);
            return d.scale() < 0 ? d.setScale(0) : d;
        } else if (!t.startsWith("\"")) {
            return t;
        }
        Matcher escape = Pattern.compile("\\\\(?:u(\\p{XDigit}{4})|(.))").matcher(t.substring(1, t.length() - 1));
        return escape.replaceAll(e -> Matcher.quoteReplacement(e.group(1) != null
                ? String.valueOf((char) Integer.parseInt(e.group(1), 16))
                : "bfnrt".contains(e.group(2)) ? String.valueOf("\b\f\n\r\t".charAt("bfnrt".indexOf(e.group(2))))
                : e.group(2)));
    }

    /** A column's or parameter's TDS type: type byte, size (bytes or max length), precision, scale, PLP. */
    static class Col {
        final int type;
        int size, precision, scale;
        boolean plp;

        Col(int type, int size) {
            this.type = type;
            this.size = size;
        }

        /** The layout of a declared type such as nvarchar(10), decimal(10,2) or varchar(max); null if unknown. */
        static Col of(String declared) {
            Matcher m = TYPE.matcher(declared);
            int[] type = m.matches() ? TYPES.get(m.group(1)) : null;
            if (type == null) {
                return null;
            }
            int n = m.group(2) != null && m.group(2).matches("\\d+") ? Integer.parseInt(m.group(2)) : -1;
            Col col = new Col(type[0], type[1] * (type[0] >= 0xA5 ? Math.max(n, 1) : 1));
            col.size = col.type == 0x6D && n > 0 && n <= 24 ? 4 : col.size;
            // The driver reads binary values with a 2-byte length only, so varbinary(max) goes as varbinary(8000).
            col.plp = ("max".equals(m.group(2)) || m.group(1).endsWith("text")) && col.type != 0xA5;
            col.size = col.type == 0xA5 && "max".equals(m.group(2)) ? 8000 : col.size;
            col.precision = n > 0 ? n : 18;
            col.scale = col.type >= 0x29 && col.type <= 0x2B ? (n >= 0 ? n : 7)
                    : m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            return col;
        }
    }

    /** A reply message being built: tokens in the driver's layout. */
    static class Reply extends ByteArrayOutputStream {

        void writeByte(int value) {
            write(value);
        }

        void writeShort(int value) {
            write(value);
            write(value >> 8);
        }

        void writeInt(int value) {
            writeShort(value);
            writeShort(value >> 16);
        }

        void writeLong(long value) {
            writeInt((int) value);
            writeInt((int) (value >> 32));
        }

        /** B_VARCHAR (one-byte length) or US_VARCHAR (two-byte length) of UTF-16LE characters. */
        void writeUnicode(String value, boolean longPrefix) {
            if (longPrefix) {
                writeShort(value.length());
            } else {
                writeByte(value.length());
            }
            writeBytes(value.getBytes(StandardCharsets.UTF_16LE));
        }

        /** Writes a token's body behind its type and 2-byte length. */
        void token(int type, Reply body) {
            writeByte(type);
            writeShort(body.size());
            writeBytes(body.toByteArray());
        }

        void envChange(int type, String newValue, String oldValue) {
            Reply body = new Reply();
            body.writeByte(type);
            body.writeUnicode(newValue, false);
            body.writeUnicode(oldValue, false);
            token(ENVCHANGE, body);
        }

        /** The server's version: 11.0 with H2's build number. */
        void loginAck(int build) {
            Reply body = new Reply();
            body.writeByte(1);
            body.writeInt(0x74000004);
            body.writeUnicode("SQL Server", false);
            body.writeByte(11);
            body.writeByte(0);
            body.writeByte(build >> 8);
            body.writeByte(build);
            token(LOGINACK, body);
        }

        void error(SQLException e) {
            if (e.getCause() instanceof SQLException && !(e.getCause() instanceof org.h2.jdbc.JdbcException)) {
                e = (SQLException) e.getCause(); // raised by a procedure: its own text, number and state
            }
            Reply body = new Reply();
            body.writeInt(e.getErrorCode());
            body.writeByte(1);
            body.writeByte(16);
            String message = String.valueOf(e.getMessage());
            body.writeUnicode(message.substring(0, Math.min(message.length(), 4000)), true);
            body.writeUnicode(e.getSQLState() == null ? "HY000" : e.getSQLState(), false);
            body.writeUnicode("", false);
            body.writeInt(1);
            token(ERROR, body);
        }

        /** TYPE_INFO: the type byte and its sizes (and collation for characters). */
        void typeInfo(Col col) {
            writeByte(col.type);
            switch (col.type) {
                case 0x26, 0x68, 0x6D, 0x6E, 0x6F, 0x24 -> writeByte(col.size);
                case 0x6A, 0x6C -> {
                    writeByte(17);
                    writeByte(col.precision);
                    writeByte(col.scale);
                }
                case 0x29, 0x2A, 0x2B -> writeByte(col.scale);
                case 0xAF, 0xA7, 0xEF, 0xE7, 0xAD, 0xA5 -> {
                    writeShort(col.plp ? 0xffff : col.size);
                    writeBytes(col.type == 0xAD || col.type == 0xA5 ? new byte[0] : COLLATION);
                }
                case 0x62 -> writeInt(8016);
                default -> { }
            }
        }

        /** A value in its column's layout; a PLP value is cut to limit bytes when limit is above 0. */
        void value(Col col, Object value, int limit) {
            boolean binary = col.type == 0xAD || col.type == 0xA5;
            boolean unicode = col.type == 0xEF || col.type == 0xE7;
            if (col.type == 0x62) {
                variant(value == null ? null : json(value.toString()));
            } else if (col.type >= 0xA5) {
                byte[] bytes = value == null || binary ? (byte[]) value
                        : value.toString().getBytes(unicode ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8);
                bytes = bytes != null && limit > 0 && bytes.length > limit
                        ? java.util.Arrays.copyOf(bytes, unicode ? limit & ~1 : limit) : bytes;
                if (!col.plp) {
                    writeShort(bytes != null ? bytes.length : binary ? 0 : 0xffff);
                    writeBytes(bytes == null ? new byte[0] : bytes);
                } else if (bytes == null) {
                    writeLong(-1);
                } else {
                    writeLong(bytes.length);
                    writeLe(bytes.length, bytes.length > 0 ? 4 : 0);
                    writeBytes(bytes);
                    writeInt(0);
                }
            } else if (value == null) {
                writeByte(0);
            } else {
                Reply bytes = new Reply();
                bytes.fixed(col, value);
                writeByte(bytes.size());
                writeBytes(bytes.toByteArray());
            }
        }

        /** The bytes of a value that has a one-byte length, without that length. */
        void fixed(Col col, Object value) {
            switch (col.type) {
                case 0x26 -> writeLe(((Number) value).longValue(), col.size);
                case 0x68 -> writeByte((Boolean) value ? 1 : 0);
                case 0x6D -> writeLe(col.size == 4 ? Float.floatToIntBits(((Number) value).floatValue())
                        : Double.doubleToLongBits(((Number) value).doubleValue()), col.size);
                case 0x6E -> {
                    long n = ((BigDecimal) value).movePointRight(4).setScale(0, RoundingMode.HALF_UP).longValue();
                    writeLe(col.size == 8 ? n >> 32 : n, 4);
                    writeLe(n, col.size - 4);
                }
                case 0x6A, 0x6C -> decimal((BigDecimal) value, col.scale);
                case 0x24 -> {
                    long high = ((UUID) value).getMostSignificantBits();
                    writeLe(high >> 32, 4);
                    writeLe(high >> 16, 2);
                    writeLe(high, 2);
                    writeLe(Long.reverseBytes(((UUID) value).getLeastSignificantBits()), 8);
                }
                case 0x28 -> writeLe(((LocalDate) value).toEpochDay() - DAY_ONE, 3);
                case 0x29 -> time((LocalTime) value, col.scale);
                case 0x2A, 0x2B -> {
                    OffsetDateTime t = value instanceof OffsetDateTime ? (OffsetDateTime) value
                            : ((LocalDateTime) value).atOffset(ZoneOffset.UTC);
                    LocalDateTime utc = t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
                    time(utc.toLocalTime(), col.scale);
                    writeLe(utc.toLocalDate().toEpochDay() - DAY_ONE, 3);
                    writeLe(t.getOffset().getTotalSeconds() / 60, col.type == 0x2B ? 2 : 0);
                }
                default -> {
                    LocalDateTime t = (LocalDateTime) value;
                    long days = t.toLocalDate().toEpochDay() - DAY_1900;
                    long ticks = (t.toLocalTime().toNanoOfDay() * 300 + 500_000_000) / 1_000_000_000;
                    writeLe(col.size == 4 ? days : ticks == 300 * 86400 ? days + 1 : days, col.size / 2);
                    writeLe(col.size == 4 ? t.toLocalTime().toSecondOfDay() / 60 : ticks % (300 * 86400), col.size / 2);
                }
            }
        }

        /** The low bytes of a number, little-endian. */
        void writeLe(long value, int bytes) {
            for (int i = 0; i < bytes; i++) {
                write((int) (value >> (8 * i)));
            }
        }

        /** Sign byte (1 positive) and 16-byte magnitude of the value rescaled to scale. */
        void decimal(BigDecimal value, int scale) {
            BigInteger n = value.setScale(scale, RoundingMode.HALF_UP).unscaledValue();
            writeByte(n.signum() < 0 ? 0 : 1);
            byte[] magnitude = n.abs().toByteArray();
            for (int i = 0; i < 16; i++) {
                writeByte(i < magnitude.length ? magnitude[magnitude.length - 1 - i] : 0);
            }
        }

        /** 3, 4 or 5 bytes by scale: units of 10^-scale seconds since midnight. */
        void time(LocalTime time, int scale) {
            writeLe(time.toNanoOfDay() / (long) Math.pow(10, 9 - scale), scale <= 2 ? 3 : scale <= 4 ? 4 : 5);
        }

        /** sql_variant: total length, then base type, property length, properties and value; 0 for NULL. */
        void variant(Object value) {
            Reply body = new Reply();
            if (value instanceof BigDecimal) {
                BigDecimal d = (BigDecimal) value;
                int precision = Math.min(38, Math.max(d.precision(), d.scale()));
                body.writeBytes(new byte[] {0x6C, 2, (byte) precision, (byte) d.scale()});
                body.decimal(d, d.scale());
            } else if (value instanceof String) {
                body.writeBytes(new byte[] {(byte) 0xE7, 7});
                body.writeBytes(COLLATION);
                body.writeShort(8000);
                body.writeBytes(((String) value).getBytes(StandardCharsets.UTF_16LE));
            } else if (value != null) {
                int base = value instanceof Boolean ? 0x32 : value instanceof Integer ? 0x38 : 0x7F;
                body.writeBytes(new byte[] {(byte) base, 0});
                body.fixed(new Col(base == 0x32 ? 0x68 : 0x26, base == 0x32 ? 1 : base == 0x38 ? 4 : 8), value);
            }
            writeInt(body.size());
            writeBytes(body.toByteArray());
        }

        /** DONE: status (1 more results, 2 error, 0x10 count valid), current command, row count. */
        void done(int status, int command, long count) {
            writeByte(DONE);
            writeShort(status);
            writeShort(command);
            writeLong(count);
        }
    }
}
