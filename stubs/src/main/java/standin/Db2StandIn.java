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
 * (DSCSQLSTT; an INSERT's values, when all are parameter markers, as the columns they go to), opened
 * (OPNQRY: OPNQRYRM, QRYDSC, all rows in QRYDTA, ENDQRYRM) or executed (EXCSQLSTT, EXCSQLIMM with its
 * SQLSTT, EXCSQLSET); RDBCMM and RDBRLLBCK end the unit of work. Parameter values
 * come in SQLDTA; values are encoded as gartetec.jdbc.db2.drda.datatypes.DrdaDataType describes. A
 * value sent with another type than the parameter's has SQLCODE -301. Every reply carries an SQLCARD:
 * SQLCODE, SQLSTATE, SQLERRD (the update count in the third) and the message; an error gives the DB2
 * SQLCODE of H2's error where there is one (-104 syntax, -204 no table, -206 no column, -803
 * duplicate key, -952 cancelled, ...), else -901, with H2's message and SQLSTATE, and ends the chain.
 * INTRDBRQS on a connection of its own, naming a session by the correlation token (CRRTKN) that
 * ACCRDBRM gave it, cancels the statement that session runs. The stand-in
 * rewrites only what H2 can't read: DB2's timestamp literals (yyyy-mm-dd-hh.mm.ss) and
 * table(values(...)). XA requests (SYNCCTL) are answered with a SYNCCRD (see syncctl); the server's name
 * (SRVNAM) and instance (EXTNAM) in EXCSATRD identify it as a resource manager.
 *
 * Start: java standin.Db2StandIn PORT; tests call start(0) and read getPort().
 */
package standin;

