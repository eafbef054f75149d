/*
 * Checks how statements and result sets carry data between the driver and an OracleStandIn server.
 * It covers each column type read back as text and as Java objects, zoned timestamps before the
 * common era, the conversion state held by a single column value, and prepared statements with
 * batches and transactions. It also covers results fetched in pieces and the codes and SQLStates
 * of failures. Each test opens its own connection to SID rows and creates a table under a name of
 * its own.
 */
package dratalix.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gartetec.jdbc.oracle.LongValue;
import gartetec.jdbc.oracle.net8.ByteReader;
import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.jdbc.oraclebase.BaseConnection;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ExceptionFactory;
import gartetec.jdbc.oraclebase.OracleResultSet;
import gartetec.oracleutil.CharsetConverter;
import standin.OracleStandIn;

class OracleStatementTest {

    static OracleStandIn standIn;
    static String url;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = OracleStandIn.start(0);
        // Bare URL to SID rows; readsResultsLargerThanOneBatch appends bufferSizeKb=1 to it.
        url = "jdbc:dratalix:oracle://localhost:" + standIn.getPort() + ";SID=rows";
        Class.forName("dratalix.jdbc.oracle.OracleDriver");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    @Test
    void readsEachTypeAsInsertedAndNullsAsNull() throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "scott", "tiger");
                Statement statement = connection.createStatement()) {
            // execute answers false for DDL, which has no result set.
            assertFalse(statement.execute("create table every (v varchar2(20), c char(4), nv nvarchar2(10),"
                    + " n number(10,2), bd binary_double, ids interval day to second, iym interval year to month,"
                    + " d date, ts timestamp(3), tz timestamp(3) with time zone, lz timestamp(0) with local time zone,"
                    + " l long, r raw(8), lr long raw)"));
            assertEquals(1, statement.executeUpdate("insert into every values ('hello', 'ab', 'Zoë', -12.5, 1.25,"
                    + " INTERVAL '1 02:03:04.5' DAY TO SECOND, INTERVAL '3-4' YEAR TO MONTH, DATE '2024-01-02',"
                    + " TIMESTAMP '2024-01-02 03:04:05.123', '2024-01-02 03:04:05.123 -00:30',"
                    + " TIMESTAMP '2024-01-02 03:04:05', 'a long text', HEXTORAW('CAFE'), HEXTORAW('BEEF01'))"));
            statement.executeUpdate("insert into every (v) values (null)");
            // The literal NULL column z makes 15 columns; nulls last puts the 'hello' row first.
            ResultSet rows = statement.executeQuery("select every.*, null as z from every order by v nulls last");
            ResultSetMetaData columns = rows.getMetaData();
            assertEquals(15, columns.getColumnCount());
            assertEquals("NVARCHAR2", columns.getColumnTypeName(3));
            assertEquals(Types.NUMERIC, columns.getColumnType(4));
            assertEquals("LONG RAW", columns.getColumnTypeName(14));
            assertTrue(rows.next());
            // char(4) pads 'ab' with two spaces, the DATE shows midnight, the day-to-second
            // interval prints six fraction digits, the precision-0 local-zone timestamp ends in
            // ".0", RAW prints as upper-case hex, and z is null.
            String[] expected = {"hello", "ab  ", "Zoë", "-12.5", "1.25", "+01 02:03:04.500000", "+03-04",
                "2024-01-02 00:00:00", "2024-01-02 03:04:05.123", "2024-01-02 03:04:05.123 -00:30",
                "2024-01-02 03:04:05.0", "a long text", "CAFE", "BEEF01", null};
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i], rows.getString(i + 1), columns.getColumnName(i + 1));
            }
            // wasNull reports on the last read, which was column z.
            assertTrue(rows.wasNull());
            assertEquals(-12, rows.getInt("N"));
            assertEquals(new BigDecimal("-12.5"), rows.getObject(4));
            assertEquals(1.25, rows.getObject("BD"));
            assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.123"), rows.getTimestamp("TS"));
            // The zoned value reads as the same wall-clock time as TS even though it is stored at
            // -00:30, and getDate of it keeps the time of day but drops the .123.
            assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.123"), rows.getTimestamp("TZ"));
            assertEquals(Timestamp.valueOf("2024-01-02 03:04:05").getTime(), rows.getDate("TZ").getTime());
            assertEquals("Zoë", rows.getNString(3));
            assertEquals("Zoë", rows.getNString("NV"));
            assertEquals('Z', rows.getNCharacterStream("NV").read());
            // With a UTC calendar the stored fields are taken as UTC, so 03:04:05.123 becomes the
            // instant 2024-01-02T03:04:05.123Z whatever the JVM's default zone is; getTime keeps
            // the date and the milliseconds.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            assertEquals(Instant.parse("2024-01-02T03:04:05.123Z"), rows.getTimestamp(9, utc).toInstant());
            assertEquals(Instant.parse("2024-01-02T03:04:05.123Z"), rows.getTimestamp("TS", utc).toInstant());
            assertEquals(Instant.parse("2024-01-02T00:00:00Z").toEpochMilli(), rows.getDate("D", utc).getTime());
            assertEquals(Instant.parse("2024-01-02T03:04:05.123Z").toEpochMilli(), rows.getTime(9, utc).getTime());
            assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE}, rows.getBytes("R"));
            assertArrayEquals(new byte[] {(byte) 0xBE, (byte) 0xEF, 1}, rows.getBinaryStream("LR").readAllBytes());
            // One read call is expected to return all eleven characters into the 20-char buffer.
            try (Reader reader = rows.getCharacterStream("L")) {
                char[] text = new char[20];
                assertEquals("a long text", new String(text, 0, reader.read(text)));
            }
            // The second row has only v set, to NULL, so every column reads as null; getInt gives
            // 0 and the calendar form of getTimestamp gives null.
            assertTrue(rows.next());
            for (int i = 1; i <= expected.length; i++) {
                assertNull(rows.getObject(i));
                assertTrue(rows.wasNull());
            }
            assertEquals(0, rows.getInt("N"));
            assertNull(rows.getTimestamp("TS", utc));
            assertFalse(rows.next());
        }
    }

    @Test
    void readsZonedTimestampsBeforeTheCommonEra() throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "scott", "tiger");
                Statement statement = connection.createStatement()) {
            statement.execute("create table bc (tz timestamp(3) with time zone, lz timestamp(0) with local time zone)");
            // Year -0100, before the common era, in both zoned types.
            statement.executeUpdate("insert into bc values ('-0100-01-02 03:04:05.5 +02:00', '-0100-01-02 03:04:05 +00:00')");
            ResultSet rows = statement.executeQuery("select tz, lz from bc");
            assertTrue(rows.next());
            assertEquals("-0100-01-02 03:04:05.500 +02:00", rows.getString(1));
            // The local-zone column is checked only up to the tens digit of the day, since its
            // value may move with the session zone.
            assertTrue(rows.getString(2).startsWith("-0100-01-0"), rows.getString(2));
        }
    }

    /**
     * A value read again (from a reply or from an object's image) drops the text it converted before; bytes
     * come in the converter given; the bytes of a NULL are null.
     */
    @Test
    void valuesConvertTheBytesTheyHoldNow() throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "scott", "tiger");
                Statement statement = connection.createStatement()) {
            statement.execute("create table texts (v varchar2(10), l long)");
            statement.executeUpdate("insert into texts values ('one', 'Zoë')");
            statement.executeUpdate("insert into texts values (null, null)");
            ResultSet rows = statement.executeQuery("select v, l from texts order by v nulls last");
            assertTrue(rows.next());
            // values holds one BaseData per column of the current row: index 0 is v and index 1 is
            // l.
            BaseData[] values = rows.unwrap(OracleResultSet.class).values;
            BaseConnection base = connection.unwrap(BaseConnection.class);
            ExceptionFactory errors = base.getExceptions();
            // The VARCHAR2 value is held as a LongValue; the cast fails if that changes.
            LongValue v = (LongValue) values[0];
            assertEquals("one", v.getString(-1, errors));
            // Refilled from a raw stream of three bytes, the value must give "two", not the "one"
            // it converted before.
            v.readBytes(new ByteReader(new ByteArrayInputStream("two".getBytes())), 3);
            assertEquals("two", v.getString(-1, errors));
            // Refilled this time from a reply, whose text the next check expects to be "three".
            v.readIntoHolder(new ResponseReader(null, new byte[] {0, 0, 0, 5, 't', 'h', 'r', 'e', 'e'}));
            assertEquals("three", v.getString(-1, errors));
            // With the national converter, getBytes returns UTF-16BE, both for the refilled value
            // and for the LONG holding the non-ASCII "Zoë".
            CharsetConverter national = base.implementation.nationalConverter;
            assertArrayEquals("three".getBytes(StandardCharsets.UTF_16BE), v.getBytes(-1, national, errors));
            assertArrayEquals("Zoë".getBytes(StandardCharsets.UTF_16BE), values[1].getBytes(-1, national, errors));
            // The same values array is filled for the next row, so values[0] now holds row 2's
            // NULL.
            assertTrue(rows.next());
            assertNull(values[0].getObject(-999, -1, -1, base, errors));
        }
    }

    @Test
    void runsPreparedStatementsAgainAndKeepsTransactions() throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "scott", "tiger");
                Statement statement = connection.createStatement()) {
            statement.execute("create table prepared (id number(5), name varchar2(20), at date)");
            PreparedStatement insert = connection.prepareStatement("insert into prepared values (?, ?, ?)");
            PreparedStatement select = connection.prepareStatement("select name, at from prepared where id = ?");
            // The same two prepared statements run twice with new parameters, and each select
            // returns only the row just inserted; "2024-03-0" + i gives the days 03-01 and 03-02.
            for (int i = 1; i <= 2; i++) {
                insert.setInt(1, i);
                insert.setString(2, "name " + i);
                insert.setTimestamp(3, Timestamp.valueOf("2024-03-0" + i + " 10:20:30"));
                assertEquals(1, insert.executeUpdate());
                select.setInt(1, i);
                try (ResultSet rows = select.executeQuery()) {
                    assertTrue(rows.next());
                    assertEquals("name " + i, rows.getString("NAME"));
                    assertEquals(Timestamp.valueOf("2024-03-0" + i + " 10:20:30"), rows.getTimestamp(2));
                    assertFalse(rows.next());
                }
            }
            // Parameters stay bound across addBatch and only parameter 1 changes, so rows 3 and 4
            // get a NULL name and the timestamp left from i = 2.
            insert.setNull(2, Types.VARCHAR);
            insert.setInt(1, 3);
            insert.addBatch();
            insert.setInt(1, 4);
            insert.addBatch();
            assertArrayEquals(new int[] {1, 1}, insert.executeBatch());
            assertEquals(1, statement.executeUpdate("delete from prepared where id = 4"));
            connection.setAutoCommit(false);
            // Ids 1, 2 and 3 remain, so the update touches three rows, which the rollback then
            // undoes.
            assertEquals(3, statement.executeUpdate("update prepared set name = 'changed'"));
            connection.rollback();
            statement.executeUpdate("delete from prepared where id = 3");
            connection.commit();
            connection.setAutoCommit(true);
            // After the commit ids 1 and 2 remain; min(name) is "name 1" only if the rollback
            // worked, since "changed" sorts before it.
            ResultSet rows = statement.executeQuery("select count(*), min(name) from prepared");
            assertTrue(rows.next());
            assertEquals(2, rows.getInt(1));
            assertEquals("name 1", rows.getString(2));
        }
    }

    @Test
    void readsResultsLargerThanOneBatch() throws SQLException {
        // The URL carries bufferSizeKb=1, and the fetch size below asks for the 5000 rows in
        // pieces of 1000.
        try (Connection connection = DriverManager.getConnection(url + ";bufferSizeKb=1", "scott", "tiger");
                Statement statement = connection.createStatement()) {
            statement.execute("create table many (n number(10), s varchar2(20))");
            // system_range(1, 5000) gives n = 1 to 5000 and s = "row " plus n.
            statement.execute("insert into many select x, 'row ' || x from system_range(1, 5000)");
            statement.setFetchSize(1000);
            int count = 0;
            try (ResultSet rows = statement.executeQuery("select n, s from many order by n")) {
                while (rows.next()) {
                    count++;
                    // Each row is checked against its position, so a row lost or repeated between
                    // fetches fails.
                    assertEquals(count, rows.getInt(1));
                    assertEquals("row " + count, rows.getString(2));
                }
            }
            assertEquals(5000, count);
            statement.execute("create table longs (n number(2), l long, lr long raw)");
            PreparedStatement insert = connection.prepareStatement("insert into longs values (?, ?, ?)");
            for (int i = 1; i <= 5; i++) {
                insert.setInt(1, i);
                // LONG text of 700 * i characters and LONG RAW of 900 * i zero bytes, up to 3500
                // and 4500 at i = 5, read back two rows per fetch below.
                insert.setString(2, "x".repeat(700 * i));
                insert.setBytes(3, new byte[900 * i]);
                insert.executeUpdate();
            }
            statement.setFetchSize(2);
            try (ResultSet rows = statement.executeQuery("select * from longs order by n")) {
                for (int i = 1; i <= 5; i++) {
                    assertTrue(rows.next());
                    assertEquals("x".repeat(700 * i), rows.getString("L"));
                    assertEquals(900 * i, rows.getBytes("LR").length);
                }
                assertFalse(rows.next());
            }
            // A result set closed after one of its 5000 rows must not disturb the next query on
            // the same statement.
            ResultSet first = statement.executeQuery("select n from many");
            assertTrue(first.next());
            first.close();
            statement.executeQuery("select 1 from dual").close();
            // After a query there are no more results, and the update count is -1.
            assertFalse(statement.getMoreResults());
            assertEquals(-1, statement.getUpdateCount());
            assertEquals(5000, statement.executeUpdate("update many set s = null"));
            statement.execute("create table literals (s varchar2(4000), t varchar2(10))");
            // Literals of 3999 and 4000 characters are inlined in the SQL text; the second has
            // another value after it, which must still read back.
            assertEquals(1, statement.executeUpdate("insert into literals (s) values ('" + "x".repeat(3999) + "')"));
            assertEquals(1, statement.executeUpdate("insert into literals (s, t) values ('" + "y".repeat(4000)
                    + "', 'next')"));
            try (ResultSet rows = statement.executeQuery("select s, t from literals order by s")) {
                assertTrue(rows.next());
                assertEquals("x".repeat(3999), rows.getString(1));
                assertTrue(rows.next());
                assertEquals("y".repeat(4000), rows.getString(1));
                assertEquals("next", rows.getString(2));
            }
        }
    }

    @Test
    void errorsCarryTheServersOrTheDriversNumber() throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "scott", "tiger");
                Statement statement = connection.createStatement()) {
            // The server's message, its SQLState and its vendor code 42102 pass through unchanged.
            SQLException server = assertThrows(SQLException.class, () -> statement.executeQuery("select * from nosuch"));
            assertTrue(server.getMessage().startsWith("Table \"NOSUCH\" not found"));
            assertEquals("42S02", server.getSQLState());
            assertEquals(42102, server.getErrorCode());
            // executeQuery on DDL, which yields no rows, fails with 07005.
            assertEquals("07005", assertThrows(SQLException.class,
                    () -> statement.executeQuery("create table e (n number)")).getSQLState());
            // Table e is empty, so the union yields the single row 1, 'text'.
            ResultSet rows = statement.executeQuery("select n, 'text' as t from e union all select 1, 'text' from dual");
            assertTrue(rows.next());
            // Driver-side codes: getBytes on a number fails with 6008 and getInt on text with
            // 6024; a column index beyond the two columns gives 07009, and next after close gives
            // 6009.
            assertEquals(6008, assertThrows(SQLException.class, () -> rows.getBytes(1)).getErrorCode());
            assertEquals(6024, assertThrows(SQLException.class, () -> rows.getInt("T")).getErrorCode());
            assertEquals("07009", assertThrows(SQLException.class, () -> rows.getString(3)).getSQLState());
            rows.close();
            assertEquals(6009, assertThrows(SQLException.class, rows::next).getErrorCode());
        }
    }
}
