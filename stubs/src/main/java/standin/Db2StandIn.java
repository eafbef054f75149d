/*
 * Stand-in for a DB2 server, which can't be had here: a TCP server that speaks the DB2 driver's DRDA
 * layout and runs what it is sent on an embedded H2 database (MODE=DB2). Each database name is one
 * in-memory H2 database, kept while the stand-in runs; the user and password of SECCHK go to H2, so a
 * wrong password for an existing database fails as it would on the server.
 *
 * Messages are chains of DSS (6-byte header: length, 0xD0, format with 0x40 when another DSS follows,
 * correlator), each holding one DDM object (length, code point, body; length 0x8004 announces a 4-byte
 * length). The connect chain is EXCSAT, ACCSEC, SECCHK, ACCRDB; the server answers as DB2 11.5 for
 * Linux (SRVCLSNM QDB2/LINUX, PRDID SQL11050). A statement is prepared into a section of the package
 * (PRPSQLSTT with its SQLSTT; RTNSQLDA asks for the columns in an SQLDARD), its input described
 * (DSCSQLSTT), opened (OPNQRY: OPNQRYRM, QRYDSC, all rows in QRYDTA, ENDQRYRM) or executed (EXCSQLSTT,
 * EXCSQLIMM with its SQLSTT, EXCSQLSET); RDBCMM and RDBRLLBCK end the unit of work. Parameter values
 * come in SQLDTA; values are encoded as gartetec.jdbc.db2.drda.datatypes.DrdaDataType describes. A
 * value sent with another type than the parameter's has SQLCODE -301. Every reply carries an SQLCARD:
 * SQLCODE, SQLSTATE, SQLERRD (the update count in the third) and the message; an error gives the DB2
 * SQLCODE of H2's error where there is one (-104 syntax, -204 no table, -206 no column, -803
 * duplicate key, -952 cancelled, ...), else -901, with H2's message and SQLSTATE, and ends the chain.
 * INTRDBRQS on a connection of its own, naming a session by the correlation token (CRRTKN) that
 * ACCRDBRM gave it, cancels the statement that session runs. The stand-in
 * rewrites only what H2 can't read: DB2's timestamp literals (yyyy-mm-dd-hh.mm.ss) and
 * table(values(...)).
 *
 * Start: java standin.Db2StandIn PORT; tests call start(0) and read getPort().
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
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
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Db2StandIn implements Closeable {

    static final int EXCSAT = 0x1041, ACCSEC = 0x106D, SECCHK = 0x106E, ACCRDB = 0x2001, INTRDBRQS = 0x2003;
    static final int EXCSATRD = 0x1443, ACCSECRD = 0x14AC, SECCHKRM = 0x1219, ACCRDBRM = 0x2201, RDBAFLRM = 0x221A;
    static final int SRVCLSNM = 0x1147, SRVRLSLV = 0x115A, SECMEC = 0x11A2, USRID = 0x11A0, PASSWORD = 0x11A1,
        RDBNAM = 0x2110, PRDID = 0x112E, SECCHKCD = 0x11A4, SVRCOD = 0x1149, CRRTKN = 0x2135;
    static final int PRPSQLSTT = 0x200D, DSCSQLSTT = 0x2008, OPNQRY = 0x200C, EXCSQLSTT = 0x200B, EXCSQLIMM = 0x200A,
        EXCSQLSET = 0x2014, RDBCMM = 0x200E, RDBRLLBCK = 0x200F;
    static final int PKGNAMCSN = 0x2113, RTNSQLDA = 0x2116;
    static final int SQLSTT = 0x2414, SQLDTA = 0x2412, SQLCARD = 0x2408, SQLDARD = 0x2411, QRYDSC = 0x241A,
        QRYDTA = 0x241B;
    static final int OPNQRYRM = 0x2205, ENDQRYRM = 0x220B, ENDUOWRM = 0x220C, RDBUPDRM = 0x2218;

    /** H2 error codes and the DB2 SQLCODEs that stand for them. */
    static final int[][] SQLCODES = {{42000, -104}, {42001, -104}, {42101, -601}, {42102, -204}, {42103, -204}, {42104, -204}, {42122, -206},
        {23505, -803}, {23502, -407}, {22018, -420}, {22001, -433}, {22003, -413}, {28000, -30082}, {90057, -313}, {57014, -952}};
    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss.SSSSSSSSS");

    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final ServerSocket server;
    /** The sessions by their correlation token, for INTRDBRQS. */
    private final Map<String, Session> sessions = new java.util.concurrent.ConcurrentHashMap<>();
    private final String instance = "db2_" + INSTANCES.incrementAndGet() + "_";

    private Db2StandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Starts the stand-in on the port (0 for a free one) and accepts connections in the background.
     */
    public static Db2StandIn start(int port) throws IOException {
        Db2StandIn standIn = new Db2StandIn(port);
        Thread acceptor = new Thread(standIn::accept, "db2-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        Db2StandIn standIn = new Db2StandIn(Integer.parseInt(args[0]));
        System.out.println("DB2 stand-in listening on localhost:" + standIn.getPort());
        standIn.accept();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread session = new Thread(() -> new Session(socket).run(), "db2-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One DDM object of a chain. */
    static class DdmObject {
        final int codePoint;
        final int correlator;
        final byte[] body;
        final Map<Integer, byte[]> params = new HashMap<>();

        DdmObject(int codePoint, int correlator, byte[] body) {
            this.codePoint = codePoint;
            this.correlator = correlator;
            this.body = body;
            for (int i = 0; i + 4 <= body.length && codePoint < 0x2400; ) {
                int length = (body[i] & 0xFF) << 8 | body[i + 1] & 0xFF;
                byte[] value = new byte[length - 4];
                System.arraycopy(body, i + 4, value, 0, value.length);
                params.put((body[i + 2] & 0xFF) << 8 | body[i + 3] & 0xFF, value);
                i += length;
            }
        }

        String param(int codePoint) {
            byte[] value = params.get(codePoint);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }

        int section() {
            byte[] name = params.get(PKGNAMCSN);
            return (name[64] & 0xFF) << 8 | name[65] & 0xFF;
        }
    }

    /** A reply chain: each object in its own DSS, with the correlator of the command it answers. */
    static class Reply {
        final List<byte[]> objects = new ArrayList<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int correlator;

        void begin(int codePoint) {
            body = new ByteArrayOutputStream();
            short2(codePoint);
            objects.add(null);
            pending = codePoint;
        }

        int pending;

        void end() {
            byte[] data = body.toByteArray();
            int length = data.length + 2;
            boolean extended = length > 0x7FFF;
            ByteArrayOutputStream dss = new ByteArrayOutputStream();
            int total = 6 + length + (extended ? 4 : 0);
            write2(dss, Math.min(total, 0xFFFF));
            dss.write(0xD0);
            dss.write(2);
            write2(dss, correlator);
            write2(dss, extended ? 0x8004 : length);
            if (extended) {
                dss.write(data, 0, 2);
                write2(dss, (length + 4) >>> 16);
                write2(dss, length + 4);
                dss.write(data, 2, data.length - 2);
            } else {
                dss.write(data, 0, data.length);
            }
            objects.set(objects.size() - 1, dss.toByteArray());
        }

        static void write2(ByteArrayOutputStream out, int value) {
            out.write(value >>> 8);
            out.write(value);
        }

        void byte1(int value) { body.write(value); }
        void short2(int value) { write2(body, value); }
        void int4(int value) { short2(value >>> 16); short2(value); }
        void long8(long value) { int4((int) (value >>> 32)); int4((int) value); }
        void bytes(byte[] value) { body.write(value, 0, value.length); }
        void string(String value) { byte[] b = value.getBytes(StandardCharsets.UTF_8); short2(b.length); bytes(b); }

        void param(int codePoint, String value) {
            byte[] b = value.getBytes(StandardCharsets.UTF_8);
            short2(b.length + 4);
            short2(codePoint);
            bytes(b);
        }

        void object(int codePoint) {
            begin(codePoint);
            end();
        }

        /** The SQLCA: 0xFF alone when all went well. */
        void sqlca(SQLException error, int count) {
            if (error == null && count < 0) {
                byte1(0xFF);
                return;
            }
            byte1(0);
            int sqlcode = error == null ? 0 : -901;
            for (int[] code : SQLCODES) {
                if (error != null && code[0] == error.getErrorCode()) {
                    sqlcode = code[1];
                }
            }
            if (error != null && error.getErrorCode() < 0) {
                sqlcode = error.getErrorCode();
            }
            int2Text(sqlcode, error == null ? "00000" : error.getSQLState(), Math.max(count, 0),
                    error == null ? "" : error.getMessage());
        }

        void int2Text(int sqlcode, String sqlstate, int count, String message) {
            int4(sqlcode);
            bytes(String.format("%-5.5s", sqlstate == null ? "HY000" : sqlstate).getBytes(StandardCharsets.US_ASCII));
            bytes(new byte[8]);
            for (int i = 0; i < 6; i++) {
                int4(i == 2 ? count : 0);
            }
            string(message);
        }

        void sqlcard(SQLException error, int count) {
            begin(SQLCARD);
            sqlca(error, count);
            end();
        }

        void send(OutputStream out) throws IOException {
            for (int i = 0; i < objects.size(); i++) {
                byte[] dss = objects.get(i);
                if (i < objects.size() - 1) {
                    dss[3] |= 0x40;
                }
                out.write(dss);
            }
            out.flush();
            objects.clear();
        }
    }

    class Session {
        final Socket socket;
        Connection h2;
        final Map<Integer, String> sections = new HashMap<>();
        final String token = "S" + INSTANCES.incrementAndGet();
        /** The statement H2 is running, which INTRDBRQS cancels. */
        volatile Statement running;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                while (true) {
                    List<DdmObject> chain = new ArrayList<>();
                    boolean more;
                    do {
                        in.readUnsignedShort();
                        in.readUnsignedByte();
                        int format = in.readUnsignedByte();
                        int correlator = in.readUnsignedShort();
                        int length = in.readUnsignedShort();
                        int codePoint = in.readUnsignedShort();
                        length = length == 0x8004 ? in.readInt() - 8 : length - 4;
                        byte[] body = new byte[length];
                        in.readFully(body);
                        chain.add(new DdmObject(codePoint, correlator, body));
                        more = (format & 0x40) != 0;
                    } while (more);
                    Reply reply = new Reply();
                    run(chain, reply);
                    reply.send(out);
                }
            } catch (IOException e) {
                sessions.remove(token);
                if (h2 != null) {
                    try {
                        h2.rollback();
                        h2.close();
                    } catch (SQLException ignore) {
                    }
                }
            }
        }

        /**
         * Runs the commands of a chain, each with the objects that follow it; stops at the first error.
         */
        void run(List<DdmObject> chain, Reply reply) {
            for (int i = 0; i < chain.size(); i++) {
                DdmObject command = chain.get(i);
                DdmObject object = i + 1 < chain.size() && chain.get(i + 1).codePoint >= 0x2400 ? chain.get(++i) : null;
                reply.correlator = command.correlator;
                try {
                    if (!command(command, object, reply)) {
                        return;
                    }
                } catch (SQLException e) {
                    reply.sqlcard(e, 0);
                    return;
                }
            }
        }

        boolean command(DdmObject command, DdmObject object, Reply reply) throws SQLException {
            switch (command.codePoint) {
                case EXCSAT:
                    reply.begin(EXCSATRD);
                    reply.param(SRVCLSNM, "QDB2/LINUX");
                    reply.param(SRVRLSLV, "SQL11050");
                    reply.end();
                    return true;
                case ACCSEC:
                    reply.begin(ACCSECRD);
                    reply.param(SECMEC, "\0\3");
                    reply.end();
                    return true;
                case SECCHK:
                    try {
                        String url = "jdbc:h2:mem:" + instance + command.param(RDBNAM) + ";MODE=DB2;DB_CLOSE_DELAY=-1";
                        h2 = DriverManager.getConnection(url, command.param(USRID), command.param(PASSWORD));
                        h2.setAutoCommit(false);
                        reply.begin(SECCHKRM);
                        reply.param(SVRCOD, "\0\0");
                        reply.end();
                        return true;
                    } catch (SQLException e) {
                        reply.begin(SECCHKRM);
                        reply.param(SVRCOD, "\0\10");
                        reply.param(SECCHKCD, "\17");
                        reply.end();
                        reply.object(RDBAFLRM);
                        reply.sqlcard(e, 0);
                        return false;
                    }
                case ACCRDB:
                    reply.begin(ACCRDBRM);
                    reply.param(PRDID, "SQL11050");
                    reply.param(CRRTKN, token);
                    reply.end();
                    sessions.put(token, this);
                    return true;
                case INTRDBRQS:
                    Session session = sessions.get(command.param(CRRTKN));
                    Statement target = session == null ? null : session.running;
                    if (target != null) {
                        target.cancel();
                    }
                    reply.sqlcard(null, -1);
                    return true;
                case PRPSQLSTT:
                    String sql = new Body(object.body).string();
                    try (PreparedStatement statement = h2.prepareStatement(rewrite(sql))) {
                        sections.put(command.section(), sql);
                        if (command.params.containsKey(RTNSQLDA)) {
                            reply.begin(SQLDARD);
                            reply.sqlca(null, -1);
                            ResultSetMetaData columns = statement.getMetaData();
                            describe(reply, columns == null ? 0 : columns.getColumnCount(), columns, null);
                            reply.end();
                        } else {
                            reply.sqlcard(null, -1);
                        }
                    }
                    return true;
                case DSCSQLSTT:
                    try (PreparedStatement statement = prepare(command)) {
                        ParameterMetaData params = statement.getParameterMetaData();
                        reply.begin(SQLDARD);
                        reply.sqlca(null, -1);
                        describe(reply, params.getParameterCount(), null, params);
                        reply.end();
                    }
                    return true;
                case OPNQRY:
                    try (PreparedStatement statement = prepare(command)) {
                        bind(statement, object);
                        try (ResultSet rows = statement.executeQuery()) {
                            ResultSetMetaData columns = rows.getMetaData();
                            reply.object(OPNQRYRM);
                            reply.begin(QRYDSC);
                            describe(reply, columns.getColumnCount(), columns, null);
                            reply.end();
                            reply.begin(QRYDTA);
                            while (rows.next()) {
                                reply.byte1(0xFF);
                                for (int i = 1; i <= columns.getColumnCount(); i++) {
                                    value(reply, rows, i, code(columns.getColumnType(i)));
                                }
                            }
                            reply.end();
                            reply.object(ENDQRYRM);
                            reply.sqlcard(null, -1);
                        }
                    }
                    return true;
                case EXCSQLSTT:
                    try (PreparedStatement statement = prepare(command)) {
                        bind(statement, object);
                        statement.execute();
                        reply.object(RDBUPDRM);
                        reply.sqlcard(null, Math.max(statement.getUpdateCount(), 0));
                    }
                    return true;
                case EXCSQLIMM:
                case EXCSQLSET:
                    try (Statement statement = h2.createStatement()) {
                        running = statement;
                        statement.execute(rewrite(new Body(object.body).string()));
                        reply.object(RDBUPDRM);
                        reply.sqlcard(null, Math.max(statement.getUpdateCount(), 0));
                    }
                    return true;
                case RDBCMM:
                case RDBRLLBCK:
                    if (command.codePoint == RDBCMM) {
                        h2.commit();
                    } else {
                        h2.rollback();
                    }
                    reply.object(ENDUOWRM);
                    reply.sqlcard(null, -1);
                    return true;
                default:
                    throw new SQLException("Command not supported: " + Integer.toHexString(command.codePoint), "58014", -30070);
            }
        }

        PreparedStatement prepare(DdmObject command) throws SQLException {
            String sql = sections.get(command.section());
            if (sql == null) {
                throw new SQLException("Section " + command.section() + " is not prepared", "26501", -514);
            }
            PreparedStatement statement = h2.prepareStatement(rewrite(sql));
            running = statement;
            return statement;
        }

        /**
         * Binds the SQLDTA's values: their count, each type code and length, then each value.
         */
        void bind(PreparedStatement statement, DdmObject data) throws SQLException {
            if (data == null) {
                return;
            }
            Body in = new Body(data.body);
            int count = in.short2();
            int[] codes = new int[count];
            int[] lengths = new int[count];
            for (int i = 0; i < count; i++) {
                codes[i] = in.byte1();
                lengths[i] = in.int4();
            }
            ParameterMetaData params = statement.getParameterMetaData();
            for (int i = 0; i < count; i++) {
                if (codes[i] != code(params.getParameterType(i + 1))) {
                    throw new SQLException("The value of input variable or parameter number " + (i + 1)
                            + " cannot be used as specified because of its data type", "07006", -301);
                }
                statement.setObject(i + 1, in.byte1() == 0xFF ? null : in.value(codes[i], lengths[i]));
            }
        }
    }

    static String rewrite(String sql) {
        return sql.replaceAll("'(\\d{4}-\\d\\d-\\d\\d)-(\\d\\d)\\.(\\d\\d)\\.(\\d\\d)(\\.\\d*)?'", "'$1 $2:$3:$4$5'")
                .replaceAll("(?i)\\btable\\s*\\(\\s*values\\s*\\(", "(values(");
    }

    /** The wire type code of a JDBC type; anything else travels as VARCHAR. */
    static int code(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER: return 0x03;
            case Types.SMALLINT: case Types.TINYINT: return 0x05;
            case Types.BIGINT: return 0x17;
            case Types.REAL: return 0x0D;
            case Types.DOUBLE: case Types.FLOAT: return 0x0B;
            case Types.DECIMAL: case Types.NUMERIC: return 0x0F;
            case Types.DATE: return 0x21;
            case Types.TIME: return 0x23;
            case Types.TIMESTAMP: return 0x25;
            case Types.TIMESTAMP_WITH_TIMEZONE: return 0xB7;
            case Types.CHAR: return 0x31;
            case Types.BINARY: case Types.VARBINARY: return 0x37;
            case Types.BLOB: return 0xC9;
            case Types.CLOB: return 0xCF;
            default: return 0x33;
        }
    }

    /**
     * The columns or parameters: count, then each one's type code, length, precision, scale,
     * nullability, name, label, table and schema.
     */
    static void describe(Reply reply, int count, ResultSetMetaData columns, ParameterMetaData params)
            throws SQLException {
        reply.short2(count);
        for (int i = 1; i <= count; i++) {
            int type = columns != null ? columns.getColumnType(i) : params.getParameterType(i);
            int precision = columns != null ? columns.getPrecision(i) : params.getPrecision(i);
            int scale = columns != null ? columns.getScale(i) : params.getScale(i);
            int code = code(type);
            reply.byte1(code);
            reply.int4(code == 0x25 ? (scale > 0 ? 20 + scale : 19) : (int) Math.min(precision, Integer.MAX_VALUE));
            reply.short2(Math.min(precision, 0xFFFF));
            reply.short2(scale);
            reply.byte1(columns != null ? columns.isNullable(i) : params.isNullable(i));
            reply.string(columns != null ? columns.getColumnName(i) : "");
            reply.string(columns != null ? columns.getColumnLabel(i) : "");
            reply.string(columns != null ? columns.getTableName(i) : "");
            reply.string(columns != null ? columns.getSchemaName(i) : "");
        }
    }

    /** One value of a row: its null indicator, then the value in the layout of its type code. */
    static void value(Reply reply, ResultSet rows, int column, int code) throws SQLException {
        Object value = rows.getObject(column);
        if (value == null) {
            reply.byte1(0xFF);
            return;
        }
        reply.byte1(0);
        switch (code) {
            case 0x03: reply.int4(rows.getInt(column)); break;
            case 0x05: reply.short2(rows.getShort(column)); break;
            case 0x17: reply.long8(rows.getLong(column)); break;
            case 0x0D: reply.int4(Float.floatToIntBits(rows.getFloat(column))); break;
            case 0x0B: reply.long8(Double.doubleToLongBits(rows.getDouble(column))); break;
            case 0x0F: reply.string(rows.getBigDecimal(column).toPlainString()); break;
            case 0x21: reply.bytes(rows.getObject(column, LocalDate.class).toString().getBytes(StandardCharsets.US_ASCII)); break;
            case 0x23: reply.bytes(rows.getObject(column, LocalTime.class).format(DateTimeFormatter.ofPattern("HH.mm.ss"))
                    .getBytes(StandardCharsets.US_ASCII)); break;
            case 0x25:
                int scale = rows.getMetaData().getScale(column);
                String text = rows.getObject(column, LocalDateTime.class).format(TIMESTAMP);
                reply.bytes(text.substring(0, scale > 0 ? 20 + scale : 19).getBytes(StandardCharsets.US_ASCII));
                break;
            case 0xB7:
                OffsetDateTime zoned = rows.getObject(column, OffsetDateTime.class);
                String offset = zoned.getOffset().getId();
                reply.string(zoned.toLocalDateTime().format(TIMESTAMP) + " " + (offset.equals("Z") ? "+00:00" : offset));
                break;
            case 0x37: byte[] bytes = rows.getBytes(column); reply.short2(bytes.length); reply.bytes(bytes); break;
            case 0xC9: byte[] blob = rows.getBytes(column); reply.int4(blob.length); reply.bytes(blob); break;
            case 0xCF: byte[] clob = rows.getString(column).getBytes(StandardCharsets.UTF_8); reply.int4(clob.length); reply.bytes(clob); break;
            default: reply.string(rows.getString(column)); break;
        }
    }

    /** Reads the values of a request body. */
    static class Body {
        final ByteBuffer in;

        Body(byte[] body) {
            in = ByteBuffer.wrap(body);
        }

        int byte1() { return in.get() & 0xFF; }
        int short2() { return in.getShort() & 0xFFFF; }
        int int4() { return in.getInt(); }
        byte[] bytes(int n) { byte[] b = new byte[n]; in.get(b); return b; }
        String ascii(int n) { return new String(bytes(n), StandardCharsets.US_ASCII); }
        String string() { return new String(bytes(short2()), StandardCharsets.UTF_8); }

        Object value(int code, int length) {
            switch (code) {
                case 0x03: return in.getInt();
                case 0x05: return in.getShort();
                case 0x17: return in.getLong();
                case 0x0D: return in.getFloat();
                case 0x0B: return in.getDouble();
                case 0x0F: return new BigDecimal(string());
                case 0x21: return LocalDate.parse(ascii(10));
                case 0x23: return LocalTime.parse(ascii(8).replace('.', ':'));
                case 0x25: return LocalDateTime.parse(ascii(length).replaceFirst("^(.{10})-(..)\\.(..)\\.", "$1T$2:$3:"));
                case 0xB7:
                    String zoned = string().replaceFirst("^(.{10})-(..)\\.(..)\\.", "$1T$2:$3:");
                    return OffsetDateTime.parse(zoned.replace(" ", ""));
                case 0x37: return bytes(short2());
                case 0xC9: return bytes(int4());
                case 0xCF: return new String(bytes(int4()), StandardCharsets.UTF_8);
                default: return string();
            }
        }
    }
}