import java.io.BufferedOutputStream;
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
import java.sql.JDBCType;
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
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
        QRYDTA = 0x241B, SQLDTARD = 0x2413;
    static final int OPNQRYRM = 0x2205, ENDQRYRM = 0x220B, ENDUOWRM = 0x220C, RDBUPDRM = 0x2218;
    static final int SRVNAM = 0x116D, EXTNAM = 0x115E, SYNCCTL = 0x1055, SYNCTYPE = 0x1187, XID = 0x1801,
        XAFLAGS = 0x1903, SYNCCRD = 0x1248, XARETVAL = 0x1904, PRPHRCLST = 0x1905, XIDCNT = 0x1906;

    /** H2 error codes and the DB2 SQLCODEs that stand for them. */
    static final int[][] SQLCODES = {{42000, -104}, {42001, -104}, {42101, -601}, {42102, -204}, {42103, -204}, {42104, -204}, {42122, -206},
        {23505, -803}, {23502, -407}, {22018, -420}, {22001, -433}, {22003, -413}, {28000, -30082}, {90057, -313}, {57014, -952}};
    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss.SSSSSSSSS");

    /** The catalog procedures of SYSIBM that H2's INFORMATION_SCHEMA answers; ?n is the n-th argument. */
    static final Map<String, String> CATALOG = new HashMap<>();
    static final String[] PROCEDURE_COLUMNS = {"PROCEDURE_CAT S", "PROCEDURE_SCHEM S", "PROCEDURE_NAME S", "RESERVED1 S",
        "RESERVED2 S", "RESERVED3 S", "REMARKS S", "PROCEDURE_TYPE I", "SPECIFIC_NAME S"};
    static final String[] PROCEDURE_PARAMETER_COLUMNS = {"PROCEDURE_CAT S", "PROCEDURE_SCHEM S", "PROCEDURE_NAME S",
        "COLUMN_NAME S", "COLUMN_TYPE I", "DATA_TYPE I", "TYPE_NAME S", "PRECISION I", "LENGTH I", "SCALE I", "RADIX I",
        "NULLABLE I", "REMARKS S", "COLUMN_DEF S", "SQL_DATA_TYPE I", "SQL_DATETIME_SUB I", "CHAR_OCTET_LENGTH I",
        "ORDINAL_POSITION I", "IS_NULLABLE S", "SPECIFIC_NAME S"};
    /** H2's type names that DB2 names otherwise. */
    static final Map<String, String> TYPE_NAMES = Map.of("CHARACTER VARYING", "VARCHAR", "CHARACTER", "CHAR",
        "DOUBLE PRECISION", "DOUBLE", "NUMERIC", "DECIMAL", "BINARY LARGE OBJECT", "BLOB", "CHARACTER LARGE OBJECT", "CLOB",
        "BINARY VARYING", "VARBINARY");
    static final java.util.regex.Pattern CALL = java.util.regex.Pattern.compile("^\\s*CALL\\s+([\\w.$#@\"]+)",
        java.util.regex.Pattern.CASE_INSENSITIVE);
    static final java.util.regex.Pattern CREATE_PROCEDURE = java.util.regex.Pattern.compile(
        "^\\s*CREATE\\s+PROCEDURE\\s+([\\w.]+)\\s*\\((.*?)\\)\\s*(?:LANGUAGE|PARAMETER|DYNAMIC|EXTERNAL|READS|MODIFIES|NO\\s|CONTAINS|$)",
        java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);
    static final java.util.regex.Pattern INSERT = java.util.regex.Pattern.compile(
        "^\\s*INSERT\\s+INTO\\s+([\\w.$#@\"]+)\\s*(?:\\(([^)]*)\\))?\\s*VALUES\\s*\\([\\s?,]*\\)\\s*$",
        java.util.regex.Pattern.CASE_INSENSITIVE);
    static final java.util.regex.Pattern EXTERNAL = java.util.regex.Pattern.compile("EXTERNAL\\s+NAME\\s+'([\\w.$]+)\\.(\\w+)'",
        java.util.regex.Pattern.CASE_INSENSITIVE);

    static {
        CATALOG.put("SQLTABLES", "SELECT CAST(NULL AS VARCHAR) TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END TABLE_TYPE, REMARKS, CAST(NULL AS VARCHAR) TYPE_CAT, CAST(NULL AS VARCHAR) TYPE_SCHEM, CAST(NULL AS VARCHAR) TYPE_NAME, CAST(NULL AS VARCHAR) SELF_REFERENCING_COL_NAME, CAST(NULL AS VARCHAR) REF_GENERATION FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA LIKE COALESCE(CAST(?2 AS VARCHAR), '%') AND TABLE_NAME LIKE COALESCE(CAST(?3 AS VARCHAR), '%') AND (CAST(?4 AS VARCHAR) IS NULL OR POSITION(',' || CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END || ',' IN ',' || ?4 || ',') > 0) ORDER BY 4, 2, 3");
        // DATA_TYPE, BUFFER_LENGTH, SQL_DATA_TYPE and SQL_DATETIME_SUB are fixed at 0 in this
        // stub, where DB2's SQLCOLUMNS gives the column's SQL type number in DATA_TYPE. Here only
        // TYPE_NAME tells the type.
        CATALOG.put("SQLCOLUMNS", "SELECT CAST(NULL AS VARCHAR) TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, 0 DATA_TYPE, CASE DATA_TYPE WHEN 'CHARACTER VARYING' THEN 'VARCHAR' WHEN 'CHARACTER' THEN 'CHAR' WHEN 'DOUBLE PRECISION' THEN 'DOUBLE' WHEN 'NUMERIC' THEN 'DECIMAL' WHEN 'BINARY LARGE OBJECT' THEN 'BLOB' WHEN 'CHARACTER LARGE OBJECT' THEN 'CLOB' WHEN 'BINARY VARYING' THEN 'VARBINARY' ELSE DATA_TYPE END TYPE_NAME, CAST(LEAST(COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, DATETIME_PRECISION, 0), 2147483647) AS INTEGER) COLUMN_SIZE, 0 BUFFER_LENGTH, CAST(COALESCE(NUMERIC_SCALE, DATETIME_PRECISION) AS INTEGER) DECIMAL_DIGITS, 10 NUM_PREC_RADIX, CASE IS_NULLABLE WHEN 'YES' THEN 1 ELSE 0 END NULLABLE, REMARKS, COLUMN_DEFAULT COLUMN_DEF, 0 SQL_DATA_TYPE, 0 SQL_DATETIME_SUB, CAST(LEAST(CHARACTER_OCTET_LENGTH, 2147483647) AS INTEGER) CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, CAST(NULL AS VARCHAR) SCOPE_CATALOG, CAST(NULL AS VARCHAR) SCOPE_SCHEMA, CAST(NULL AS VARCHAR) SCOPE_TABLE, CAST(NULL AS SMALLINT) SOURCE_DATA_TYPE, IS_IDENTITY IS_AUTOINCREMENT, CASE IS_GENERATED WHEN 'NEVER' THEN 'NO' ELSE 'YES' END IS_GENERATEDCOLUMN FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA LIKE COALESCE(CAST(?2 AS VARCHAR), '%') AND TABLE_NAME LIKE COALESCE(CAST(?3 AS VARCHAR), '%') AND COLUMN_NAME LIKE COALESCE(CAST(?4 AS VARCHAR), '%') ORDER BY 2, 3, ORDINAL_POSITION");
        CATALOG.put("SQLPRIMARYKEYS", "SELECT CAST(NULL AS VARCHAR) TABLE_CAT, K.TABLE_SCHEMA TABLE_SCHEM, K.TABLE_NAME, K.COLUMN_NAME, CAST(K.ORDINAL_POSITION AS SMALLINT) KEY_SEQ, K.CONSTRAINT_NAME PK_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE K JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS C ON C.CONSTRAINT_SCHEMA = K.CONSTRAINT_SCHEMA AND C.CONSTRAINT_NAME = K.CONSTRAINT_NAME WHERE C.CONSTRAINT_TYPE = 'PRIMARY KEY' AND K.TABLE_SCHEMA LIKE COALESCE(CAST(?2 AS VARCHAR), '%') AND K.TABLE_NAME = CAST(?3 AS VARCHAR) ORDER BY 4");
        CATALOG.put("SQLSTATISTICS", "SELECT CAST(NULL AS VARCHAR) TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, NOT IS_UNIQUE NON_UNIQUE, INDEX_SCHEMA INDEX_QUALIFIER, INDEX_NAME, CAST(3 AS SMALLINT) TYPE, CAST(ORDINAL_POSITION AS SMALLINT) ORDINAL_POSITION, COLUMN_NAME, LEFT(ORDERING_SPECIFICATION, 1) ASC_OR_DESC, CAST(0 AS BIGINT) CARDINALITY, CAST(0 AS BIGINT) PAGES, CAST(NULL AS VARCHAR) FILTER_CONDITION FROM INFORMATION_SCHEMA.INDEX_COLUMNS WHERE TABLE_SCHEMA LIKE COALESCE(CAST(?2 AS VARCHAR), '%') AND TABLE_NAME = CAST(?3 AS VARCHAR) AND (CAST(?4 AS VARCHAR) <> 'true' OR IS_UNIQUE) ORDER BY 4, 6, 8");
        CATALOG.put("SQLSCHEMAS", "SELECT SCHEMA_NAME TABLE_SCHEM, CAST(NULL AS VARCHAR) TABLE_CATALOG FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME LIKE COALESCE(CAST(?2 AS VARCHAR), '%') ORDER BY 1");
        CATALOG.put("SQLTABLETYPES", "SELECT DISTINCT CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES ORDER BY 1");
        CATALOG.put("SQLFOREIGNKEYS", "SELECT CAST(NULL AS VARCHAR) PKTABLE_CAT, P.TABLE_SCHEMA PKTABLE_SCHEM, P.TABLE_NAME PKTABLE_NAME, P.COLUMN_NAME PKCOLUMN_NAME, CAST(NULL AS VARCHAR) FKTABLE_CAT, F.TABLE_SCHEMA FKTABLE_SCHEM, F.TABLE_NAME FKTABLE_NAME, F.COLUMN_NAME FKCOLUMN_NAME, CAST(F.ORDINAL_POSITION AS SMALLINT) KEY_SEQ, CAST(CASE R.UPDATE_RULE WHEN 'CASCADE' THEN 0 WHEN 'RESTRICT' THEN 1 WHEN 'SET NULL' THEN 2 WHEN 'SET DEFAULT' THEN 4 ELSE 3 END AS SMALLINT) UPDATE_RULE, CAST(CASE R.DELETE_RULE WHEN 'CASCADE' THEN 0 WHEN 'RESTRICT' THEN 1 WHEN 'SET NULL' THEN 2 WHEN 'SET DEFAULT' THEN 4 ELSE 3 END AS SMALLINT) DELETE_RULE, R.CONSTRAINT_NAME FK_NAME, R.UNIQUE_CONSTRAINT_NAME PK_NAME, CAST(7 AS SMALLINT) DEFERRABILITY FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE F ON F.CONSTRAINT_SCHEMA = R.CONSTRAINT_SCHEMA AND F.CONSTRAINT_NAME = R.CONSTRAINT_NAME JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE P ON P.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA AND P.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME AND P.ORDINAL_POSITION = F.POSITION_IN_UNIQUE_CONSTRAINT WHERE P.TABLE_SCHEMA LIKE COALESCE(CAST(?2 AS VARCHAR), '%') AND P.TABLE_NAME = COALESCE(CAST(?3 AS VARCHAR), P.TABLE_NAME) AND F.TABLE_SCHEMA LIKE COALESCE(CAST(?5 AS VARCHAR), '%') AND F.TABLE_NAME = COALESCE(CAST(?6 AS VARCHAR), F.TABLE_NAME) ORDER BY 6, 7, 9");
        CATALOG.put("SQLSPECIALCOLUMNS", "SELECT CAST(2 AS SMALLINT) SCOPE, K.COLUMN_NAME, 0 DATA_TYPE, CASE COL.DATA_TYPE WHEN 'CHARACTER VARYING' THEN 'VARCHAR' WHEN 'CHARACTER' THEN 'CHAR' WHEN 'DOUBLE PRECISION' THEN 'DOUBLE' WHEN 'NUMERIC' THEN 'DECIMAL' WHEN 'BINARY LARGE OBJECT' THEN 'BLOB' WHEN 'CHARACTER LARGE OBJECT' THEN 'CLOB' WHEN 'BINARY VARYING' THEN 'VARBINARY' ELSE COL.DATA_TYPE END TYPE_NAME, CAST(LEAST(COALESCE(COL.CHARACTER_MAXIMUM_LENGTH, COL.NUMERIC_PRECISION, COL.DATETIME_PRECISION, 0), 2147483647) AS INTEGER) COLUMN_SIZE, 0 BUFFER_LENGTH, CAST(COALESCE(COL.NUMERIC_SCALE, COL.DATETIME_PRECISION) AS SMALLINT) DECIMAL_DIGITS, CAST(1 AS SMALLINT) PSEUDO_COLUMN FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE K JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS C ON C.CONSTRAINT_SCHEMA = K.CONSTRAINT_SCHEMA AND C.CONSTRAINT_NAME = K.CONSTRAINT_NAME JOIN INFORMATION_SCHEMA.COLUMNS COL ON COL.TABLE_SCHEMA = K.TABLE_SCHEMA AND COL.TABLE_NAME = K.TABLE_NAME AND COL.COLUMN_NAME = K.COLUMN_NAME WHERE CAST(?1 AS VARCHAR) = '1' AND C.CONSTRAINT_TYPE = 'PRIMARY KEY' AND K.TABLE_SCHEMA LIKE COALESCE(CAST(?3 AS VARCHAR), '%') AND K.TABLE_NAME = CAST(?4 AS VARCHAR) ORDER BY K.ORDINAL_POSITION");
        CATALOG.put("SQLTABLEPRIVILEGES", "SELECT CAST(NULL AS VARCHAR) TABLE_CAT, TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, GRANTOR, GRANTEE, PRIVILEGE_TYPE PRIVILEGE, IS_GRANTABLE FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES WHERE TABLE_SCHEMA LIKE COALESCE(CAST(?2 AS VARCHAR), '%') AND TABLE_NAME LIKE COALESCE(CAST(?3 AS VARCHAR), '%') ORDER BY 2, 3, 6");
        CATALOG.put("SQLFUNCTIONS", "SELECT CAST(NULL AS VARCHAR) FUNCTION_CAT, ROUTINE_SCHEMA FUNCTION_SCHEM, ROUTINE_NAME FUNCTION_NAME, REMARKS, 'S' FUNCTION_TYPE, SPECIFIC_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'FUNCTION' AND ROUTINE_SCHEMA LIKE COALESCE(CAST(?2 AS VARCHAR), '%') AND ROUTINE_NAME LIKE COALESCE(CAST(?3 AS VARCHAR), '%') ORDER BY 2, 3");
        CATALOG.put("SQLFUNCTIONCOLS", "SELECT CAST(NULL AS VARCHAR) FUNCTION_CAT, R.ROUTINE_SCHEMA FUNCTION_SCHEM, R.ROUTINE_NAME FUNCTION_NAME, P.PARAMETER_NAME COLUMN_NAME, 'P' COLUMN_TYPE, 0 DATA_TYPE, CASE P.DATA_TYPE WHEN 'CHARACTER VARYING' THEN 'VARCHAR' WHEN 'CHARACTER' THEN 'CHAR' WHEN 'DOUBLE PRECISION' THEN 'DOUBLE' WHEN 'NUMERIC' THEN 'DECIMAL' WHEN 'BINARY LARGE OBJECT' THEN 'BLOB' WHEN 'CHARACTER LARGE OBJECT' THEN 'CLOB' WHEN 'BINARY VARYING' THEN 'VARBINARY' ELSE P.DATA_TYPE END TYPE_NAME, CAST(LEAST(COALESCE(P.CHARACTER_MAXIMUM_LENGTH, P.NUMERIC_PRECISION, P.DATETIME_PRECISION, 0), 2147483647) AS INTEGER) PRECISION, 0 LENGTH, CAST(COALESCE(P.NUMERIC_SCALE, P.DATETIME_PRECISION) AS SMALLINT) SCALE, CAST(10 AS SMALLINT) RADIX, CAST(1 AS SMALLINT) NULLABLE, CAST(NULL AS VARCHAR) REMARKS, '' CHAR_OCTET_LENGTH, P.ORDINAL_POSITION, 'YES' IS_NULLABLE, R.SPECIFIC_NAME FROM INFORMATION_SCHEMA.ROUTINES R JOIN INFORMATION_SCHEMA.PARAMETERS P ON P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME WHERE R.ROUTINE_TYPE = 'FUNCTION' AND R.ROUTINE_SCHEMA LIKE COALESCE(CAST(?2 AS VARCHAR), '%') AND R.ROUTINE_NAME LIKE COALESCE(CAST(?3 AS VARCHAR), '%') AND COALESCE(P.PARAMETER_NAME, '') LIKE COALESCE(CAST(?4 AS VARCHAR), '%') ORDER BY 2, 3, 15");
    }

    private static final AtomicInteger INSTANCES = new AtomicInteger();

    /** The procedures of each database: their qualified name, parameters and Java method. */
    private final Map<String, Map<String, Procedure>> procedures = new java.util.concurrent.ConcurrentHashMap<>();
    private final ServerSocket server;
    /** The XA branches started and not yet ended: H2 database name and the xid in hex, then the branch. */
    final Map<String, Branch> branches = new ConcurrentHashMap<>();
    /** The sessions by their correlation token, for INTRDBRQS. */
    private final Map<String, Session> sessions = new java.util.concurrent.ConcurrentHashMap<>();
    private final String instance = "db2_" + INSTANCES.incrementAndGet() + "_";

    private Db2StandIn(int port) throws IOException {
        // Bound to the loopback address, this stub takes connections from the same machine only,
        // unlike a DB2 server, which serves remote clients.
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

    /** An XA branch: its H2 session and whether its end said TMFAIL. */
    static class Branch {
        Connection h2;
        boolean failed;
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

        /** Starts an object; one left unfinished by an error is dropped. */
        void begin(int codePoint) {
            objects.removeIf(java.util.Objects::isNull);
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
            // An H2 error missing from SQLCODES arrives as -901 with H2's SQLSTATE, where DB2
            // gives each error its own code; a division by zero, for example, is -802 on DB2. Even
            // a mapped error keeps H2's SQLSTATE, so an unknown table comes as -204 without DB2's
            // 42704.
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

    /** A procedure: its parameters (mode, name, type) and the Java method that runs it. */
    static class Procedure {
        final String schema;
        final String name;
        final List<String[]> params = new ArrayList<>();
        final java.lang.reflect.Method method;

        Procedure(String schema, String name, java.lang.reflect.Method method) {
            this.schema = schema;
            this.name = name;
            this.method = method;
        }
    }

    class Session {
        final Socket socket;
        Connection h2;
        String database;
        String schema;
        final Map<Integer, String> sections = new HashMap<>();
        /** The H2 URL, user and password of the login, for the sessions of XA branches. */
        String[] credentials;
        /** The session's own H2 session while its SQL runs on an XA branch's. */
        Connection own;
        final String token = "S" + INSTANCES.incrementAndGet();
        /** The statement H2 is running, which INTRDBRQS cancels. */
        volatile Statement running;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = new BufferedOutputStream(s.getOutputStream());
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
                } catch (java.time.DateTimeException e) {
                    reply.sqlcard(new SQLException(e.getMessage(), "22007", -180), 0);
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
                    reply.param(SRVNAM, "DB2STANDIN");
                    reply.param(EXTNAM, instance.substring(0, instance.length() - 1));
                    reply.end();
                    return true;
                case ACCSEC:
                    reply.begin(ACCSECRD);
                    reply.param(SECMEC, "\0\3");
                    // The stub answers with the same fixed SECMEC whatever the ACCSEC asked for,
                    // whereas DB2 checks the requested mechanism against those it supports.
                    reply.end();
                    return true;
                case SECCHK:
                    try {
                        // In this stub, H2 creates an in-memory database for any name it hasn't
                        // seen, with the first login's user and password as its only user. DB2
                        // instead refuses a database name it doesn't have.
                        String url = "jdbc:h2:mem:" + instance + command.param(RDBNAM) + ";MODE=DB2;DB_CLOSE_DELAY=-1";
                        h2 = DriverManager.getConnection(url, command.param(USRID), command.param(PASSWORD));
                        database = command.param(RDBNAM);
                        schema = command.param(USRID).toUpperCase();
                        try (Statement statement = h2.createStatement()) {
                            statement.execute("CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"");
                            statement.execute("SET SCHEMA \"" + schema + "\"");
                        }
                        h2.setAutoCommit(false);
                        credentials = new String[] {url, command.param(USRID), command.param(PASSWORD)};
                        reply.begin(SECCHKRM);
                        reply.param(SVRCOD, "\0\0");
                        reply.end();
                        return true;
                    } catch (SQLException e) {
                        reply.begin(SECCHKRM);
                        reply.param(SVRCOD, "\0\10");
                        // Every H2 login failure gets this one SECCHKCD. DB2 gives different codes
                        // for, say, a wrong password and an unknown user.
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
                    if (CALL.matcher(sql).find()) {
                        sections.put(command.section(), sql);
                        reply.sqlcard(null, -1);
                        return true;
                    }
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
                    try (PreparedStatement statement = prepare(command);
                            PreparedStatement insert = insertColumns(sections.get(command.section()))) {
                        ParameterMetaData params = statement.getParameterMetaData();
                        reply.begin(SQLDARD);
                        reply.sqlca(null, -1);
                        describe(reply, params.getParameterCount(), insert == null ? null : insert.getMetaData(), params);
                        reply.end();
                    }
                    return true;
                case OPNQRY:
                    try (PreparedStatement statement = prepare(command)) {
                        bind(statement, object);
                        try (ResultSet rows = statement.executeQuery()) {
                            resultSet(reply, rows);
                            reply.sqlcard(null, -1);
                        }
                    }
                    return true;
                case EXCSQLSTT:
                    String call = sections.get(command.section());
                    if (call != null && CALL.matcher(call).find()) {
                        call(call, object, reply);
                        return true;
                    }
                    try (PreparedStatement statement = prepare(command)) {
                        bind(statement, object);
                        statement.execute();
                        reply.object(RDBUPDRM);
                        reply.sqlcard(null, Math.max(statement.getUpdateCount(), 0));
                    }
                    return true;
                case EXCSQLIMM:
                case EXCSQLSET:
                    String text = new Body(object.body).string();
                    // Unlike DB2, which stores routines in its system catalog, a CREATE PROCEDURE
                    // here never reaches H2. It is only recorded in this stub's memory for the
                    // session's database, so only the SYSIBM procedure-listing calls show it, and
                    // it is gone when the process ends.
                    if (CREATE_PROCEDURE.matcher(text).find()) {
                        createProcedure(text);
                        reply.sqlcard(null, 0);
                        return true;
                    }
                    try (Statement statement = h2.createStatement()) {
                        running = statement;
                        statement.execute(rewrite(text));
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
                case SYNCCTL:
                    return syncctl(command, reply);
                default:
                    // Commands not handled above, such as CNTQRY and CLSQRY, which DB2 serves,
                    // fail the chain here with -30070.
                    throw new SQLException("Command not supported: " + Integer.toHexString(command.codePoint), "58014", -30070);
            }
        }

        /**
         * XA (SYNCCTL): a branch has its own H2 session, on which the SQL of the session that started it
         * runs until it ends it. Prepare runs PREPARE COMMIT X<xid in hex> there (a branch without changes
         * is committed now and answers XA_RDONLY 3, one ended with TMFAIL is rolled back, XA_RBROLLBACK
         * 100); commit and rollback end its transaction; recover lists H2's in-doubt transactions
         * (PRPHRCLST: XIDCNT, then one XID each). The
         * SYNCCRD's XARETVAL is 0 or the XA error code (XAER_NOTA -4, XAER_DUPID -8).
         */
        boolean syncctl(DdmObject command, Reply reply) throws SQLException {
            int type = command.params.get(SYNCTYPE)[0];
            int flags = ByteBuffer.wrap(command.params.get(XAFLAGS)).getInt();
            byte[] xid = command.params.get(XID);
            Connection session = own != null ? own : h2;
            String key = xid == null ? null : session.getCatalog() + " " + HexFormat.of().formatHex(xid);
            Branch branch = key == null ? null : branches.get(key);
            int code = branch == null && type != 0x0C && !(type == 0x09 && flags == 0) ? -4 : 0;
            ByteArrayOutputStream indoubt = new ByteArrayOutputStream();
            int count = 0;
            if (type == 0x09 && flags == 0 && branch != null) {
                code = -8;
            } else if (type == 0x09 && code == 0) {
                if (branch == null) {
                    branch = new Branch();
                    branch.h2 = DriverManager.getConnection(credentials[0], credentials[1], credentials[2]);
                    branch.h2.setAutoCommit(false);
                    branch.h2.setSchema(schema);
                    branches.put(key, branch);
                }
                own = session;
                h2 = branch.h2;
            } else if (type == 0x0B && code == 0) {
                branch.failed |= (flags & 0x20000000) != 0;
                h2 = session;
                own = null;
            } else if (type == 0x01 && code == 0) {
                boolean changed;
                try (Statement st = branch.h2.createStatement(); ResultSet rs = st.executeQuery(
                        "SELECT CONTAINS_UNCOMMITTED FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()")) {
                    changed = rs.next() && rs.getBoolean(1);
                }
                if (branch.failed || !changed) {
                    code = branch.failed ? 100 : 3;
                    finish(key, branch, !branch.failed);
                } else {
                    try (Statement st = branch.h2.createStatement()) {
                        st.execute("PREPARE COMMIT X" + HexFormat.of().formatHex(xid));
                    }
                }
            } else if ((type == 0x03 || type == 0x04) && code == 0) {
                code = type == 0x03 && branch.failed ? 100 : 0;
                finish(key, branch, type == 0x03 && !branch.failed);
            } else if (type == 0x0C) {
                try (Statement st = session.createStatement(); ResultSet rs = st.executeQuery(
                        "SELECT TRANSACTION_NAME FROM INFORMATION_SCHEMA.IN_DOUBT WHERE TRANSACTION_NAME LIKE 'X%'")) {
                    for (; rs.next(); count++) {
                        byte[] value = HexFormat.of().parseHex(rs.getString(1).substring(1));
                        Reply.write2(indoubt, value.length + 4);
                        Reply.write2(indoubt, XID);
                        indoubt.writeBytes(value);
                    }
                }
            }
            reply.begin(SYNCCRD);
            reply.short2(8);
            reply.short2(XARETVAL);
            reply.int4(code);
            if (type == 0x0C) {
                reply.short2(indoubt.size() + 10);
                reply.short2(PRPHRCLST);
                reply.short2(6);
                reply.short2(XIDCNT);
                reply.short2(count);
                reply.bytes(indoubt.toByteArray());
            }
            reply.end();
            return true;
        }

        /** Ends the branch: commits or rolls back its H2 transaction and closes its H2 session. */
        void finish(String key, Branch branch, boolean commit) throws SQLException {
            branches.remove(key);
            try (Connection session = branch.h2) {
                if (commit) {
                    session.commit();
                } else {
                    session.rollback();
                }
            }
        }

        /**
         * CREATE PROCEDURE [schema.]name ({IN|OUT|INOUT} name type, ...) ... EXTERNAL NAME
         * 'class.method'.
         */
        void createProcedure(String sql) throws SQLException {
            java.util.regex.Matcher m = CREATE_PROCEDURE.matcher(sql);
            m.find();
            java.util.regex.Matcher external = EXTERNAL.matcher(sql);
            if (!external.find()) {
                // Only Java procedures named by EXTERNAL NAME are taken. A LANGUAGE SQL procedure
                // with a body, which DB2 accepts, fails here with -104.
                throw new SQLException("A procedure needs EXTERNAL NAME 'class.method'", "42601", -104);
            }
            java.lang.reflect.Method method = null;
            try {
                for (java.lang.reflect.Method candidate : Class.forName(external.group(1)).getMethods()) {
                    if (candidate.getName().equals(external.group(2))) {
                        method = candidate;
                    }
                }
            } catch (ClassNotFoundException e) {
                method = null;
            }
            if (method == null) {
                throw new SQLException("No Java method " + external.group(1) + "." + external.group(2), "42724", -4300);
            }
            String name = m.group(1).toUpperCase();
            Procedure procedure = new Procedure(name.contains(".") ? name.substring(0, name.indexOf('.')) : schema,
                    name.substring(name.indexOf('.') + 1), method);
            for (String param : m.group(2).split(",(?![^(]*\\))")) {
                String[] parts = param.trim().split("\\s+", 3);
                if (parts.length == 3) {
                    procedure.params.add(new String[] {parts[0].toUpperCase(), parts[1].toUpperCase(), parts[2]});
                }
            }
            procedures.computeIfAbsent(database, k -> new java.util.concurrent.ConcurrentHashMap<>())
                    .put(procedure.schema + "." + procedure.name, procedure);
        }

        /**
         * Runs a call whose arguments are all parameter markers: a catalog procedure of SYSIBM, or a
         * procedure made by CREATE PROCEDURE. Its Java method takes, after an optional Connection, IN
         * values as they are, OUT and INOUT values as arrays of one element, and ResultSet[] for each
         * result set; an int it returns is the return value. The reply: SQLDTARD, the result sets,
         * SQLCARD.
         */
        void call(String sql, DdmObject data, Reply reply) throws SQLException {
            java.util.regex.Matcher m = CALL.matcher(sql);
            m.find();
            String name = m.group(1).toUpperCase().replace("\"", "");
            List<Object> values = new ArrayList<>();
            if (data != null) {
                new Body(data.body).parameters(values);
            }
            if (name.startsWith("SYSIBM.")) {
                try (ResultSet rows = catalog(name.substring(7), values)) {
                    reply.begin(SQLDTARD);
                    reply.short2(0);
                    reply.byte1(0xFF);
                    reply.end();
                    resultSet(reply, rows);
                }
                reply.sqlcard(null, 0);
                return;
            }
            Procedure procedure = procedure(name);
            // Every argument must be a parameter marker, so a call such as CALL P(1, ?) to a
            // two-parameter procedure counts one marker and fails with -440. DB2 accepts constants
            // as IN arguments.
            if (sql.chars().filter(c -> c == '?').count() != procedure.params.size()) {
                throw new SQLException("No procedure " + name + " with these arguments", "42884", -440);
            }
            Class<?>[] types = procedure.method.getParameterTypes();
            Object[] args = new Object[types.length];
            int next = 0;
            int k = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Connection.class) {
                    args[i] = h2;
                } else if (k < procedure.params.size()) {
                    String mode = procedure.params.get(k++)[0];
                    Object value = mode.equals("OUT") ? null : convert(values.get(next++), types[i].isArray() ? types[i].getComponentType() : types[i]);
                    if (types[i].isArray()) {
                        args[i] = java.lang.reflect.Array.newInstance(types[i].getComponentType(), 1);
                        java.lang.reflect.Array.set(args[i], 0, value);
                    } else {
                        args[i] = value;
                    }
                } else {
                    args[i] = new ResultSet[1];
                }
            }
            Object returned;
            try {
                returned = procedure.method.invoke(null, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof SQLException ? (SQLException) e.getCause()
                        : new SQLException(String.valueOf(e.getCause()), "38000", -4302);
            } catch (ReflectiveOperationException e) {
                throw new SQLException(e.toString(), "38000", -4302);
            }
            reply.begin(SQLDTARD);
            int outputs = 0;
            for (String[] param : procedure.params) {
                outputs += param[0].equals("IN") ? 0 : 1;
            }
            reply.short2(outputs);
            k = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] != Connection.class && k < procedure.params.size()) {
                    String[] param = procedure.params.get(k++);
                    if (!param[0].equals("IN")) {
                        try (ResultSet type = h2.createStatement().executeQuery("SELECT CAST(NULL AS " + param[2] + ")")) {
                            int code = code(type.getMetaData().getColumnType(1));
                            reply.short2(k);
                            reply.byte1(code);
                            reply.int4(type.getMetaData().getPrecision(1));
                            value(reply, java.lang.reflect.Array.get(args[i], 0), code, type.getMetaData().getScale(1));
                        }
                    }
                }
            }
            reply.byte1(returned instanceof Number ? 0 : 0xFF);
            if (returned instanceof Number) {
                reply.int4(((Number) returned).intValue());
            }
            reply.end();
            for (Object arg : args) {
                if (arg instanceof ResultSet[] && ((ResultSet[]) arg)[0] != null) {
                    resultSet(reply, ((ResultSet[]) arg)[0]);
                }
            }
            reply.sqlcard(null, 0);
        }

        Procedure procedure(String name) throws SQLException {
            Map<String, Procedure> known = procedures.getOrDefault(database, new HashMap<>());
            Procedure procedure = known.get(name.contains(".") ? name : schema + "." + name);
            if (procedure == null) {
                throw new SQLException("No procedure " + name, "42884", -440);
            }
            return procedure;
        }

        /** A catalog procedure's rows, from H2's INFORMATION_SCHEMA, its type information or the procedures made. */
        ResultSet catalog(String name, List<Object> args) throws SQLException {
            String query = CATALOG.get(name);
            if (name.startsWith("SQLPROCEDURE")) {
                org.h2.tools.SimpleResultSet rows = new org.h2.tools.SimpleResultSet();
                String[] columns = name.equals("SQLPROCEDURES") ? PROCEDURE_COLUMNS : PROCEDURE_PARAMETER_COLUMNS;
                for (String column : columns) {
                    String[] parts = column.split(" ");
                    rows.addColumn(parts[0], parts[1].equals("I") ? Types.INTEGER : Types.VARCHAR, 128, 0);
                }
                for (Procedure procedure : procedures.getOrDefault(database, new HashMap<>()).values()) {
                    if (!like(procedure.schema, args.get(1)) || !like(procedure.name, args.get(2))) {
                        continue;
                    }
                    if (name.equals("SQLPROCEDURES")) {
                        // Only procedures created through this stub are listed, each with a fixed
                        // PROCEDURE_TYPE and null remarks. DB2 also lists the procedures of its
                        // own system schemas.
                        rows.addRow(null, procedure.schema, procedure.name, null, null, null, null, 1, procedure.name);
                        continue;
                    }
                    int ordinal = 0;
                    for (String[] param : procedure.params) {
                        ordinal++;
                        if (!like(param[1], args.get(3))) {
                            continue;
                        }
                        try (ResultSet type = h2.createStatement().executeQuery("SELECT CAST(NULL AS " + param[2] + ")")) {
                            ResultSetMetaData meta = type.getMetaData();
                            String typeName = TYPE_NAMES.getOrDefault(meta.getColumnTypeName(1), meta.getColumnTypeName(1));
                            rows.addRow(null, procedure.schema, procedure.name, param[1],
                                    param[0].equals("IN") ? 1 : param[0].equals("INOUT") ? 2 : 4, meta.getColumnType(1),
                                    typeName, meta.getPrecision(1), meta.getPrecision(1), meta.getScale(1), 10, 1, null, null,
                                    0, 0, meta.getPrecision(1), ordinal, "YES", procedure.name);
                        }
                    }
                }
                return rows;
            }
            if (name.equals("SQLCATALOGS")) {
                PreparedStatement statement = h2.prepareStatement("SELECT CAST(? AS VARCHAR) TABLE_CAT");
                statement.setString(1, database.toUpperCase());
                return statement.executeQuery();
            }
            if (name.equals("SQLGETTYPEINFO")) {
                org.h2.tools.SimpleResultSet rows = new org.h2.tools.SimpleResultSet();
                try (ResultSet types = h2.getMetaData().getTypeInfo()) {
                    ResultSetMetaData meta = types.getMetaData();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        rows.addColumn(meta.getColumnName(i), meta.getColumnType(i), meta.getPrecision(i), meta.getScale(i));
                    }
                    while (types.next()) {
                        Object[] row = new Object[meta.getColumnCount()];
                        for (int i = 1; i <= row.length; i++) {
                            row[i - 1] = meta.getColumnType(i) == Types.BOOLEAN ? types.getShort(i) : types.getObject(i);
                        }
                        if (TYPE_NAMES.containsKey(row[0])) {
                            row[0] = row[12] = TYPE_NAMES.get(row[0]);
                            row[1] = JDBCType.valueOf((String) row[0]).getVendorTypeNumber();
                        }
                        rows.addRow(row);
                    }
                }
                return rows;
            }
            if (query == null) {
                throw new SQLException("No procedure SYSIBM." + name, "42884", -440);
            }
            PreparedStatement statement = h2.prepareStatement(query);
            for (int i = 1; i <= statement.getParameterMetaData().getParameterCount(); i++) {
                statement.setObject(i, args.get(i - 1));
            }
            return statement.executeQuery();
        }

        /**
         * The query of the columns that an INSERT's values go to when they are all parameter markers: DB2
         * describes such parameters as their columns, whose nullability H2 leaves unknown. Null for other SQL.
         */
        PreparedStatement insertColumns(String sql) throws SQLException {
            java.util.regex.Matcher insert = INSERT.matcher(sql);
            return insert.matches() ? h2.prepareStatement("SELECT "
                    + (insert.group(2) == null ? "*" : insert.group(2)) + " FROM " + insert.group(1)) : null;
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
            List<Object> values = new ArrayList<>();
            int[] codes = new Body(data.body).parameters(values);
            ParameterMetaData params = statement.getParameterMetaData();
            for (int i = 0; i < codes.length; i++) {
                // Any difference between the sent type code and the parameter's gives -301 here,
                // even an INTEGER sent for a BIGINT or DECIMAL parameter, which DB2 converts on
                // assignment.
                if (codes[i] != code(params.getParameterType(i + 1))) {
                    throw new SQLException("The value of input variable or parameter number " + (i + 1)
                            + " cannot be used as specified because of its data type", "07006", -301);
                }
                statement.setObject(i + 1, values.get(i));
            }
        }
    }

    /** A name matches a LIKE pattern; no pattern matches all. */
    static boolean like(String name, Object pattern) {
        return pattern == null || name.matches(pattern.toString().replace("%", ".*").replace("_", "."));
    }

    /** A value for a parameter of a procedure's Java method. */
    static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value.toString());
        }
        if (type == java.sql.Timestamp.class) {
            return java.sql.Timestamp.valueOf((LocalDateTime) value);
        }
        if (type == java.sql.Date.class) {
            return java.sql.Date.valueOf((LocalDate) value);
        }
        return value.toString();
    }

    static String rewrite(String sql) {
        return sql.replaceAll("'(\\d{4}-\\d\\d-\\d\\d)-(\\d\\d)\\.(\\d\\d)\\.(\\d\\d)(\\.\\d*)?'", "'$1 $2:$3:$4$5'")
                .replaceAll("(?i)\\btable\\s*\\(\\s*values\\s*\\(", "(values(");
    }

    /** The wire type code of a JDBC type; anything else travels as VARCHAR. */
    static int code(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER: return 0x03;
            case Types.SMALLINT: case Types.TINYINT: case Types.BOOLEAN: return 0x05;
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

    /** A result: OPNQRYRM, its columns (QRYDSC), all its rows (QRYDTA), ENDQRYRM. */
    static void resultSet(Reply reply, ResultSet rows) throws SQLException {
        ResultSetMetaData columns = rows.getMetaData();
        reply.object(OPNQRYRM);
        reply.begin(QRYDSC);
        describe(reply, columns.getColumnCount(), columns, null);
        reply.end();
        // Every row goes into this one QRYDTA, however large the result. DB2 splits a result into
        // query blocks no larger than the client's block size and sends the rest on CNTQRY.
        reply.begin(QRYDTA);
        while (rows.next()) {
            reply.byte1(0xFF);
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                int code = code(columns.getColumnType(i));
                Class<?> kind = code == 0x21 ? LocalDate.class : code == 0x23 ? LocalTime.class
                        : code == 0x25 ? LocalDateTime.class : code == 0xB7 ? OffsetDateTime.class
                        : code == 0x05 ? Short.class : code == 0x0F ? BigDecimal.class
                        : code == 0x37 || code == 0xC9 ? byte[].class : Object.class;
                Object value = code == 0xCF || code == 0x33 || code == 0x31 ? rows.getString(i)
                        : kind == Object.class ? rows.getObject(i) : rows.getObject(i, kind);
                value(reply, value, code, columns.getScale(i));
            }
        }
        reply.end();
        reply.object(ENDQRYRM);
    }

    /** One value: its null indicator, then the value in the layout of its type code. */
    static void value(Reply reply, Object value, int code, int scale) {
        if (value == null) {
            reply.byte1(0xFF);
            return;
        }
        reply.byte1(0);
        value = value instanceof java.sql.Timestamp ? ((java.sql.Timestamp) value).toLocalDateTime()
                : value instanceof java.sql.Date ? ((java.sql.Date) value).toLocalDate()
                : value instanceof java.sql.Time ? ((java.sql.Time) value).toLocalTime() : value;
        switch (code) {
            case 0x03: reply.int4(((Number) value).intValue()); break;
            case 0x05: reply.short2(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).shortValue()); break;
            case 0x17: reply.long8(((Number) value).longValue()); break;
            case 0x0D: reply.int4(Float.floatToIntBits(((Number) value).floatValue())); break;
            case 0x0B: reply.long8(Double.doubleToLongBits(((Number) value).doubleValue())); break;
            case 0x0F: reply.string(new BigDecimal(value.toString()).toPlainString()); break;
            case 0x21: reply.bytes(value.toString().getBytes(StandardCharsets.US_ASCII)); break;
            case 0x23: reply.bytes(((LocalTime) value).format(DateTimeFormatter.ofPattern("HH.mm.ss"))
                    .getBytes(StandardCharsets.US_ASCII)); break;
            case 0x25:
                String text = ((LocalDateTime) value).format(TIMESTAMP);
                reply.bytes(text.substring(0, scale > 0 ? 20 + scale : 19).getBytes(StandardCharsets.US_ASCII));
                break;
            case 0xB7:
                OffsetDateTime zoned = (OffsetDateTime) value;
                String offset = zoned.getOffset().getId();
                reply.string(zoned.toLocalDateTime().format(TIMESTAMP) + " " + (offset.equals("Z") ? "+00:00" : offset));
                break;
            case 0x37: byte[] bytes = (byte[]) value; reply.short2(bytes.length); reply.bytes(bytes); break;
            case 0xC9: byte[] blob = (byte[]) value; reply.int4(blob.length); reply.bytes(blob); break;
            case 0xCF: byte[] clob = value.toString().getBytes(StandardCharsets.UTF_8); reply.int4(clob.length); reply.bytes(clob); break;
            default: reply.string(value.toString()); break;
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

        /**
         * The values of an SQLDTA: their count, each type code and length, then each value after its
         * null indicator. Returns the type codes.
         */
        int[] parameters(List<Object> values) {
            int count = short2();
            int[] codes = new int[count];
            int[] lengths = new int[count];
            for (int i = 0; i < count; i++) {
                codes[i] = byte1();
                lengths[i] = int4();
            }
            for (int i = 0; i < count; i++) {
                values.add(byte1() == 0xFF ? null : value(codes[i], lengths[i]));
            }
            return codes;
        }

        /** A timestamp in DB2's form (yyyy-mm-dd-hh.mm.ss) or the ISO one, in the ISO one. */
        String iso(String text) {
            return text.replaceFirst("^(.{10})[- ](..)[.:](..)[.:]", "$1T$2:$3:");
        }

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
                case 0x25: return LocalDateTime.parse(iso(ascii(length)));
                case 0xB7: return OffsetDateTime.parse(iso(string()).replace(" ", ""));
                case 0x37: return bytes(short2());
                case 0xC9: return bytes(int4());
                case 0xCF: return new String(bytes(int4()), StandardCharsets.UTF_8);
                default: return string();
            }
        }
    }
}
