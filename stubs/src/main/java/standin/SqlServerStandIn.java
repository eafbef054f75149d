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
 * Each login has its own H2 session. SET IMPLICIT_TRANSACTIONS ON/OFF turns H2's auto-commit off/on,
 * IF @@TRANCOUNT > 0 COMMIT/ROLLBACK [TRAN] commits or rolls back an open transaction, and SET TRANSACTION
 * ISOLATION LEVEL sets H2's level (SNAPSHOT included). A statement followed by "select SCOPE_IDENTITY()"
 * (or @@identity) runs, then answers H2's SCOPE_IDENTITY(); INSERT ... OUTPUT inserted.c, ... VALUES/SELECT
 * runs as a SELECT over H2's FINAL TABLE (INSERT ...), its rows ending in DONEINPROC, then a DONE with the
 * count. An attention message (0x06) cancels the statement running on H2; the rest of the message is not
 * run: a DONE with status 0x20 (attention acknowledged) then ends the reply.
 *
 * Procedures. H2 has none, so a procedure is an H2 alias whose Java method returns a java.sql.ResultSet:
 *     CREATE ALIAS add_up AS $$ ResultSet addUp(Connection conn, int a, int b, Integer sum) throws SQLException {
 *         PreparedStatement p = conn.prepareStatement("SELECT ? AS P3, 7 AS RETURN_STATUS, 'sum' AS label");
 *         p.setInt(1, a + b); return p.executeQuery(); } $$
 * The method takes the procedure's parameters in order (an output parameter gets its input value, or NULL),
 * after an optional Connection (H2's session). In the first row of the result set it returns, the column
 * RETURN_STATUS is the return status and columns P1, P2... are the values of parameters 1, 2... after the
 * call; its other columns, if any, are the rows the procedure selects. H2 calls the method first, once or
 * twice, to learn its result's columns, with NULL (or 0) arguments and a Connection whose URL is
 * "jdbc:columnlist:connection", then once for real: a procedure that writes skips its writes on those calls,
 *     if (!conn.getMetaData().getURL().equals("jdbc:columnlist:connection")) { ...writes... }
 * A procedure runs as an RPC of its name (parameters by position, no names) or as EXEC [@Pn =] name arg, ...
 * in a batch or in sp_executesql,
 * where an argument (named or not) is a literal or @Pn [OUTPUT]. The rows come first, then RETURNSTATUS
 * (0x79) and a RETURNVALUE (0xAC) for each output parameter of the RPC, then DONEPROC. An unknown name gives
 * error 2812. sp_describe_undeclared_parameters answers a row per parameter of its SQL from H2's description.
 * Several RPCs in one message (a batch) are separated by 0xFF and answered in turn. The server cursor
 * procedures (sp_cursoropen, sp_cursorfetch, sp_cursor, sp_cursorclose) work on H2 scrollable result sets
 * kept per handle; their layouts are in cursor(). The catalog procedures (sp_tables, sp_columns...) are
 * answered from H2's metadata in the server's row layouts; see catalog().
 *
 * Start: java standin.SqlServerStandIn PORT; tests call start(0) and read getPort().
 */
package standin;

import java.io.BufferedOutputStream;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public class SqlServerStandIn implements Closeable {

    static final int BATCH = 0x01;
    static final int RPC = 0x03;
    static final int TRANSACTION_MANAGER = 0x0E;
    static final int LOGIN = 0x10;
    static final int ATTENTION = 0x06;
    /** Separates the RPCs of one message, each answered in turn. */
    static final int BATCH_FLAG = 0xFF;
    static final int REPLY = 0x04;
    static final int PACKET_SIZE = 4096;

    static final int ENVCHANGE = 0xE3;
    static final int LOGINACK = 0xAD;
    static final int ERROR = 0xAA;
    static final int DONE = 0xFD;
    static final int COLMETADATA = 0x81;
    static final int ROW = 0xD1;
    static final int RETURNSTATUS = 0x79;
    static final int RETURNVALUE = 0xAC;
    static final int DONEPROC = 0xFE;
    static final int DONEINPROC = 0xFF;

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
    static final Pattern SESSION = Pattern.compile("\\s*(?:SET\\s+IMPLICIT_TRANSACTIONS\\s+(ON|OFF)"
            + "|IF\\s+@@TRANCOUNT\\s*>\\s*0\\s+(COMMIT|ROLLBACK)(?:\\s+TRAN(?:SACTION)?)?"
            + "|SET\\s+TRANSACTION\\s+ISOLATION\\s+LEVEL\\s+(READ\\s+UNCOMMITTED|READ\\s+COMMITTED|REPEATABLE\\s+READ"
            + "|SERIALIZABLE|SNAPSHOT))\\s*", FLAGS);
    static final Pattern IDENTITY = Pattern.compile("(.*\\S)\\s+select\\s+(?:SCOPE_IDENTITY\\(\\)|@@identity)\\s*", FLAGS);
    static final Pattern EXEC = Pattern.compile("\\s*EXEC(?:UTE)?\\s+(?:(@\\w+)\\s*=\\s*)?((?:\\[[^\\]]*\\]|[\\w.])+"
            + "(?:;\\d+)?)(.*)", FLAGS);
    static final Pattern ARGUMENT = Pattern.compile("\\s*(?:@\\w+\\s*=\\s*)?(.*?)(\\s+OUT(?:PUT)?)?\\s*", FLAGS);
    static final Pattern OUTPUT = Pattern.compile("\\s*INSERT\\s+(?:INTO\\s+)?((?:\\[[^\\]]*\\]|\"[^\"]*\"|[\\w.])+)\\s*"
            + "(\\([^)]*\\))?\\s*OUTPUT\\s+(.+?)\\s+((?:VALUES|SELECT)\\b.*)", FLAGS);
    static final Pattern OUT_COLUMN = Pattern.compile("RETURN_STATUS|P(\\d+)", Pattern.CASE_INSENSITIVE);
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

    /** The ODBC types of the SQL Server types, as the catalog procedures report them. */
    static final Map<String, int[]> ODBC = new java.util.HashMap<>();

    static {
        for (String entry : ("tinyint -6, smallint 5, int 4, bigint -5, bit -7, real 7, float 6, smallmoney 3,"
                + " money 3, decimal 3, numeric 2, uniqueidentifier -11, date 91, time 92, datetime2 93,"
                + " datetimeoffset -155, smalldatetime 93, datetime 93, char 1, varchar 12, text -1, nchar -8,"
                + " nvarchar -9, ntext -10, binary -2, varbinary -3, sql_variant -150").split(", ")) {
            ODBC.put(entry.split(" ")[0], new int[] {Integer.parseInt(entry.split(" ")[1])});
        }
    }

    static final java.util.Set<String> CATALOG = java.util.Set.of("sp_tables", "sp_columns", "sp_pkeys", "sp_fkeys",
            "sp_statistics", "sp_stored_procedures", "sp_sproc_columns", "sp_special_columns", "sp_databases",
            "sp_datatype_info");

    /** Declared column types: H2 URL, then upper-cased table name, then upper-cased column name. */
    static final Map<String, Map<String, Map<String, String>>> DECLARED = new ConcurrentHashMap<>();

    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final ServerSocket server;
    /** The databases logged in to. */
    private final java.util.Set<String> databases = ConcurrentHashMap.newKeySet();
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
        volatile Statement running;
        /** An attention stopped the statement running: the rest of the message is not run. */
        volatile boolean cancelled;
        String database;
        /** The values that the output parameters of the RPC being run get, by parameter. */
        Object[] assigned;
        Col[] assignedCols;
        /** The open server cursors by handle. */
        final Map<Integer, ResultSet> cursors = new java.util.HashMap<>();
        final Map<Integer, Integer> cursorRows = new java.util.HashMap<>();
        /** The columns of each cursor's result set that it sends (a procedure's selected ones). */
        final Map<Integer, List<Integer>> cursorColumns = new java.util.HashMap<>();
        /** Where a procedure run for a cursor leaves its result set and selected columns. */
        Object[] keep;
        int lastCursor;
        int rowCount;
        int textSize;
        boolean fmtOnly;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                in = new DataInputStream(s.getInputStream());
                out = new BufferedOutputStream(s.getOutputStream());
                BlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
                Thread reader = new Thread(() -> receive(messages), "sqlserver-reader");
                reader.setDaemon(true);
                reader.start();
                while (true) {
                    Object[] message = messages.take();
                    ByteBuffer request = (ByteBuffer) message[1];
                    if (request == null) {
                        break;
                    }
                    Reply reply = new Reply();
                    cancelled = false;
                    if ((int) message[0] == LOGIN) {
                        login(request, reply);
                    } else if ((int) message[0] == BATCH) {
                        List<String> statements = split(new String(request.array(), StandardCharsets.UTF_16LE));
                        int i = 0;
                        for (; i < statements.size() && !cancelled; i++) {
                            execute(statements.get(i), null, i < statements.size() - 1, reply);
                        }
                        if (i < statements.size()) {
                            reply.done(0x20, 0, 0);
                        }
                        if (statements.isEmpty()) {
                            reply.done(0, 0, 0);
                        }
                    } else if ((int) message[0] == RPC) {
                        do {
                            rpc(request, reply);
                        } while (request.hasRemaining() && !cancelled);
                        if (request.hasRemaining()) {
                            reply.done(0x20, 0, 0);
                        }
                    }
                    if (messageType == TRANSACTION_MANAGER) {
                        enlist(request, reply);
                    }
                    send(reply);
                }
            } catch (IOException | InterruptedException e) {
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

        /** Reads the messages; an attention cancels the running statement on H2, the others are queued. */
        void receive(BlockingQueue<Object[]> messages) {
            try {
                for (ByteBuffer message = readMessage(); message != null; message = readMessage()) {
                    Statement st = running;
                    if (messageType != ATTENTION) {
                        messages.add(new Object[] {messageType, message});
                    } else if (st != null) {
                        cancelled = true;
                        st.cancel();
                    }
                }
            } catch (IOException | SQLException e) {
                // the client went away
            }
            messages.add(new Object[] {0, null});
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
            database = readUnicode(request);
            if (database.isEmpty()) {
                database = "master";
            }
            try {
                url = "jdbc:h2:mem:" + instance + database + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
                h2 = DriverManager.getConnection(url, user, password);
                xaLogin(user, password);
                DECLARED.putIfAbsent(url, new ConcurrentHashMap<>());
                databases.add(database);
                reply.envChange(1, database, "");
                reply.loginAck(org.h2.engine.Constants.BUILD_ID);
                reply.done(0, 0, 0);
            } catch (SQLException e) {
                reply.error(e);
                reply.done(2, 0, 0);
            }
        }

        /**
         * RPC: sp_executesql with its SQL, its declaration list and the values of @P1, @P2...;
         * sp_describe_undeclared_parameters with its SQL; else a procedure by name with its parameters in order.
         * The values of the output parameters follow the results, then DONEPROC ends the reply.
         */
        void rpc(ByteBuffer request, Reply reply) {
            String name = readUnicode(request);
            request.getShort();
            List<Object> values = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<String> paramNames = new ArrayList<>();
            List<Col> cols = new ArrayList<>();
            int more = -1;
            try {
                while (request.hasRemaining() && (request.get(request.position()) & 0xff) != BATCH_FLAG) {
                    byte[] paramName = new byte[(request.get() & 0xff) * 2];
                    request.get(paramName);
                    paramNames.add(new String(paramName, StandardCharsets.UTF_16LE));
                    names.add((request.get() & 1) != 0 ? paramNames.get(paramNames.size() - 1) : null);
                    cols.add(new Col(request.get(request.position()) & 0xff, 0));
                    values.add(readParameter(request, cols.get(cols.size() - 1)));
                }
                more = request.hasRemaining() && request.get() == (byte) BATCH_FLAG ? 1 : 0;
                assigned = values.toArray();
                assignedCols = cols.toArray(new Col[0]);
                if (name.equalsIgnoreCase("sp_executesql")) {
                    for (String statement : split(values.isEmpty() ? "" : String.valueOf(values.get(0)))) {
                        execute(statement, values, true, reply);
                    }
                } else if (name.equalsIgnoreCase("sp_describe_undeclared_parameters")) {
                    describeParameters(String.valueOf(values.get(0)), reply);
                } else if (CATALOG.contains(name.toLowerCase())) {
                    catalog(name.toLowerCase(), values, reply);
                } else if (name.toLowerCase().startsWith("sp_cursor")) {
                    cursor(name.toLowerCase(), values, paramNames, names, reply);
                    names.clear();
                } else {
                    Col[] outCols = new Col[values.size()];
                    for (int i = 0; i < outCols.length; i++) {
                        outCols[i] = names.get(i) != null ? cols.get(i) : null;
                    }
                    Object[] outs = procedure(name, java.util.Collections.nCopies(values.size(), "?"), values, outCols,
                            reply);
                    reply.writeByte(RETURNSTATUS);
                    reply.writeInt(outs[0] == null ? 0 : ((Number) outs[0]).intValue());
                    System.arraycopy(outs, 1, assigned, 0, assigned.length);
                }
                for (int i = 0; i < names.size(); i++) {
                    if (names.get(i) != null) {
                        reply.returnValue(i, names.get(i), cols.get(i), assigned[i]);
                    }
                }
                reply.done(DONEPROC, more, 0, 0);
            } catch (SQLException e) {
                reply.error(e);
                request.position(more < 0 ? request.limit() : request.position());
                reply.done(2 | (request.hasRemaining() ? 1 : 0), 0, 0);
            } finally {
                assigned = null;
            }
        }

        /**
         * Runs a procedure: an H2 alias called with the argument expressions (? for the values in turn). Its
         * result set's RETURN_STATUS and P1, P2... columns give the status and the parameters' values after
         * the call, from the first row, read as outCols gives (null: not an output); its other columns, if
         * any, are sent as the rows the procedure selects, or kept for a cursor (keep). Returns the status, then
         * the values by parameter.
         */
        Object[] procedure(String name, List<String> args, List<Object> values, Col[] outCols, Reply reply)
                throws SQLException {
            Object[] outs = new Object[args.size() + 1];
            String call = "CALL \"" + nameKey(name.replaceAll(";\\d+$", "")) + "\"(" + String.join(", ", args) + ")";
            PreparedStatement st = null;
            try {
                st = keep == null ? h2.prepareStatement(call)
                        : h2.prepareStatement(call, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                for (int i = 0; i < values.size(); i++) {
                    st.setObject(i + 1, values.get(i));
                }
                st.setMaxRows(rowCount);
                running = st;
                if (st.execute()) {
                    ResultSet rs = st.getResultSet();
                    ResultSetMetaData md = rs.getMetaData();
                    List<Integer> selected = new ArrayList<>();
                    boolean row = rs.next();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Matcher out = OUT_COLUMN.matcher(md.getColumnLabel(i));
                        int slot = !out.matches() ? -1 : out.group(1) == null ? 0 : Integer.parseInt(out.group(1));
                        if (slot < 0 || slot > args.size()) {
                            selected.add(i);
                        } else if (row) {
                            outs[slot] = slot == 0 ? (Object) rs.getInt(i)
                                    : outCols[slot - 1] != null ? read(rs, i, outCols[slot - 1]) : null;
                        }
                    }
                    if (keep != null) {
                        rs.beforeFirst();
                        keep[0] = rs;
                        keep[1] = selected;
                    } else if (!selected.isEmpty()) {
                        rows(rs, selected, row, DONEINPROC, 1, false, reply);
                    }
                }
            } catch (SQLException e) {
                throw e.getErrorCode() != org.h2.api.ErrorCode.FUNCTION_NOT_FOUND_1 ? e
                        : new SQLException("Could not find stored procedure '" + name + "'.", "42000", 2812);
            } finally {
                running = null;
                if (keep == null && st != null) {
                    st.close();
                }
            }
            return outs;
        }

        /**
         * The server cursors: sp_cursoropen runs the query as an H2 scrollable (and, for @ccopt 4, updatable)
         * result set kept under a handle (for EXEC, the rows the procedure selects), answering the handle and
         * row count, then the values of the output parameters, then the columns;
         * sp_cursorfetch moves it (1 first, 2 next, 4 previous, 8 last, 16 absolute, 32 relative, 128 refresh)
         * and answers the position as RETURNSTATUS (0 before the first row, the count + 1 after the last),
         * then the row there; sp_cursor updates (1), deletes (2) or inserts (4) the row at @rownum with the
         * values named by their columns and answers the row count; sp_cursorclose closes it.
         */
        @SuppressWarnings("unchecked")
        void cursor(String name, List<Object> values, List<String> names, List<String> outputs, Reply reply)
                throws SQLException {
            Col integer = new Col(0x26, 4);
            if (name.equals("sp_cursoropen")) {
                List<Object> params = new ArrayList<>(List.of(values.get(1), values.size() > 5 ? values.get(5) : ""));
                params.addAll(values.subList(Math.min(6, values.size()), values.size()));
                Col[] cols = assignedCols;
                ResultSet rs;
                List<Integer> columns;
                Matcher exec = EXEC.matcher(String.valueOf(values.get(1)));
                if (exec.matches()) {
                    assigned = params.toArray();
                    assignedCols = new Col[params.size()];
                    System.arraycopy(cols, Math.min(6, cols.length), assignedCols, 2, params.size() - 2);
                    keep = new Object[2];
                    try {
                        exec(exec, params, reply);
                        rs = (ResultSet) keep[0];
                        columns = (List<Integer>) keep[1];
                    } finally {
                        keep = null;
                    }
                } else {
                    List<Integer> order = new ArrayList<>();
                    PreparedStatement st = h2.prepareStatement(markers(String.valueOf(values.get(1)), order),
                            (int) values.get(2) == 8 ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_SCROLL_SENSITIVE,
                            (int) values.get(3) == 4 ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
                    for (int i = 0; i < order.size(); i++) {
                        st.setObject(i + 1, parameter(params, order.get(i)));
                    }
                    rs = st.executeQuery();
                    columns = all(rs);
                }
                rs.last();
                int handle = ++lastCursor;
                cursors.put(handle, rs);
                cursorRows.put(handle, rs.getRow());
                cursorColumns.put(handle, columns);
                reply.returnValue(0, names.get(0), integer, handle);
                reply.returnValue(4, names.get(4), integer, rs.getRow());
                for (int i = 6; i < values.size(); i++) {
                    if (outputs.get(i) != null) {
                        reply.returnValue(i, outputs.get(i), cols[i], assigned[i - 4]);
                    }
                }
                rs.beforeFirst();
                rows(rs, columns, false, DONEINPROC, 1, false, reply);
                return;
            }
            ResultSet rs = cursors.get((int) values.get(0));
            if (rs == null) {
                throw new SQLException("A cursor with the name '" + values.get(0) + "' does not exist.", "34000", 16916);
            }
            int count = cursorRows.get((int) values.get(0));
            if (name.equals("sp_cursorclose")) {
                cursors.remove((int) values.get(0));
                rs.getStatement().close();
            } else if (name.equals("sp_cursorfetch")) {
                int type = (int) values.get(1);
                int rownum = (int) values.get(2);
                boolean onRow = type == 1 ? rs.first() : type == 2 ? rs.next() : type == 4 ? rs.previous()
                        : type == 8 ? rs.last() : type == 16 ? rs.absolute(rownum) : type == 32 ? rs.relative(rownum)
                        : rs.getRow() > 0;
                if (type == 128 && onRow) {
                    rs.refreshRow();
                }
                reply.writeByte(RETURNSTATUS);
                reply.writeInt(onRow ? rs.getRow() : rs.isAfterLast() ? count + 1 : 0);
                rows(rs, cursorColumns.get((int) values.get(0)), onRow, DONEINPROC, 1, true, reply);
            } else {
                int optype = (int) values.get(1);
                if (optype == 4) {
                    rs.moveToInsertRow();
                } else {
                    rs.absolute((int) values.get(2));
                }
                for (int i = 4; i < values.size(); i++) {
                    rs.updateObject(names.get(i), values.get(i));
                }
                if (optype == 1) {
                    rs.updateRow();
                } else if (optype == 2) {
                    rs.deleteRow();
                } else {
                    rs.insertRow();
                    rs.moveToCurrentRow();
                }
                rs.last();
                cursorRows.put((int) values.get(0), rs.getRow());
                reply.writeByte(RETURNSTATUS);
                reply.writeInt(rs.getRow());
            }
        }

        /**
         * The catalog procedures, answered from H2's metadata (its INFORMATION_SCHEMA) in the row layouts of
         * the server's: the H2 rows with the database's name as qualifier and SQL Server type names and
         * ODBC types, and procedure names with their number ";1". Names match ignoring case, as H2 keeps
         * unquoted names upper-cased. Arguments by position, as the server takes
         * them: sp_tables name, owner, qualifier, type list ('TABLE','VIEW'); sp_columns table, owner,
         * qualifier, column; sp_pkeys table, owner, qualifier; sp_fkeys pktable, pkowner, pkqualifier,
         * fktable, fkowner, fkqualifier; sp_statistics table, owner, qualifier, index, unique (Y/N),
         * accuracy; sp_stored_procedures name, owner, qualifier; sp_sproc_columns name, owner, qualifier,
         * column; sp_special_columns table, owner, qualifier, R (best row id) or V (version columns);
         * sp_databases; sp_datatype_info.
         */
        void catalog(String name, List<Object> v, Reply reply) throws SQLException {
            java.sql.DatabaseMetaData dm = h2.getMetaData();
            String[] a = new String[6];
            for (int i = 0; i < a.length; i++) {
                a[i] = i < v.size() && v.get(i) != null ? v.get(i).toString().toUpperCase() : null;
            }
            SimpleResultSet out = new SimpleResultSet();
            out.setAutoClose(false);
            ResultSet rs;
            int[] columns;
            switch (name) {
                case "sp_tables" -> {
                    rs = dm.getTables(null, a[1], a[0], null);
                    columns = new int[] {1, 2, 3, 4, 5};
                }
                case "sp_columns", "sp_sproc_columns" -> {
                    boolean table = name.equals("sp_columns");
                    rs = table ? dm.getColumns(null, a[1], a[0], a[3]) : dm.getProcedureColumns(null, a[1], a[0], a[3]);
                    columns = table ? new int[] {1, 2, 3, 4, -5, -6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 24}
                            : new int[] {1, 2, 3, 4, 5, -6, -7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
                }
                case "sp_pkeys" -> {
                    rs = dm.getPrimaryKeys(null, a[1], a[0]);
                    columns = new int[] {1, 2, 3, 4, 5, 6};
                }
                case "sp_fkeys" -> {
                    rs = a[0] == null ? dm.getImportedKeys(null, a[4], a[3]) : a[3] == null
                            ? dm.getExportedKeys(null, a[1], a[0]) : dm.getCrossReference(null, a[1], a[0], null, a[4], a[3]);
                    columns = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
                }
                case "sp_statistics" -> {
                    rs = dm.getIndexInfo(null, a[1], a[0], "Y".equals(a[4]), !"E".equals(a[5]));
                    columns = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
                }
                case "sp_stored_procedures" -> {
                    rs = dm.getProcedures(null, a[1], a[0]);
                    columns = new int[] {1, 2, 3, 0, 0, 0, 7, 8};
                }
                case "sp_special_columns" -> {
                    rs = "V".equals(a[3]) ? dm.getVersionColumns(null, a[1], a[0])
                            : dm.getBestRowIdentifier(null, a[1], a[0], java.sql.DatabaseMetaData.bestRowSession, true);
                    columns = new int[] {1, 2, -3, -4, 5, 6, 7, 8};
                }
                case "sp_databases" -> {
                    out.addColumn("DATABASE_NAME", java.sql.Types.VARCHAR, 128, 0);
                    out.addColumn("DATABASE_SIZE", java.sql.Types.INTEGER, 10, 0);
                    out.addColumn("REMARKS", java.sql.Types.VARCHAR, 254, 0);
                    for (String db : new java.util.TreeSet<>(databases)) {
                        out.addRow(db, null, null);
                    }
                    rows(out, all(out), out.next(), DONEINPROC, 1, false, reply);
                    return;
                }
                default -> {
                    rs = dm.getTypeInfo();
                    columns = new int[] {-1, -2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
                }
            }
            ResultSetMetaData md = rs.getMetaData();
            for (int column : columns) {
                int i = Math.abs(column);
                out.addColumn(column == 0 ? "NUM_PARAMS" : column == 24 ? "SS_IS_GENERATED" : md.getColumnLabel(i),
                        column == 0 || column < 0 && md.getColumnType(i) != java.sql.Types.VARCHAR
                                ? java.sql.Types.SMALLINT : md.getColumnType(i), 128, 0);
            }
            java.util.Set<String> names = new java.util.HashSet<>();
            while (rs.next()) {
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    int i = Math.abs(columns[c]);
                    row[c] = columns[c] == 0 ? null : rs.getObject(i);
                }
                if (name.equals("sp_datatype_info")) {
                    String type = derive(rs.getString(1), Math.max(rs.getInt(3), 1), 0).replaceAll("\\(.*", "");
                    row[0] = type;
                    row[1] = odbc(type);
                    if (!names.add(type)) {
                        continue;
                    }
                } else {
                    row[0] = name.equals("sp_special_columns") ? row[0] : database;
                    row[4] = name.equals("sp_fkeys") ? database : row[4];
                    catalogTypes(name, rs, md, columns, row);
                }
                if (name.equals("sp_tables")) {
                    row[3] = "INFORMATION_SCHEMA".equals(row[1]) ? "SYSTEM TABLE" : "BASE TABLE".equals(row[3]) ? "TABLE"
                            : row[3];
                    if (a[3] != null && !a[3].contains("'" + row[3] + "'")) {
                        continue;
                    }
                }
                out.addRow(row);
            }
            rs.close();
            rows(out, all(out), out.next(), DONEINPROC, 1, false, reply);
        }

        /**
         * The SQL Server type name and ODBC type of a catalog row (the columns given negative), from the
         * declared type of a table column, else from H2's type; a procedure's name gets its number.
         */
        void catalogTypes(String name, ResultSet rs, ResultSetMetaData md, int[] columns, Object[] row)
                throws SQLException {
            for (int c = 0; c < columns.length; c++) {
                if (columns[c] < 0 && md.getColumnType(-columns[c]) == java.sql.Types.VARCHAR) {
                    String h2Type = rs.getString(-columns[c]);
                    int size = rs.getInt(-columns[c] + 1);
                    String declared = name.equals("sp_columns") ? DECLARED.get(url)
                            .getOrDefault(rs.getString(3).toUpperCase(), Map.of()).get(rs.getString(4).toUpperCase())
                            : null;
                    String type = Col.of(String.valueOf(declared)) != null ? declared
                            : derive(h2Type, size, Math.max(rs.getInt(-columns[c] + 3), 0));
                    boolean max = type.endsWith("(max)");
                    type = type.replaceAll("\\(.*", "");
                    Integer digits = Map.of("tinyint", 3, "smallint", 5, "int", 10, "bigint", 19).get(type);
                    if (name.equals("sp_columns") && digits != null) {
                        row[c + 1] = digits; // H2 counts bits in radix 2
                        row[c + 4] = 10;
                        row[c + 10] = null;
                    }
                    row[c - 1] = (short) odbc(type);
                    row[c] = type + (name.equals("sp_columns") && "YES".equals(rs.getString(23)) ? " identity" : "");
                    if (max) {
                        row[c + 1] = 0;
                    }
                }
            }
            if (name.equals("sp_stored_procedures") || name.equals("sp_sproc_columns")) {
                row[2] = row[2] + ";1";
            }
        }

        /** The column numbers of a result set. */
        List<Integer> all(ResultSet rs) throws SQLException {
            List<Integer> all = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                all.add(i);
            }
            return all;
        }

        /** sp_describe_undeclared_parameters: a row per parameter of the SQL, from H2's description of it. */
        void describeParameters(String sql, Reply reply) throws SQLException {
            java.sql.ParameterMetaData md = h2.prepareStatement(markers(sql, new ArrayList<>())).getParameterMetaData();
            StringBuilder query = new StringBuilder("SELECT * FROM (VALUES ");
            List<Object> values = new ArrayList<>(List.of("", ""));
            for (int i = 1; i <= md.getParameterCount(); i++) {
                String type = derive(md.getParameterTypeName(i), md.getPrecision(i), md.getScale(i));
                values.addAll(List.of(i, "@P" + i, type, md.getPrecision(i), md.getPrecision(i), md.getScale(i)));
                query.append(i > 1 ? ", (" : "(");
                for (int j = values.size() - 6; j < values.size(); j++) {
                    query.append(j > values.size() - 6 ? ", @P" : "@P").append(j - 1);
                }
                query.append(')');
            }
            query.append(") AS d(parameter_ordinal, name, suggested_system_type_name, suggested_max_length,"
                    + " suggested_precision, suggested_scale)");
            if (md.getParameterCount() > 0) {
                execute(query.toString(), values, true, reply);
            }
        }

        /** Runs one statement (params: null in a batch, else the RPC's values) and adds its reply tokens. */
        void execute(String sql, List<Object> params, boolean more, Reply reply) {
            int next = more ? 1 : 0;
            Matcher set = SET.matcher(sql);
            if (set.lookingAt()) {
                fmtOnly = set.group(3) == null ? fmtOnly : set.group(3).equalsIgnoreCase("ON");
                rowCount = "ROWCOUNT".equalsIgnoreCase(set.group(1)) ? (int) Math.min(Long.parseLong(set.group(2)), Integer.MAX_VALUE) : rowCount;
                textSize = "TEXTSIZE".equalsIgnoreCase(set.group(1)) ? (int) Math.min(Long.parseLong(set.group(2)), Integer.MAX_VALUE) : textSize;
                if (sql.substring(set.end()).isBlank()) {
                    reply.done(next, 0, 0);
                    return;
                }
                sql = sql.substring(set.end());
            }
            Matcher identity = IDENTITY.matcher(sql);
            if (identity.matches()) {
                execute(identity.group(1), params, true, reply);
                execute("SELECT SCOPE_IDENTITY()", null, more, reply);
                return;
            }
            Reply part = new Reply();
            try {
                if (session(sql)) {
                    reply.done(next, 0, 0);
                    return;
                }
                Matcher exec = EXEC.matcher(sql);
                if (exec.matches()) {
                    exec(exec, params, part);
                    reply.writeBytes(part.toByteArray());
                    reply.done(next, 0, 0);
                    return;
                }
                Matcher output = OUTPUT.matcher(sql);
                boolean outputInsert = output.matches();
                if (outputInsert) {
                    sql = "SELECT " + output.group(3).replaceAll("(?i)\\binserted\\.", "") + " FROM FINAL TABLE (INSERT INTO "
                            + output.group(1) + " " + (output.group(2) == null ? "" : output.group(2)) + " " + output.group(4) + ")";
                }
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
                        ((PreparedStatement) st).setObject(i + 1, parameter(params, order.get(i)));
                    }
                    st.setMaxRows(fmtOnly ? 1 : rowCount);
                    running = st;
                    boolean query = prepared ? ((PreparedStatement) st).execute() : st.execute(h2Sql);
                    if (!query) {
                        part.done(0x10 | next, 0, Math.max(st.getLargeUpdateCount(), 0));
                    } else {
                        try (ResultSet rs = st.getResultSet()) {
                            long count = rows(rs, all(rs), !fmtOnly && rs.next(), outputInsert ? DONEINPROC : DONE, next,
                                    false, part);
                            if (outputInsert) {
                                part.done(0x10 | next, 0, count);
                            }
                        }
                    }
                } finally {
                    running = null;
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

        /** The value of @Pn among the RPC's values (the SQL and the declarations come first). */
        Object parameter(List<Object> params, int n) throws SQLException {
            if (n + 1 >= params.size()) {
                throw new SQLException("Must declare the scalar variable \"@P" + n + "\".", "42000", 137);
            }
            return params.get(n + 1);
        }

        /** The session statements of transactions: true if the SQL was one. */
        boolean session(String sql) throws SQLException {
            Matcher m = SESSION.matcher(sql);
            if (!m.matches()) {
                return false;
            } else if (m.group(1) != null) {
                h2.setAutoCommit(m.group(1).equalsIgnoreCase("OFF"));
            } else if (m.group(2) != null && !h2.getAutoCommit() && m.group(2).equalsIgnoreCase("COMMIT")) {
                h2.commit();
            } else if (m.group(2) != null && !h2.getAutoCommit()) {
                h2.rollback();
            } else if (m.group(3) != null) {
                String level = m.group(3).toUpperCase().replaceAll("\\s+", " ");
                try (Statement st = h2.createStatement()) {
                    // H2 commits the open transaction when the level is set, SQL Server doesn't: the level is
                    // set only when it changes.
                    ResultSet current = st.executeQuery(
                            "SELECT ISOLATION_LEVEL FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()");
                    if (!current.next() || !current.getString(1).equals(level)) {
                        st.execute("SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL " + level);
                    }
                }
            }
            return true;
        }

        /**
         * EXEC [@ret =] name arg, ...: each argument a value or a marker @Pn, optionally named (@a = ...) and
         * marked OUTPUT; the status and the OUTPUT values go to those markers' output parameters.
         */
        void exec(Matcher exec, List<Object> params, Reply part) throws SQLException {
            List<String> args = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            List<Integer> markers = new ArrayList<>();
            String text = exec.group(3);
            for (int start = 0, i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == ',') {
                    if (!text.substring(start, i).isBlank()) {
                        Matcher arg = ARGUMENT.matcher(text.substring(start, i));
                        arg.matches();
                        Matcher marker = MARKER.matcher(arg.group(1));
                        boolean bound = params != null && marker.matches();
                        args.add(bound ? "?" : arg.group(1));
                        markers.add(bound && (arg.group(2) != null || marker.group(0).length() > marker.end(1))
                                ? Integer.parseInt(marker.group(1)) : 0);
                        if (bound) {
                            values.add(parameter(params, Integer.parseInt(marker.group(1))));
                        }
                    }
                    start = i + 1;
                } else {
                    i = Math.max(i, skip(text, i) - 1);
                }
            }
            Col[] outCols = new Col[args.size()];
            for (int i = 0; assigned != null && i < outCols.length; i++) {
                outCols[i] = markers.get(i) > 0 ? assignedCols[markers.get(i) + 1] : null;
            }
            Object[] outs = procedure(exec.group(2), args, values, outCols, part);
            Matcher ret = exec.group(1) == null ? null : MARKER.matcher(exec.group(1));
            if (assigned != null && ret != null && ret.matches()) {
                assigned[Integer.parseInt(ret.group(1)) + 1] = outs[0];
            }
            for (int i = 0; assigned != null && i < markers.size(); i++) {
                if (markers.get(i) > 0) {
                    assigned[markers.get(i) + 1] = outs[i + 1];
                }
            }
        }

        /**
         * COLMETADATA and ROW tokens of the columns of a result set, from the current row if onRow (none while
         * FMTONLY is on), then a DONE token of the type with the row count; returns the count.
         */
        long rows(ResultSet rs, List<Integer> columns, boolean onRow, int doneType, int next, boolean single,
                Reply part) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            Col[] cols = new Col[columns.size()];
            part.writeByte(COLMETADATA);
            part.writeShort(cols.length);
            for (int c = 0; c < cols.length; c++) {
                int i = columns.get(c);
                String declared = DECLARED.get(url).getOrDefault(md.getTableName(i).toUpperCase(), Map.of())
                        .getOrDefault(md.getColumnName(i).toUpperCase(), "?");
                cols[c] = Col.of(Col.of(declared) != null ? declared
                        : derive(md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i)));
                part.writeInt(0);
                part.writeShort((md.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1)
                        | (md.isAutoIncrement(i) ? 0x10 : 0));
                part.typeInfo(cols[c]);
                part.writeUnicode(md.getColumnLabel(i), false);
            }
            long count = 0;
            for (boolean row = onRow; row; row = !single && rs.next(), count++) {
                part.writeByte(ROW);
                for (int c = 0; c < cols.length; c++) {
                    part.value(cols[c], read(rs, columns.get(c), cols[c]), cols[c].plp ? textSize : 0);
                }
            }
            part.done(doneType, 0x10 | next, 0, count);
            return count;
        }
    }

    /** The ODBC type of a SQL Server type name, as the catalog procedures report it. */
    static int odbc(String type) {
        int[] code = ODBC.get(type);
        return code == null ? -9 : code[0];
    }

    /** The SQL Server type sent for a column that was not declared, from H2's type. */
    static String derive(String h2Type, int precision, int scale) {
        return switch (h2Type) {
            case "INTEGER" -> "int";
            case "SMALLINT", "TINYINT", "BIGINT", "REAL", "DATE" -> h2Type.toLowerCase();
            case "BOOLEAN" -> "bit";
            case "DOUBLE PRECISION", "FLOAT" -> "float";
            case "DECIMAL", "NUMERIC" -> "decimal(" + Math.min(precision, 38) + ","
                    + Math.min(scale, 38) + ")";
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
    static Object readParameter(ByteBuffer in, Col col) throws SQLException {
        in.get();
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

    /** If a string, quoted identifier, comment or $$ block (an alias's Java source) starts at i, the index after it; else i. */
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
        if (sql.startsWith("$$", i)) {
            int end = sql.indexOf("$$", i + 2);
            return end < 0 ? sql.length() : end + 2;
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

        /** RETURNVALUE: ordinal, name, status 1, user type, flags, TYPE_INFO and the value of an output parameter. */
        void returnValue(int ordinal, String name, Col col, Object value) {
            writeByte(RETURNVALUE);
            writeShort(ordinal);
            writeUnicode(name, false);
            writeByte(1);
            writeInt(0);
            writeShort(1);
            typeInfo(col);
            value(col, value, 0);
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
            done(DONE, status, command, count);
        }

        /** A DONE, DONEPROC or DONEINPROC token. */
        void done(int type, int status, int command, long count) {
            writeByte(type);
            writeShort(status);
            writeShort(command);
            writeLong(count);
        }
    }
}
