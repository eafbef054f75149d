/*
 * Runs statements over a fresh connection per test, each to its own database named test1, test2
 * and so on, counted by the static database field, so every test can create its own table t.
 * COLUMNS fixes 26 columns in one order, values builds the literal SQL for columns 2 to 25, and
 * checkRows reads back a value row and a NULL row, so the plain and prepared tests check the same
 * data. Other tests cover several results with a server error in the middle, row and field limits,
 * streamed reads, and the result handlers of the base statement reached through unwrap.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseDataAccessor;
import gartetec.jdbc.sqlserverbase.BaseStatement;
import gartetec.jdbc.sqlserverbase.ResultHandler;
import standin.SqlServerStandIn;

class SQLServerStatementTest {

    /**
     * Column order matters: inserts supply values by position, and the NULL loop in checkRows
     * reads exactly 26 columns by index.
     */
    static final String COLUMNS = "i int, si smallint, ti tinyint, bi bigint, b bit, d decimal(10,2), n numeric(12,3),"
            + " m money, sm smallmoney, f float, r real, c char(5), vc varchar(20), nc nchar(5), nv nvarchar(20),"
            + " vm varchar(max), nm nvarchar(max), bn binary(4), vb varbinary(10), dt date, tm time, dtm datetime,"
            + " dt2 datetime2, dto datetimeoffset, u uniqueidentifier, v sql_variant";

    static SqlServerStandIn standIn;
    /**
     * Incremented before use, so the first database is test1.
     */
    static int database;
    Connection connection;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = SqlServerStandIn.start(0);
        Class.forName("dratalix.jdbc.sqlserver.SQLServerDriver");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    @BeforeEach
    void connect() throws SQLException {
        // ++database gives each test a new database name, so create table t never finds an older
        // table.
        connection = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + standIn.getPort()
                + ";databaseName=test" + ++database, "sa", "secret");
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    /** Reads back the row of values the two tests insert, and the row of NULLs. */
    static void checkRows(ResultSet rs, int i, String text) throws SQLException {
        assertTrue(rs.next());
        assertEquals(i, rs.getInt("i"));
        assertEquals(2, rs.getShort("si"));
        // tinyint holds 200, which is past the Java byte range, so it is read with getInt.
        assertEquals(200, rs.getInt("ti"));
        assertEquals(9000000000L, rs.getLong("bi"));
        assertTrue(rs.getBoolean("b"));
        assertEquals(new BigDecimal("-12.34"), rs.getBigDecimal("d"));
        assertEquals(new BigDecimal("123456789.125"), rs.getBigDecimal("n"));
        // money and smallmoney keep four decimal places through BigDecimal.
        assertEquals(new BigDecimal("922337203685477.5807"), rs.getBigDecimal("m"));
        assertEquals(new BigDecimal("-214748.3648"), rs.getBigDecimal("sm"));
        assertEquals(1.5e300, rs.getDouble("f"));
        assertEquals(2.5f, rs.getFloat("r"));
        // char(5) and nchar(5) are padded to their width: ab reads with three trailing spaces, and
        // the three-letter nchar value reads with two.
        assertEquals("ab   ", rs.getString("c"));
        assertEquals(text, rs.getString("vc"));
        assertEquals("\u00e9t\u00e9  ", rs.getString("nc"));
        assertEquals("\u65e5\u672c" + text, rs.getString("nv"));
        // The repeated text makes a long value, 1000 characters for a two-character text such as
        // x1.
        assertEquals(text.repeat(500), rs.getString("vm"));
        assertEquals("\u03a9" + text, rs.getString("nm"));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, rs.getBytes("bn"));
        assertArrayEquals(new byte[] {-1, 0}, rs.getBytes("vb"));
        assertEquals(Date.valueOf("2024-02-29"), rs.getDate("dt"));
        assertEquals(Time.valueOf("13:45:10"), rs.getTime("tm"));
        assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.5"), rs.getTimestamp("dtm"));
        assertEquals(Timestamp.valueOf("1999-12-31 23:59:59.123456"), rs.getTimestamp("dt2"));
        // datetimeoffset comes back from getObject as an OffsetDateTime that keeps its +02:00
        // offset.
        assertEquals(OffsetDateTime.parse("2020-05-06T07:08:09+02:00"), rs.getObject("dto"));
        assertEquals("6F9619FF-8B86-D011-B42D-00C04FC964FF", rs.getString("u"));
        // The sql_variant column holds the int inserted as its last value, so getObject must equal
        // i.
        assertEquals(i, rs.getObject("v"));
        // The second row is the one whose i is null; sorting by i desc puts it after the value
        // row, and every one of the 26 columns must read null with wasNull set.
        assertTrue(rs.next());
        for (int column = 1; column <= 26; column++) {
            assertNull(rs.getObject(column));
            assertTrue(rs.wasNull());
        }
        assertFalse(rs.next());
    }

    /**
     * Builds literal SQL for columns si through u; the caller adds i before it and v after it.
     * Binary values use X'..' literals and Unicode text uses N'..'.
     */
    static String values(String text) {
        return "2, 200, 9000000000, 1, -12.34, 123456789.125, 922337203685477.5807, -214748.3648, 1.5e300, 2.5, 'ab', '"
                + text + "', N'\u00e9t\u00e9', N'\u65e5\u672c" + text + "', '" + text.repeat(500) + "', N'\u03a9" + text
                + "', X'01020304', X'FF00', '2024-02-29', '13:45:10', '2001-02-03 04:05:06.5', '1999-12-31 23:59:59.123456',"
                + " '2020-05-06 07:08:09+02:00', '6F9619FF-8B86-D011-B42D-00C04FC964FF'";
    }

    @Test
    void runsSqlAndReadsEveryType() throws SQLException {
        Statement statement = connection.createStatement();
        // execute returns false because create table yields no result set.
        assertFalse(statement.execute("create table t (" + COLUMNS + ")"));
        assertEquals(1, statement.executeUpdate("insert into t values (7, " + values("x1") + ", 7)"));
        // Only i is given, as null, so every other column is NULL too.
        statement.executeUpdate("insert into t (i) values (null)");
        ResultSet rs = statement.executeQuery("select * from t order by i desc");
        ResultSetMetaData metaData = rs.getMetaData();
        assertEquals(26, metaData.getColumnCount());
        // The label is lower-cased before the comparison, so the check does not depend on the case
        // the server returns.
        assertEquals("nv", metaData.getColumnLabel(15).toLowerCase());
        assertEquals(Types.NVARCHAR, metaData.getColumnType(15));
        assertEquals("money", metaData.getColumnTypeName(8));
        assertEquals("datetimeoffset", metaData.getColumnTypeName(24));
        assertEquals("sql_variant", metaData.getColumnTypeName(26));
        checkRows(rs, 7, "x1");
        // The update touches both rows, including the NULL row.
        assertEquals(2, statement.executeUpdate("update t set b = 0"));
        statement.close();
    }

    @Test
    void preparedStatementRunsAgainWithNewValues() throws SQLException {
        connection.createStatement().execute("create table t (" + COLUMNS + ")");
        PreparedStatement insert = connection.prepareStatement("insert into t values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // The same prepared statement runs twice with new values, inserting the rows for i = 1 and
        // i = 2.
        for (int i = 1; i <= 2; i++) {
            String text = "p" + i;
            insert.setInt(1, i);
            insert.setShort(2, (short) 2);
            insert.setInt(3, 200);
            insert.setLong(4, 9000000000L);
            insert.setBoolean(5, true);
            insert.setBigDecimal(6, new BigDecimal("-12.34"));
            insert.setBigDecimal(7, new BigDecimal("123456789.125"));
            insert.setBigDecimal(8, new BigDecimal("922337203685477.5807"));
            insert.setBigDecimal(9, new BigDecimal("-214748.3648"));
            insert.setDouble(10, 1.5e300);
            insert.setFloat(11, 2.5f);
            insert.setString(12, "ab");
            insert.setString(13, text);
            insert.setNString(14, "\u00e9t\u00e9");
            insert.setString(15, "\u65e5\u672c" + text);
            insert.setString(16, text.repeat(500));
            insert.setString(17, "\u03a9" + text);
            insert.setBytes(18, new byte[] {1, 2, 3, 4});
            insert.setBytes(19, new byte[] {-1, 0});
            insert.setDate(20, Date.valueOf("2024-02-29"));
            insert.setTime(21, Time.valueOf("13:45:10"));
            insert.setTimestamp(22, Timestamp.valueOf("2001-02-03 04:05:06.5"));
            insert.setTimestamp(23, Timestamp.valueOf("1999-12-31 23:59:59.123456"));
            insert.setObject(24, OffsetDateTime.parse("2020-05-06T07:08:09+02:00"));
            insert.setObject(25, java.util.UUID.fromString("6F9619FF-8B86-D011-B42D-00C04FC964FF"));
            insert.setInt(26, i);
            assertEquals(1, insert.executeUpdate());
        }
        // A third run binds NULL to every parameter, typed INTEGER for i and VARCHAR for the
        // others.
        for (int column = 1; column <= 26; column++) {
            insert.setNull(column, column == 1 ? Types.INTEGER : Types.VARCHAR);
        }
        insert.setNull(1, Types.INTEGER);
        assertEquals(1, insert.executeUpdate());
        // Each select returns row i and then the NULL row, matching the layout checkRows expects.
        PreparedStatement select = connection.prepareStatement("select * from t where i = ? or i is null order by i desc");
        for (int i = 1; i <= 2; i++) {
            select.setInt(1, i);
            checkRows(select.executeQuery(), i, "p" + i);
        }
    }

    @Test
    void severalResultsAndServerErrors() throws SQLException {
        Statement statement = connection.createStatement();
        // The batch yields, in order: create (count 0), insert (count 2), the select, update
        // (count 2), a syntax error from selec, and the count query.
        assertFalse(statement.execute("create table t (i int); insert into t values (1), (2);"
                + " select i from t order by i; update t set i = i + 1; selec 1; select count(*) from t"));
        assertEquals(0, statement.getUpdateCount());
        assertFalse(statement.getMoreResults());
        assertEquals(2, statement.getUpdateCount());
        assertTrue(statement.getMoreResults());
        ResultSet rs = statement.getResultSet();
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertFalse(statement.getMoreResults());
        assertEquals(2, statement.getUpdateCount());
        // The syntax error surfaces from getMoreResults with error code and SQLState 42001, and
        // the results after it can still be read.
        SQLException error = assertThrows(SQLException.class, statement::getMoreResults);
        assertEquals(42001, error.getErrorCode());
        assertEquals("42001", error.getSQLState());
        assertTrue(error.getMessage().startsWith("Syntax error"));
        assertTrue(statement.getMoreResults());
        rs = statement.getResultSet();
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertFalse(statement.getMoreResults());
        // getMoreResults false together with a count of -1 means no results are left.
        assertEquals(-1, statement.getUpdateCount());
        // A failed executeQuery leaves the statement usable for the next query.
        assertThrows(SQLException.class, () -> statement.executeQuery("select * from missing"));
        assertEquals(1, statement.executeQuery("select 1").getMetaData().getColumnCount());
    }

    @Test
    void statementLimitsAndStreaming() throws Exception {
        Statement statement = connection.createStatement();
        statement.execute("create table t (i int, vm varchar(max), nm nvarchar(max), vb varbinary(10));"
                + " insert into t values (1, 'abcdefgh', N'\u03a9bcdefgh', X'0102'), (2, 'ijkl', N'mnop', X'03')");
        // MaxRows 1 cuts the result to one row; 0 later removes the limit.
        statement.setMaxRows(1);
        ResultSet rs = statement.executeQuery("select i from t order by i");
        assertTrue(rs.next());
        assertFalse(rs.next());
        statement.setMaxRows(0);
        // MaxFieldSize 5 truncates abcdefgh to abcde.
        statement.setMaxFieldSize(5);
        rs = statement.executeQuery("select vm from t order by i");
        assertTrue(rs.next());
        assertEquals("abcde", rs.getString(1));
        Statement streaming = connection.createStatement();
        // This statement accepts a fetch size of -1, and its columns are read left to right as a
        // reader, a string and a binary stream.
        streaming.setFetchSize(-1);
        rs = streaming.executeQuery("select i, vm, nm, vb from t order by i");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        try (Reader reader = rs.getCharacterStream(2)) {
            java.io.StringWriter text = new java.io.StringWriter();
            reader.transferTo(text);
            assertEquals("abcdefgh", text.toString());
        }
        assertEquals("\u03a9bcdefgh", rs.getString(3));
        try (InputStream in = rs.getBinaryStream(4)) {
            assertArrayEquals(new byte[] {1, 2}, in.readAllBytes());
        }
        rs.close();
        streaming.close();
        // After the streamed result and its statement are closed, a new statement on the same
        // connection can query again.
        rs = connection.createStatement().executeQuery("select i from t order by i");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
    }

    /** The row accessors of each kind: a second close, or one with no result, does nothing. */
    @Test
    void accessorsCloseTwiceAndReportTheirKind() throws SQLException {
        // unwrap reaches the base connection, whose implConnection field creates a BaseStatement;
        // createResultHandler takes kind numbers 0 to 3.
        BaseStatement statement = connection.unwrap(BaseConnection.class).implConnection
                .createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        for (int type = 0; type <= 3; type++) {
            ResultHandler handler = statement.createResultHandler(type);
            handler.close();
            handler.close();
        }
        // The handler for kind 3 is a BaseDataAccessor and reports kind 3.
        assertEquals(3, ((BaseDataAccessor) statement.createResultHandler(3)).getKind());
    }
}
