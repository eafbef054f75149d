/*
 * Stand-in for an Oracle server, which can't be had here: a TCP server that speaks the Oracle driver's net8
 * layout and runs what it is sent on an embedded H2 database (MODE=Oracle). Each SID is one in-memory H2
 * database, kept while the stand-in runs; the login's user and password go to H2, so a wrong password for
 * an existing database fails as it would on the server.
 *
 * A message is a 4-byte big-endian length, a type byte and a body (see OracleImplConnection and
 * Net8Connection in the driver): CONNECT, EXECUTE, FETCH, CLOSE, COMMIT, ROLLBACK, LOGOFF; the reply is
 * OK (0x10) or ERROR (0x11) with H2's message, SQLSTATE and error code. The login's session time zone
 * becomes H2's. Each column is sent in the image of its Oracle type: NUMBER, BINARY_DOUBLE, INTERVAL,
 * DATE, TIMESTAMP, TIMESTAMP WITH (LOCAL) TIME ZONE in their Oracle byte formats (times with a zone in UTC),
 * VARCHAR2 and CHAR in UTF-8, NVARCHAR2 and NCHAR in UTF-16BE, RAW and LONG RAW as bytes. Rows with a LONG
 * or LONG RAW column go in pieces.
 *
 * CREATE TABLE records each column's declared type, so that DATE, LONG, LONG RAW, NVARCHAR2/NCHAR and
 * TIMESTAMP WITH LOCAL TIME ZONE come back as declared; H2 stores LONG as CLOB, LONG RAW as VARBINARY
 * and TIMESTAMP WITH LOCAL TIME ZONE as TIMESTAMP WITH TIME ZONE.
 *
 * XA (message 11): a branch is a transaction on an H2 session of its own, which a session attaches to and
 * detaches from; prepare is H2's PREPARE COMMIT, and prepared branches are listed in SYS.DBA_PENDING_TRANSACTIONS
 * and SYS.DBA_2PC_PENDING, tables the stand-in keeps in each database. A branch ends with the session that
 * started it: rolled back, or, once prepared, left in doubt in H2 until finished by name (see xa()).
 *
 * Procedures and functions. H2 has none, so each is an H2 alias. A function returns its value:
 *     CREATE ALIAS twice AS $$ int twice(int x) { return 2 * x; } $$
 * A procedure with output parameters returns a java.sql.ResultSet whose first row holds the values of its
 * parameters after the call, each in the column of the parameter's name (or P1, P2... by position):
 *     CREATE ALIAS add_up AS $$ java.sql.ResultSet addUp(java.sql.Connection conn, int a, int b, Integer total)
 *         throws java.sql.SQLException { java.sql.PreparedStatement p = conn.prepareStatement("SELECT ? AS total");
 *         p.setInt(1, a + b); return p.executeQuery(); } $$
 * The method takes the parameters in order (an output parameter gets its input value, or NULL), after an
 * optional Connection (H2's session). The other columns of its result set, if any, are the rows that the
 * procedure selects: they come first, and the output values after them. H2 calls a method that returns a
 * ResultSet first, once or twice, to learn its columns, with NULL (or 0) arguments and a Connection whose
 * URL is "jdbc:columnlist:connection", then once for real: a procedure that writes skips its writes on those
 * calls,
 *     if (!conn.getMetaData().getURL().equals("jdbc:columnlist:connection")) { ...writes... }
 * CREATE ALIAS records the parameter names, which calls with named parameters bind by. {call p(?, ?)} and
 * {? = call f(?)} run as CALL of the alias.
 *
 * Start: java standin.OracleStandIn PORT; tests call start(0) and read getPort().
 */
package standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandIn implements Closeable {

    static final int CONNECT = 1;
    static final int EXECUTE = 2;
    static final int FETCH = 3;
    static final int CLOSE = 4;
    static final int COMMIT = 5;
    static final int ROLLBACK = 6;
    static final int LOGOFF = 7;
    static final int OK = 0x10;
    static final int ERROR = 0x11;
    static final int XA = 11;
    /** 11.2.0.2 */
    static final int VERSION = 1102000200;
    static final int PIECE = 1024;
    static final int TYPE = 8;
    static final int LOB_LENGTH = 9;
    static final int LOB_READ = 10;
    /** CLOBs up to this many bytes go inline in their locator; a LOB read sends at most LOB_PIECE chars. */
    static final int INLINE = 4000;
    static final int LOB_PIECE = 8192;

    static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    static final Pattern CREATE_TABLE = Pattern.compile("\\s*CREATE\\s+TABLE\\s+(\"[^\"]*\"|[^\\s(]+)\\s*\\((.*)\\)\\s*",
            FLAGS);
    static final Pattern COLUMN = Pattern.compile("\\s*(\"[^\"]*\"|\\S+)\\s+(.*?)\\s*", FLAGS);
    static final Pattern ALIAS = Pattern.compile("\\s*CREATE\\s+ALIAS\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\S+)\\s+AS\\s+\\$\\$"
            + "\\s*[\\w.<>\\[\\]]+\\s+\\w+\\s*\\(([^)]*)\\).*", FLAGS);
    static final Pattern CREATE_TYPE = Pattern.compile("\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?TYPE\\s+(\\S+)\\s+(?:AS|IS)\\s+"
            + "(?:OBJECT\\s*\\((.*)\\)|(?:VARRAY\\s*\\(\\s*\\d+\\s*\\)|TABLE)\\s+OF\\s+(.+?))\\s*", FLAGS);
    static final Pattern CALL = Pattern.compile("\\s*\\{\\s*(\\?\\s*=\\s*)?CALL\\s+([^\\s(}]+)\\s*(?:\\((.*)\\))?\\s*\\}\\s*",
            FLAGS);

    /** Declared column types: H2 URL, then upper-cased table name, then upper-cased column name. */
    static final Map<String, Map<String, Map<String, String>>> DECLARED = new ConcurrentHashMap<>();
    /** Object and collection types: H2 URL, then upper-cased type name. */
    static final Map<String, Map<String, UserType>> TYPES = new ConcurrentHashMap<>();
    /** Parameter names of the procedures: H2 URL, then upper-cased alias name. */
    static final Map<String, Map<String, List<String>>> FORMALS = new ConcurrentHashMap<>();

    private static final AtomicInteger INSTANCES = new AtomicInteger();
    /** The XA branches not yet finished: H2 URL, a space and the branch's transaction name, then the branch. */
    final Map<String, Branch> branches = new ConcurrentHashMap<>();

    private final ServerSocket server;
    private final String instance = "oracle" + INSTANCES.incrementAndGet() + "_";

    private OracleStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Starts the stand-in on the port (0 for a free one) and accepts connections in the background.
     */
    public static OracleStandIn start(int port) throws IOException {
        OracleStandIn standIn = new OracleStandIn(port);
        Thread acceptor = new Thread(standIn::accept, "oracle-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        OracleStandIn standIn = new OracleStandIn(Integer.parseInt(args[0]));
        System.out.println("Oracle stand-in listening on localhost:" + standIn.getPort());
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
                Thread session = new Thread(() -> new Session(socket).run(), "oracle-session");
                session.setDaemon(true);
                session.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** A column as sent: the driver's internal type code, JDBC type, name, precision, scale, most bytes. */
    static class Column {
        String name;
        int type;
        int sqlType;
        String typeName;
        int precision;
        int scale;
        int maxLength;
        boolean nullable;
        boolean national;

        void writeTo(DataOutputStream reply) throws IOException {
            writeString(reply, name);
            reply.writeInt(type);
            reply.writeInt(sqlType);
            writeString(reply, typeName);
            reply.writeInt(precision);
            reply.writeInt(scale);
            reply.writeInt(maxLength);
            reply.writeByte(nullable ? 1 : 0);
            reply.writeByte(national ? 1 : 0);
        }
    }

    /** An object type (its attributes' names and declared types) or a collection type (its element's). */
    static class UserType {
        String name;
        final List<String[]> fields = new ArrayList<>();
        String element;
    }

    /**
     * A parameter of a statement: its name (null by position), mode (1 in, 2 out, 3 both), value, and the
     * type name an output is registered with.
     */
    static class Param {
        String name;
        int mode;
        Object value;
        String typeName;
    }

    /** An open query: its rows and columns. */
    static class Cursor {
        ResultSet rows;
        Column[] columns;
        boolean pieces;
        /** The column of rows that each column is; null: the same. */
        int[] indexes;
        /** A call's output values, which follow its last row. */
        byte[] outputs;
    }

    /** One client connection: its socket and its H2 session. */
    class Session {
        final Socket socket;
        DataInputStream in;
        DataOutputStream out;
        /** The login's user and password, for the H2 sessions of XA branches. */
        String[] credentials;
        /** The XA branch the session is attached to, if any, the session's own H2 session meanwhile. */
        Branch attached;
        Connection own;
        /** The branches the session started, and the one last finished in doubt (for the cleanup). */
        final List<Branch> started = new ArrayList<>();
        String forced;
        Connection h2;
        String url;
        final Map<Integer, Cursor> cursors = new HashMap<>();
        int nextCursor = 1;
        /** The CLOBs handed out by locator. */
        final Map<Integer, String> lobs = new HashMap<>();

        Session(Socket socket) {
            this.socket = socket;
        }

        /**
         * An XA request: its kind (1 attach or detach, 2 end the transaction, 3 cleanup), operation, timeout,
         * options, context and xid. The reply: the status, the error number (0 for none), its text and
         * SQLSTATE, and the branch's context (its transaction name). An error is its Oracle number in both
         * status and error number: 24756 for an unknown branch, 24757 for one started twice, 24776 for a
         * request out of order, or H2's own.
         */
        void xa(DataInputStream request, DataOutputStream reply) throws IOException {
            int kind = request.readByte();
            int operation = request.readByte();
            request.readInt();
            int options = request.readInt();
            readBytes(request);
            String name = String.format("X%08X_%s_%s", request.readInt(), hex(readBytes(request)), hex(readBytes(request)));
            int status;
            String text = null;
            String state = null;
            try {
                status = xa(kind, operation, options, name);
            } catch (SQLException e) {
                status = e.getErrorCode();
                text = e.getMessage();
                state = e.getSQLState();
            }
            reply.writeInt(status);
            reply.writeInt(text == null ? 0 : status);
            writeString(reply, text);
            writeString(reply, state);
            writeBytes(reply, name.getBytes(StandardCharsets.UTF_8));
        }

        int xa(int kind, int operation, int options, String name) throws SQLException {
            Branch branch = branches.get(url + " " + name);
            if (kind == 3) {
                pending(forced, null);
                forced = null;
                return 0;
            } else if (kind == 1 && operation == 1 && options == 1) {
                if (branch != null) {
                    throw new SQLException("ORA-24757: duplicate transaction identifier", "XAE08", 24757);
                }
                branch = new Branch();
                branch.name = name;
                branch.h2 = DriverManager.getConnection(url, credentials[0], credentials[1]);
                branch.h2.setAutoCommit(false);
                branches.put(url + " " + name, branch);
                started.add(branch);
            } else if (kind == 2 && operation == 5 && options != 2) {
                try (Connection admin = DriverManager.getConnection(url, credentials[0], credentials[1]);
                        PreparedStatement doubt = admin.prepareStatement(
                                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.IN_DOUBT WHERE TRANSACTION_NAME = ?")) {
                    doubt.setString(1, name);
                    ResultSet rows = doubt.executeQuery();
                    if (branch != null || !rows.next() || rows.getInt(1) == 0) {
                        throw unknown();
                    }
                    admin.createStatement().execute((options == 3 ? "COMMIT" : "ROLLBACK") + " TRANSACTION " + name);
                }
                forced = name;
                return 3;
            }
            if (branch == null) {
                throw unknown();
            } else if (kind == 1) {
                detach();
                if (operation == 1) {
                    own = h2;
                    attached = branch;
                    h2 = branch.h2;
                }
                return 0;
            } else if (operation == 3) {
                try (Statement st = branch.h2.createStatement(); ResultSet rs = st.executeQuery(
                        "SELECT CONTAINS_UNCOMMITTED FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()")) {
                    if (!rs.next() || !rs.getBoolean(1)) {
                        finish(branch, true);
                        return 4;
                    }
                    st.execute("PREPARE COMMIT " + name);
                }
                branch.prepared = true;
                pending(name, branch);
                return 1;
            } else if (operation == 1 && branch.prepared != (options == 2)) {
                throw new SQLException("ORA-24776: the branch is " + (branch.prepared ? "" : "not ") + "prepared",
                        "XAE05", 24776);
            }
            finish(branch, operation == 1);
            return operation == 1 ? (options == 2 ? 5 : 2) : operation == 2 ? 3 : 5;
        }

        SQLException unknown() {
            return new SQLException("ORA-24756: transaction does not exist", "XAE04", 24756);
        }

        /** Attaches the session to its own H2 session again. */
        void detach() {
            if (attached != null) {
                h2 = own;
                attached = null;
            }
        }

        /** Commits or rolls back the branch's transaction and drops the branch. */
        void finish(Branch branch, boolean commit) throws SQLException {
            branches.remove(url + " " + branch.name);
            started.remove(branch);
            if (attached == branch) {
                detach();
            }
            try (Connection session = branch.h2) {
                if (commit) {
                    session.commit();
                } else {
                    session.rollback();
                }
            }
            if (branch.prepared) {
                pending(branch.name, null);
            }
        }

        /**
         * Lists the prepared branch in the two SYS tables (or, with none, takes the one named off them).
         */
        void pending(String name, Branch branch) throws SQLException {
            try (Connection admin = DriverManager.getConnection(url, credentials[0], credentials[1])) {
                for (String table : new String[] {"DBA_PENDING_TRANSACTIONS", "DBA_2PC_PENDING"}) {
                    try (PreparedStatement delete = admin.prepareStatement("DELETE FROM SYS." + table + " WHERE LOCAL_TRAN_ID = ?")) {
                        delete.setString(1, name);
                        delete.execute();
                    }
                }
                if (branch != null) {
                    String[] xid = name.substring(1).split("_", -1);
                    try (PreparedStatement insert = admin.prepareStatement(
                            "INSERT INTO SYS.DBA_PENDING_TRANSACTIONS VALUES (?, ?, ?, ?)")) {
                        insert.setInt(1, Integer.parseUnsignedInt(xid[0], 16));
                        insert.setBytes(2, HexFormat.of().parseHex(xid[1]));
                        insert.setBytes(3, HexFormat.of().parseHex(xid[2]));
                        insert.setString(4, name);
                        insert.execute();
                    }
                    try (PreparedStatement insert = admin.prepareStatement("INSERT INTO SYS.DBA_2PC_PENDING VALUES (?, ?)")) {
                        insert.setString(1, Integer.parseUnsignedInt(xid[0], 16) + "." + xid[1]);
                        insert.setString(2, name);
                        insert.execute();
                    }
                }
            }
        }

        /**
         * When the session ends: the branches it started end with it, rolled back, or, once prepared, left in
         * doubt in H2 (and in the SYS tables), for a transaction manager to finish by name.
         */
        void xaClose() {
            detach();
            for (Branch branch : new ArrayList<>(started)) {
                try {
                    if (branch.prepared) {
                        branches.remove(url + " " + branch.name);
                        branch.h2.close();
                    } else {
                        finish(branch, false);
                    }
                } catch (SQLException e) {
                    // the branch's session is gone already
                }
            }
        }

        void run() {
            try (Socket s = socket) {
                in = new DataInputStream(s.getInputStream());
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                for (boolean open = true; open; ) {
                    byte[] body = new byte[in.readInt() - 1];
                    int type = in.readUnsignedByte();
                    in.readFully(body);
                    DataInputStream request = new DataInputStream(new java.io.ByteArrayInputStream(body));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream reply = new DataOutputStream(bytes);
                    int status = OK;
                    try {
                        open = serve(type, request, reply);
                    } catch (SQLException | RuntimeException | Error failure) {
                        SQLException e = org.h2.message.DbException.toSQLException(failure);
                        status = ERROR;
                        bytes.reset();
                        writeString(reply, e.getMessage());
                        writeString(reply, e.getSQLState());
                        reply.writeInt(e.getErrorCode());
                    }
                    out.writeInt(bytes.size() + 1);
                    out.writeByte(status);
                    bytes.writeTo(out);
                    out.flush();
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                xaClose();
                try {
                    if (h2 != null) {
                        h2.close();
                    }
                } catch (SQLException e) {
                    // nothing left to release
                }
            }
        }

        /**
         * Serves one request; false after LOGOFF.
         */
        boolean serve(int type, DataInputStream request, DataOutputStream reply) throws IOException, SQLException {
            switch (type) {
            case XA:
                xa(request, reply);
                break;
            case LOGOFF:
                xaClose();
                return false;
            case CONNECT:
                connect(request, reply);
                break;
            case EXECUTE:
                execute(request, reply);
                break;
            case FETCH:
                Cursor cursor = cursor(request.readInt());
                rows(cursor, request.readInt(), reply);
                break;
            case CLOSE:
                Cursor closing = cursors.remove(request.readInt());
                if (closing != null) {
                    closing.rows.close();
                }
                break;
            case COMMIT:
                h2.commit();
                break;
            case TYPE:
                String name = readString(request).toUpperCase(Locale.ROOT);
                if (!name.equals("XMLTYPE") && !types().containsKey(name)) {
                    throw new SQLException("ORA-04043: object " + name + " does not exist", "42000", 4043);
                }
                writeType(reply, name);
                break;
            case LOB_LENGTH:
                reply.writeLong(lob(request.readInt()).length());
                break;
            case LOB_READ:
                String text = lob(request.readInt());
                int from = (int) Math.min(request.readLong() - 1, text.length());
                writeString(reply, text.substring(from, Math.min(text.length(), from + Math.min(request.readInt(), LOB_PIECE))));
                break;
            case ROLLBACK:
                h2.rollback();
                break;
            default:
                return false;
            }
            return true;
        }

        String lob(int id) throws SQLException {
            String text = lobs.get(id);
            if (text == null) {
                throw new SQLException("ORA-22922: nonexistent LOB value", "HY000", 22922);
            }
            return text;
        }

        Map<String, UserType> types() {
            return TYPES.computeIfAbsent(url, u -> new ConcurrentHashMap<>());
        }

        Cursor cursor(int id) throws SQLException {
            Cursor cursor = cursors.get(id);
            if (cursor == null || cursor.rows.isClosed()) {
                throw new SQLException("ORA-01001: invalid cursor", "24000", 1001);
            }
            return cursor;
        }

        void connect(DataInputStream request, DataOutputStream reply) throws IOException, SQLException {
            String sid = readString(request);
            if (sid == null) {
                throw new SQLException("No SID or service name given", "08001", 12505);
            }
            url = "jdbc:h2:mem:" + instance + sid + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
            credentials = new String[] {readString(request), readString(request)};
            h2 = DriverManager.getConnection(url, credentials[0], credentials[1]);
            pendingTables(h2);
            int zone = request.readInt();
            try (PreparedStatement statement = h2.prepareStatement("SET TIME ZONE ?")) {
                statement.setString(1, ZoneOffset.ofTotalSeconds(zone * 60).getId());
                statement.execute();
            }
            reply.writeInt(VERSION);
            writeString(reply, "11.2.0.2.0 (H2 " + h2.getMetaData().getDatabaseProductVersion() + ")");
            reply.writeInt(zone);
            writeString(reply, sid.toUpperCase(Locale.ROOT));
        }

        void execute(DataInputStream request, DataOutputStream reply) throws IOException, SQLException {
            boolean autoCommit = request.readByte() != 0;
            if (h2.getAutoCommit() != autoCommit) {
                h2.setAutoCommit(autoCommit);
            }
            String sql = readString(request);
            Matcher type = CREATE_TYPE.matcher(sql);
            if (type.matches()) {
                UserType declared = new UserType();
                declared.name = unquote(type.group(1));
                declared.element = type.group(3) == null ? null : type.group(3).toUpperCase(Locale.ROOT);
                for (String field : type.group(2) == null ? List.<String>of() : split(type.group(2))) {
                    Matcher column = COLUMN.matcher(field);
                    if (column.matches()) {
                        declared.fields.add(new String[] {unquote(column.group(1)), column.group(2).toUpperCase(Locale.ROOT)});
                    }
                }
                types().put(declared.name, declared);
                reply.writeByte(0);
                reply.writeInt(0);
                return;
            }
            sql = declare(sql);
            List<Param> params = new ArrayList<>();
            for (int i = request.readInt(); i > 0; i--) {
                Param param = new Param();
                param.name = readString(request);
                param.mode = request.readByte();
                request.readInt();
                param.typeName = readString(request);
                int tag = request.readByte();
                if (tag == 1) {
                    param.value = readString(request);
                } else if (tag == 2) {
                    byte[] bytes = new byte[request.readInt()];
                    request.readFully(bytes);
                    param.value = bytes;
                }
                params.add(param);
            }
            int fetchSize = request.readInt();
            Matcher call = CALL.matcher(sql);
            if (call.matches()) {
                call(call, params, fetchSize, reply);
                return;
            }
            PreparedStatement statement = h2.prepareStatement(sql);
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i).value);
            }
            if (!statement.execute()) {
                reply.writeByte(0);
                reply.writeInt(Math.max(statement.getUpdateCount(), 0));
                statement.close();
                return;
            }
            Cursor cursor = new Cursor();
            cursor.rows = statement.getResultSet();
            statement.closeOnCompletion();
            reply.writeByte(1);
            open(cursor, fetchSize, reply);
        }

        /**
         * Opens the cursor: sends its id, its columns and its first rows.
         */
        void open(Cursor cursor, int fetchSize, DataOutputStream reply) throws IOException, SQLException {
            ResultSetMetaData meta = cursor.rows.getMetaData();
            cursor.columns = new Column[cursor.indexes == null ? meta.getColumnCount() : cursor.indexes.length];
            int id = nextCursor++;
            cursors.put(id, cursor);
            reply.writeInt(id);
            reply.writeInt(cursor.columns.length);
            for (int i = 0; i < cursor.columns.length; i++) {
                Column column = cursor.columns[i] = describe(meta, cursor.indexes == null ? i + 1 : cursor.indexes[i]);
                cursor.pieces |= column.type == 163 || column.type == 164 || column.type > 170;
                column.writeTo(reply);
            }
            rows(cursor, fetchSize, reply);
        }

        /**
         * Runs {call p(...)} or {? = call f(...)} as CALL of the alias (see the header); with named
         * parameters, the alias's parameters get the values of their names, in their order. Sends 2, then
         * the output values: their count, then each one's marker (0 when named), name, column and value.
         * A procedure whose rows have other columns too sends 3 and those columns' rows as a cursor, with
         * the output values after its last row.
         */
        void call(Matcher call, List<Param> params, int fetchSize, DataOutputStream reply) throws IOException, SQLException {
            String name = call.group(2);
            List<String> formals = FORMALS.getOrDefault(url, Map.of()).get(name.toUpperCase(Locale.ROOT));
            List<String> args = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            List<Param> outs = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            boolean named = params.stream().anyMatch(p -> p.name != null);
            if (named) {
                if (formals == null) {
                    throw new SQLException("PLS-00306: wrong number or types of arguments in call to " + name, "65000", 6550);
                }
                for (String formal : formals) {
                    Param param = params.stream().filter(p -> formal.equalsIgnoreCase(p.name)).findFirst().orElse(new Param());
                    args.add("?");
                    values.add(param.value);
                    if ((param.mode & 2) != 0) {
                        outs.add(param);
                        labels.add(formal);
                    }
                }
            } else {
                int marker = call.group(1) != null ? 1 : 0;
                if (marker == 1 && (params.isEmpty() || (params.get(0).mode & 2) == 0)) {
                    throw new SQLException("ORA-06550: the return value is not registered", "65000", 6550);
                }
                String list = call.group(3) == null ? "" : call.group(3);
                for (String arg : split(list)) {
                    if (arg.equals("?")) {
                        Param param = marker < params.size() ? params.get(marker) : new Param();
                        values.add(param.value);
                        if ((param.mode & 2) != 0) {
                            outs.add(param);
                            labels.add(formals != null && args.size() < formals.size() ? formals.get(args.size()) : "P" + (args.size() + 1));
                        }
                        marker++;
                    }
                    args.add(arg);
                }
            }
            PreparedStatement statement = h2.prepareStatement("CALL " + name + "(" + String.join(", ", args) + ")",
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            ResultSet rows = statement.executeQuery();
            statement.closeOnCompletion();
            boolean row = rows.next();
            ByteArrayOutputStream outputs = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(outputs);
            out.writeInt(outs.size() + (call.group(1) != null ? 1 : 0));
            List<Integer> others = new ArrayList<>();
            for (int i = 1; call.group(1) == null && i <= rows.getMetaData().getColumnCount(); i++) {
                others.add(i);
            }
            if (call.group(1) != null) {
                output(rows, 1, 1, params.get(0), out);
            }
            for (int i = 0; i < outs.size(); i++) {
                int column = row ? find(rows.getMetaData(), labels.get(i)) : 0;
                if (column == 0) {
                    rows.close();
                    throw new SQLException("ORA-06550: " + name + " gives no value for " + labels.get(i), "65000", 6550);
                }
                others.remove((Integer) column);
                output(rows, column, named ? 0 : params.indexOf(outs.get(i)) + 1, outs.get(i), out);
            }
            if (others.isEmpty()) {
                rows.close();
                reply.writeByte(2);
                outputs.writeTo(reply);
                return;
            }
            Cursor cursor = new Cursor();
            cursor.rows = rows;
            cursor.indexes = others.stream().mapToInt(Integer::intValue).toArray();
            cursor.outputs = outputs.toByteArray();
            rows.beforeFirst();
            reply.writeByte(3);
            open(cursor, fetchSize, reply);
        }

        int find(ResultSetMetaData meta, String label) throws SQLException {
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                if (meta.getColumnLabel(i).equalsIgnoreCase(label)) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * An output value: as the column describes it, or as the object or collection type it is
         * registered with (a procedure's rows don't give H2's type of such a column).
         */
        void output(ResultSet rows, int i, int marker, Param param, DataOutputStream reply) throws IOException, SQLException {
            Column column = new Column();
            String typeName = param.typeName == null ? "" : param.typeName.toUpperCase(Locale.ROOT);
            if (types().containsKey(typeName)) {
                column.name = typeName;
                set(column, 172, types().get(typeName).element == null ? Types.STRUCT : Types.ARRAY, typeName, 0);
            } else {
                column = describe(rows.getMetaData(), i);
            }
            reply.writeInt(marker);
            writeString(reply, param.name);
            column.writeTo(reply);
            byte[] value = value(rows, i, column);
            reply.writeInt(value == null ? -1 : value.length);
            reply.write(value == null ? new byte[0] : value);
        }

        /**
         * Records the declared column types of a CREATE TABLE, or the parameter names of a CREATE ALIAS,
         * and gives the SQL that H2 runs for it.
         */
        String declare(String sql) {
            Matcher alias = ALIAS.matcher(sql);
            if (alias.matches()) {
                List<String> names = new ArrayList<>();
                for (String formal : split(alias.group(2))) {
                    if (!formal.isEmpty() && !formal.matches("(?s)(java\\.sql\\.)?Connection\\s.*")) {
                        names.add(formal.substring(formal.lastIndexOf(' ') + 1).toUpperCase(Locale.ROOT));
                    }
                }
                FORMALS.computeIfAbsent(url, u -> new ConcurrentHashMap<>()).put(alias.group(1).toUpperCase(Locale.ROOT), names);
                return sql;
            }
            Matcher create = CREATE_TABLE.matcher(sql);
            if (!create.matches()) {
                return constructors(sql);
            }
            Map<String, String> columns = new HashMap<>();
            List<String> definitions = new ArrayList<>();
            for (String definition : split(create.group(2))) {
                Matcher column = COLUMN.matcher(definition);
                if (column.matches()) {
                    String declared = column.group(2).toUpperCase(Locale.ROOT);
                    columns.put(unquote(column.group(1)), declared);
                    String typeName = declared.split("[\\s(]")[0];
                    if (typeName.equals("XMLTYPE") || types().containsKey(typeName)) {
                        definition = column.group(1) + " " + h2Type(typeName) + declared.substring(typeName.length());
                    }
                }
                definitions.add(definition);
            }
            DECLARED.computeIfAbsent(url, u -> new ConcurrentHashMap<>()).put(unquote(create.group(1)), columns);
            sql = "CREATE TABLE " + create.group(1) + " (" + String.join(", ", definitions) + ")";
            return sql.replaceAll("(?i)\\bLONG\\s+RAW\\b", "VARBINARY").replaceAll("(?i)\\bLONG\\b", "CLOB")
                    .replaceAll("(?i)\\bWITH\\s+LOCAL\\s+TIME\\s+ZONE\\b", "WITH TIME ZONE");
        }

        /**
         * The H2 type of a declared type: an object type is a ROW, a collection an ARRAY, XMLTYPE a CLOB,
         * NUMBER without a precision DECFLOAT (which H2 reads back from a procedure's rows).
         */
        String h2Type(String declared) {
            UserType type = types().get(declared.split("[\\s(]")[0]);
            if (declared.equals("XMLTYPE")) {
                return "CLOB";
            } else if (type == null) {
                return declared.equals("NUMBER") ? "DECFLOAT" : declared;
            } else if (type.element != null) {
                return h2Type(type.element) + " ARRAY";
            }
            List<String> fields = new ArrayList<>();
            for (String[] field : type.fields) {
                fields.add(field[0] + " " + h2Type(field[1]));
            }
            return "ROW(" + String.join(", ", fields) + ")";
        }

        /**
         * The SQL with each constructor of an object type, collection type or XMLTYPE written for H2:
         * ROW(CAST(a AS t), ...), ARRAY[CAST(e AS t), ...], or the XML text.
         */
        String constructors(String sql) {
            StringBuilder out = new StringBuilder();
            Matcher word = Pattern.compile("'[^']*+(?:''[^']*+)*+'|\"[^\"]*\"|\\b([A-Za-z_][\\w$#]*)\\s*\\(").matcher(sql);
            int at = 0;
            while (word.find(at)) {
                String name = word.group(1) == null ? "" : word.group(1).toUpperCase(Locale.ROOT);
                UserType type = types().get(name);
                out.append(sql, at, word.start());
                if (type == null && !name.equals("XMLTYPE")) {
                    out.append(word.group());
                    at = word.end();
                    continue;
                }
                int end = word.end();
                for (int depth = 1; depth > 0; end++) {
                    char c = sql.charAt(end);
                    depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                    if (c == '\'') {
                        end = sql.indexOf('\'', end + 1);
                    }
                }
                List<String> args = new ArrayList<>();
                List<String> parts = split(constructors(sql.substring(word.end(), end - 1)));
                for (int i = 0; i < parts.size(); i++) {
                    String declared = type == null ? "CLOB" : type.element != null ? type.element : type.fields.get(i)[1];
                    args.add("CAST(" + parts.get(i) + " AS " + (declared.equals("NUMBER") ? declared : h2Type(declared)) + ")");
                }
                String list = String.join(", ", args);
                out.append(type == null ? "(" + list + ")" : type.element != null ? "ARRAY[" + list + "]" : "ROW(" + list + ")");
                at = end;
            }
            return out.append(sql.substring(at)).toString();
        }

        /**
         * A type as the driver reads it (kind, name, then a scalar's codes, an object's attribute types or
         * a collection's element type).
         */
        void writeType(DataOutputStream reply, String declared) throws IOException {
            String name = declared.split("[\\s(]")[0];
            UserType type = types().get(name);
            reply.writeByte(type == null && !name.equals("XMLTYPE") ? 0 : type == null || type.element == null ? 1 : 2);
            writeString(reply, name);
            if (name.equals("XMLTYPE")) {
                reply.writeInt(0);
            } else if (type == null) {
                int[] scalar = scalar(declared);
                for (int i = 0; i < 5; i++) {
                    reply.writeInt(scalar[i]);
                }
                reply.writeByte(scalar[5]);
            } else if (type.element != null) {
                writeType(reply, type.element);
            } else {
                reply.writeInt(type.fields.size());
                for (String[] field : type.fields) {
                    writeType(reply, field[1]);
                }
            }
        }

        /**
         * The parts of a list between its commas outside brackets and quotes, trimmed.
         */
        List<String> split(String list) {
            List<String> parts = new ArrayList<>();
            int depth = 0;
            int start = 0;
            for (int i = 0; i <= list.length(); i++) {
                char c = i < list.length() ? list.charAt(i) : ',';
                depth += c == '(' || c == '[' ? 1 : c == ')' || c == ']' ? -1 : 0;
                if (c == '\'') {
                    i = list.indexOf('\'', i + 1);
                } else if (c == ',' && depth == 0) {
                    parts.add(list.substring(start, i).trim());
                    start = i + 1;
                }
            }
            return parts.size() == 1 && parts.get(0).isEmpty() ? List.of() : parts;
        }

        String unquote(String name) {
            return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase(Locale.ROOT);
        }

        Column describe(ResultSetMetaData meta, int i) throws SQLException {
            Column column = new Column();
            column.name = meta.getColumnLabel(i);
            column.precision = meta.getPrecision(i);
            column.scale = meta.getScale(i);
            column.nullable = meta.isNullable(i) != ResultSetMetaData.columnNoNulls;
            String declared = DECLARED.getOrDefault(url, Map.of()).getOrDefault(meta.getTableName(i), Map.of())
                    .getOrDefault(meta.getColumnName(i), "");
            String h2Type = meta.getColumnTypeName(i);
            String typeName = declared.split("[\\s(]")[0];
            if (typeName.equals("XMLTYPE")) {
                set(column, 172, Types.SQLXML, "XMLTYPE", 0);
            } else if (types().containsKey(typeName)) {
                set(column, 172, types().get(typeName).element == null ? Types.STRUCT : Types.ARRAY, typeName, 0);
            } else if (declared.startsWith("NVARCHAR2") || declared.startsWith("NCHAR")) {
                set(column, 155, declared.startsWith("NCHAR") ? Types.NCHAR : Types.NVARCHAR,
                        declared.replaceAll("\\(.*", ""), column.precision * 4);
                column.national = true;
            } else if (declared.startsWith("LONG RAW")) {
                set(column, 164, Types.LONGVARBINARY, "LONG RAW", 0);
            } else if (declared.startsWith("LONG")) {
                set(column, 163, Types.LONGVARCHAR, "LONG", 0);
            } else if (declared.contains("LOCAL TIME ZONE")) {
                set(column, 159, -102, "TIMESTAMP WITH LOCAL TIME ZONE", 11);
                column.precision = 20 + column.scale;
            } else if (declared.startsWith("DATE") || meta.getColumnType(i) == Types.DATE) {
                set(column, 156, Types.TIMESTAMP, "DATE", 7);
                column.precision = 19;
            } else {
                switch (meta.getColumnType(i)) {
                case Types.NULL:
                    set(column, 151, Types.NULL, "NULL", 0);
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.INTEGER:
                case Types.BIGINT:
                case Types.SMALLINT:
                case Types.TINYINT:
                case Types.BOOLEAN:
                    set(column, 152, Types.NUMERIC, "NUMBER", 22);
                    break;
                case Types.DOUBLE:
                case Types.REAL:
                case Types.FLOAT:
                    set(column, 154, Types.DOUBLE, "BINARY_DOUBLE", 8);
                    break;
                case Types.TIMESTAMP:
                    set(column, 157, Types.TIMESTAMP, "TIMESTAMP", 11);
                    column.precision = 20 + column.scale;
                    break;
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    set(column, 158, -101, "TIMESTAMP WITH TIME ZONE", 13);
                    column.precision = 27 + column.scale;
                    break;
                case Types.BINARY:
                case Types.VARBINARY:
                    set(column, 162, Types.VARBINARY, "RAW", column.precision);
                    break;
                case Types.BLOB:
                    set(column, 164, Types.BLOB, "BLOB", 0);
                    break;
                case Types.CLOB:
                    set(column, 171, Types.CLOB, "CLOB", 0);
                    break;
                case Types.CHAR:
                    set(column, 155, Types.CHAR, "CHAR", column.precision * 4);
                    break;
                default:
                    if (h2Type.startsWith("INTERVAL")) {
                        boolean yearMonth = h2Type.contains("YEAR") || h2Type.equals("INTERVAL MONTH");
                        set(column, 153, yearMonth ? -103 : -104, h2Type, yearMonth ? 5 : 11);
                    } else {
                        set(column, 155, Types.VARCHAR, "VARCHAR2", (int) Math.min(column.precision * 4L, 32767));
                    }
                }
            }
            return column;
        }

        void set(Column column, int type, int sqlType, String typeName, int maxLength) {
            column.type = type;
            column.sqlType = sqlType;
            column.typeName = typeName;
            column.maxLength = maxLength;
        }

        /**
         * Sends up to count rows of the cursor, then 2 if it may have more, or 0 and closes it at the end.
         */
        void rows(Cursor cursor, int count, DataOutputStream reply) throws IOException, SQLException {
            for (int n = 0; n < count; n++) {
                if (!cursor.rows.next()) {
                    cursor.rows.close();
                    reply.writeByte(0);
                    if (cursor.outputs != null) {
                        reply.write(cursor.outputs);
                    }
                    return;
                }
                ByteArrayOutputStream row = new ByteArrayOutputStream();
                DataOutputStream values = new DataOutputStream(row);
                for (int i = 0; i < cursor.columns.length; i++) {
                    byte[] value = value(cursor.rows, cursor.indexes == null ? i + 1 : cursor.indexes[i], cursor.columns[i]);
                    values.writeInt(value == null ? -1 : value.length);
                    values.write(value == null ? new byte[0] : value);
                }
                byte[] image = row.toByteArray();
                if (!cursor.pieces) {
                    reply.writeByte(1);
                    reply.write(image);
                    continue;
                }
                int offset = Math.min(PIECE, image.length);
                reply.writeByte(3);
                reply.writeInt(offset);
                reply.write(image, 0, offset);
                do {
                    int length = Math.min(PIECE, image.length - offset);
                    reply.writeByte(offset + length < image.length ? 3 : 0);
                    reply.writeInt(length);
                    reply.write(image, offset, length);
                    offset += length;
                } while (offset < image.length);
            }
            reply.writeByte(2);
        }

        /**
         * The column's value in the image of its type; null for NULL.
         */
        byte[] value(ResultSet rows, int i, Column column) throws IOException, SQLException {
            Object value;
            switch (column.type) {
            case 151:
                return null;
            case 152:
                value = rows.getBigDecimal(i);
                return value == null ? null : number((BigDecimal) value);
            case 153:
                value = rows.getObject(i);
                return value == null ? null : interval(rows, i, column.sqlType == -103);
            case 154:
                double d = rows.getDouble(i);
                return rows.wasNull() ? null : binaryDouble(d);
            case 156:
            case 157:
                value = rows.getObject(i, LocalDateTime.class);
                return value == null ? null : dateTime((LocalDateTime) value, column.type == 156 ? 7 : 11);
            case 158:
            case 159:
                value = rows.getObject(i, OffsetDateTime.class);
                if (value == null) {
                    return null;
                }
                OffsetDateTime time = (OffsetDateTime) value;
                byte[] image = dateTime(time.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime(), 11);
                if (column.type == 159) {
                    return image;
                }
                int minutes = time.getOffset().getTotalSeconds() / 60;
                byte[] zoned = java.util.Arrays.copyOf(image, 13);
                zoned[11] = (byte) (minutes / 60 + 20);
                zoned[12] = (byte) (minutes % 60 + 60);
                return zoned;
            case 162:
            case 164:
                return rows.getBytes(i);
            case 171:
                value = rows.getString(i);
                return value == null ? null : locator((String) value);
            case 172:
                value = rows.getObject(i);
                if (value == null) {
                    return null;
                }
                ByteArrayOutputStream pickled = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(pickled);
                if (column.sqlType == Types.SQLXML) {
                    byte[] text = rows.getString(i).getBytes(StandardCharsets.UTF_8);
                    out.write(new byte[] {1, 0});
                    if (text.length + 8 < 0xfe) {
                        out.writeByte(text.length + 8);
                    } else {
                        out.writeByte(0xfe);
                        out.writeShort(text.length + 12);
                    }
                    out.write(new byte[] {0, 0, 0, 0, 4});
                    out.write(text);
                } else {
                    image(out, value, column.typeName, 0);
                }
                ByteArrayOutputStream framed = new ByteArrayOutputStream();
                DataOutputStream lob = new DataOutputStream(framed);
                lob.writeLong(pickled.size());
                lob.writeInt(pickled.size());
                pickled.writeTo(lob);
                return framed.toByteArray();
            default:
                value = rows.getString(i);
                return value == null ? null
                        : ((String) value).getBytes(column.national ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
            }
        }

        /**
         * A CLOB's locator: the LOB's id, the form of inline content (4: UTF-8 here, 0: none), its byte
         * length, a byte, the content. A longer CLOB is kept for the LOB calls.
         */
        byte[] locator(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            boolean inline = bytes.length <= INLINE;
            byte[] locator = new byte[10 + (inline ? bytes.length : 0)];
            if (inline) {
                locator[4] = 4;
                putInt(locator, 5, bytes.length);
                System.arraycopy(bytes, 0, locator, 10, bytes.length);
            } else {
                int id = lobs.size() + 1;
                lobs.put(id, text);
                putInt(locator, 0, id);
            }
            return locator;
        }

        /**
         * An object image of the value of the declared type, as a column (place 0), an element of a
         * collection (1) or an attribute (2). An object: a length (not as a column), two bytes and a
         * length, then its attributes; as an attribute only its attributes, or 0xFF for NULL. A collection:
         * a length (not as a column), its header and count, then its elements. A scalar: its length and
         * its bytes, or 0xFF. The first length of a column's image is the driver's.
         */
        void image(DataOutputStream out, Object value, String declared, int place) throws IOException, SQLException {
            UserType type = types().get(declared.split("[\\s(]")[0]);
            if (value == null) {
                out.writeByte(0xff);
            } else if (type == null) {
                byte[] bytes = scalarImage(value, declared);
                length(out, bytes.length);
                out.write(bytes);
            } else if (type.element != null) {
                Object[] elements = value instanceof java.sql.Array ? (Object[]) ((java.sql.Array) value).getArray() : (Object[]) value;
                if (place != 0) {
                    length(out, 0);
                }
                out.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0});
                length(out, elements.length);
                for (Object element : elements) {
                    image(out, element, type.element, 1);
                }
            } else {
                if (place == 1) {
                    length(out, 0);
                }
                if (place != 2) {
                    out.write(new byte[] {1, 0, 0});
                }
                ResultSet row = (ResultSet) value;
                row.beforeFirst();
                row.next();
                for (int i = 0; i < type.fields.size(); i++) {
                    Object field = row.getObject(i + 1);
                    image(out, field instanceof java.sql.Timestamp ? row.getObject(i + 1, LocalDateTime.class) : field,
                            type.fields.get(i)[1], 2);
                }
            }
        }
    }

    static void length(DataOutputStream out, int length) throws IOException {
        if (length < 0xfe) {
            out.writeByte(length);
        } else {
            out.writeByte(0xfe);
            out.writeInt(length);
        }
    }

    /**
     * A scalar of the declared type: internal type code, JDBC type, most bytes, precision, scale, national.
     */
    static int[] scalar(String declared) {
        Matcher size = Pattern.compile("\\((\\d+)(?:\\s*,\\s*(\\d+))?\\)").matcher(declared);
        boolean sized = size.find();
        int precision = sized ? Integer.parseInt(size.group(1)) : 0;
        int scale = sized && size.group(2) != null ? Integer.parseInt(size.group(2)) : 0;
        if (declared.startsWith("NVARCHAR2") || declared.startsWith("NCHAR")) {
            return new int[] {155, Types.NVARCHAR, precision * 4, precision, 0, 1};
        } else if (declared.startsWith("VARCHAR") || declared.startsWith("CHAR")) {
            return new int[] {155, Types.VARCHAR, precision * 4, precision, 0, 0};
        } else if (declared.startsWith("DATE")) {
            return new int[] {156, Types.TIMESTAMP, 7, 19, 0, 0};
        } else if (declared.startsWith("TIMESTAMP")) {
            return new int[] {157, Types.TIMESTAMP, 11, 26, 6, 0};
        } else if (declared.startsWith("RAW")) {
            return new int[] {162, Types.VARBINARY, precision, precision, 0, 0};
        } else if (declared.startsWith("BINARY_DOUBLE")) {
            return new int[] {154, Types.DOUBLE, 8, 0, 0, 0};
        }
        return new int[] {152, Types.NUMERIC, 22, precision, scale, 0};
    }

    static byte[] scalarImage(Object value, String declared) {
        switch (scalar(declared)[0]) {
        case 155:
            return value.toString().getBytes(scalar(declared)[5] == 1 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
        case 156:
        case 157:
            LocalDateTime time = value instanceof java.sql.Timestamp ? ((java.sql.Timestamp) value).toLocalDateTime()
                    : (LocalDateTime) value;
            return dateTime(time, scalar(declared)[0] == 156 ? 7 : 11);
        case 162:
            return (byte[]) value;
        case 154:
            return binaryDouble(((Number) value).doubleValue());
        default:
            return number(new BigDecimal(value.toString()));
        }
    }

    /**
     * NUMBER: exponent byte (base 100), then the base-100 digits plus 1; a negative number has e + 193
     * replaced by 62 - e, digits 101 - d and a final 102.
     */
    static byte[] number(BigDecimal value) {
        if (value.signum() == 0) {
            return new byte[] {(byte) 0x80};
        }
        boolean negative = value.signum() < 0;
        value = value.abs().stripTrailingZeros();
        int scale = value.scale() + (value.scale() % 2 != 0 ? 1 : 0);
        String digits = value.setScale(scale).unscaledValue().toString();
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        int pairs = digits.length() / 2;
        int exponent = pairs - 1 - scale / 2;
        while (digits.endsWith("00")) {
            digits = digits.substring(0, digits.length() - 2);
        }
        pairs = Math.min(digits.length() / 2, 20);
        byte[] image = new byte[pairs + 1 + (negative && pairs < 20 ? 1 : 0)];
        image[0] = (byte) (negative ? 62 - exponent : exponent + 193);
        for (int i = 0; i < pairs; i++) {
            int d = Integer.parseInt(digits.substring(2 * i, 2 * i + 2));
            image[i + 1] = (byte) (negative ? 101 - d : d + 1);
        }
        if (image.length > pairs + 1) {
            image[pairs + 1] = 102;
        }
        return image;
    }

    static byte[] binaryDouble(double d) {
        long bits = Double.doubleToLongBits(d);
        bits = bits < 0 ? ~bits : bits ^ Long.MIN_VALUE;
        byte[] image = new byte[8];
        for (int i = 7; i >= 0; i--, bits >>>= 8) {
            image[i] = (byte) bits;
        }
        return image;
    }

    static void putInt(byte[] image, int offset, int value) {
        for (int i = 3; i >= 0; i--, value >>>= 8) {
            image[offset + i] = (byte) value;
        }
    }

    /**
     * YEAR TO MONTH: years + 2^31, months + 60; DAY TO SECOND: days + 2^31, hours, minutes and seconds
     * + 60, nanoseconds + 2^31.
     */
    static byte[] interval(ResultSet rows, int i, boolean yearMonth) throws SQLException {
        if (yearMonth) {
            Period period = rows.getObject(i, Period.class).normalized();
            byte[] image = new byte[5];
            putInt(image, 0, period.getYears() + 0x80000000);
            image[4] = (byte) (period.getMonths() + 60);
            return image;
        }
        Duration duration = rows.getObject(i, Duration.class);
        long seconds = duration.getSeconds();
        int nanos = duration.getNano();
        if (seconds < 0 && nanos > 0) {
            seconds++;
            nanos -= 1000000000;
        }
        byte[] image = new byte[11];
        putInt(image, 0, (int) (seconds / 86400) + 0x80000000);
        image[4] = (byte) (seconds / 3600 % 24 + 60);
        image[5] = (byte) (seconds / 60 % 60 + 60);
        image[6] = (byte) (seconds % 60 + 60);
        putInt(image, 7, nanos + 0x80000000);
        return image;
    }

    /**
     * DATE (7 bytes) and TIMESTAMP (11): century + 100, year of the century + 100, month, day, hour + 1,
     * minute + 1, second + 1, nanoseconds.
     */
    static byte[] dateTime(LocalDateTime time, int length) {
        byte[] image = new byte[length];
        image[0] = (byte) (time.getYear() / 100 + 100);
        image[1] = (byte) (time.getYear() % 100 + 100);
        image[2] = (byte) time.getMonthValue();
        image[3] = (byte) time.getDayOfMonth();
        image[4] = (byte) (time.getHour() + 1);
        image[5] = (byte) (time.getMinute() + 1);
        image[6] = (byte) (time.getSecond() + 1);
        if (length > 7) {
            putInt(image, 7, time.getNano());
        }
        return image;
    }

    /** An XA branch: its transaction's name, the H2 session it runs on, and whether it is prepared. */
    static class Branch {
        String name;
        Connection h2;
        boolean prepared;
    }

    /** The tables that list the prepared XA branches, as the database's views do. */
    static void pendingTables(Connection h2) throws SQLException {
        try (Statement st = h2.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS SYS");
            st.execute("CREATE TABLE IF NOT EXISTS SYS.DBA_PENDING_TRANSACTIONS (FORMATID INT, GLOBALID VARBINARY(64), "
                    + "BRANCHID VARBINARY(64), LOCAL_TRAN_ID VARCHAR(300))");
            st.execute("CREATE TABLE IF NOT EXISTS SYS.DBA_2PC_PENDING (GLOBAL_TRAN_ID VARCHAR(300), LOCAL_TRAN_ID VARCHAR(300))");
        }
    }

    static String hex(byte[] bytes) {
        return bytes == null ? "" : HexFormat.of().withUpperCase().formatHex(bytes);
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            out.write(bytes);
        }
    }
}
