/*
 * Exercises plain, prepared and batched statements, transactions, timestamps, streams, generated
 * keys and cancellation against one Db2StandIn server shared by the class. Before each test a new
 * connection opens under a database name no earlier test used (test1, test2 and so on from the
 * static counter), so every test can create its own table t. The connection and its single
 * Statement are opened before each test and closed after it. The query helper runs a select and
 * moves to its first row, failing the test if there is none.
 */
package dratalix.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Db2StandIn;

class DB2StatementTest {

    static Db2StandIn standIn;
    /**
     * The counter is static because JUnit creates a new instance for each test method. It is
     * incremented before use, so the first name is test1.
     */
    static int databases;
    Connection connection;
    Statement statement;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = Db2StandIn.start(0);
        Class.forName("dratalix.jdbc.db2.DB2Driver");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    @BeforeEach
    void connect() throws SQLException {
        connection = DriverManager.getConnection("jdbc:dratalix:db2://localhost:" + standIn.getPort()
                + ";DatabaseName=test" + ++databases, "db2inst1", "secret");
        statement = connection.createStatement();
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    private ResultSet query(String sql) throws SQLException {
        ResultSet rows = statement.executeQuery(sql);
        // The first row is asserted here, so callers can read column values straight away.
        assertTrue(rows.next());
        return rows;
    }

    @Test
    void runsStatementsAndPreparedStatements() throws SQLException {
        // DDL reports an update count of 0.
        assertEquals(0, statement.executeUpdate("create table t (i integer, b bigint, d decimal(10,2), f double,"
                + " c char(3), v varchar(20), dt date, tm time, bl blob, cl clob)"));
        // One row fills every column type: X'CAFE' is a hex blob literal, and the time is written
        // with dots as 10.11.12.
        assertEquals(1, statement.executeUpdate("insert into t values (1, 9000000000, 3.45, 6.5, 'ab', 'Zoë',"
                + " '2024-01-02', '10.11.12', X'CAFE', 'long text')"));
        assertEquals(1, statement.executeUpdate("insert into t (i) values (null)"));
        // The test expects the row with a null i to sort first, so the first row read is the null
        // one.
        ResultSet rows = query("select * from t order by i");
        assertNull(rows.getObject(1));
        assertTrue(rows.wasNull());
        assertTrue(rows.next());
        // char(3) pads 'ab' to "ab ", the time reads back as 10:11:12, and the blob reads back as
        // hex, CAFE.
        assertEquals("1|9000000000|3.45|6.5|ab |Zoë|2024-01-02|10:11:12|CAFE|long text", String.join("|",
                rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4), rows.getString(5),
                rows.getString(6), rows.getString(7), rows.getString(8), rows.getString(9), rows.getString(10)));
        assertFalse(rows.next());
        // execute returns false for an update; the count is 2 because both rows change. After
        // getMoreResults returns false, the count becomes -1, meaning no further results.
        assertFalse(statement.execute("update t set v = 'x'"));
        assertEquals(2, statement.getUpdateCount());
        assertFalse(statement.getMoreResults());
        assertEquals(-1, statement.getUpdateCount());

        PreparedStatement select = connection.prepareStatement("select i, v from t where i >= ? order by i");
        // Metadata is available before execution: the column name comes back upper-case as I,
        // while the table name stays t as written.
        ResultSetMetaData columns = select.getMetaData();
        assertEquals("I", columns.getColumnName(1));
        assertEquals(Types.VARCHAR, columns.getColumnType(2));
        assertEquals("t", columns.getTableName(2));
        PreparedStatement insert = connection.prepareStatement("insert into t (i, v, d) values (?, ?, ?)");
        // For i = 2 and 3, each new row is the only one with i >= i (row 1 and the null row never
        // match), so exactly one row is expected each time. d is 1.5 * i, giving 3.0 and then 4.5.
        for (int i = 2; i <= 3; i++) {
            insert.setInt(1, i);
            insert.setString(2, "v" + i);
            insert.setBigDecimal(3, new BigDecimal("1.5").multiply(BigDecimal.valueOf(i)));
            assertEquals(1, insert.executeUpdate());
            select.setInt(1, i);
            rows = select.executeQuery();
            assertTrue(rows.next());
            assertEquals(i, rows.getInt("I"));
            assertEquals("v" + i, rows.getString(2));
            assertFalse(rows.next());
        }
    }

    @Test
    void describesTheParametersBeforeExecution() throws SQLException {
        // The not null on i gives parameterNoNulls for the first marker, and the plain v column
        // gives parameterNullable.
        statement.executeUpdate("create table t (i integer not null, d decimal(9,2), v varchar(20))");
        PreparedStatement insert = connection.prepareStatement("insert into t (i, d, v) values (?, ?, ?)");
        ParameterMetaData params = insert.getParameterMetaData();
        assertEquals(3, params.getParameterCount());
        assertArrayEquals(new int[] {Types.INTEGER, Types.DECIMAL, Types.VARCHAR},
                new int[] {params.getParameterType(1), params.getParameterType(2), params.getParameterType(3)});
        // Precision 9 and scale 2 come straight from decimal(9,2).
        assertEquals(9, params.getPrecision(2));
        assertEquals(2, params.getScale(2));
        assertEquals(ParameterMetaData.parameterNoNulls, params.isNullable(1));
        assertEquals(ParameterMetaData.parameterNullable, params.isNullable(3));
        insert.setInt(1, 1);
        insert.setBigDecimal(2, new BigDecimal("1.25"));
        insert.setString(3, "a");
        assertEquals(1, insert.executeUpdate());
        assertEquals("1.25", query("select d from t").getString(1));
    }

    @Test
    void describesAndExecutesAgainWhenAParameterChangedItsType() throws SQLException {
        statement.executeUpdate("create table t (i integer, n integer)");
        PreparedStatement insert = connection.prepareStatement("insert into t values (?, ?)");
        insert.setInt(1, 1);
        insert.setInt(2, 11);
        insert.executeUpdate();
        // The column behind the second marker turns into varchar(10) after the insert was
        // prepared. The same statement, still bound with setInt, must insert, and the value reads
        // back as "22".
        statement.executeUpdate("alter table t alter column n set data type varchar(10)");
        insert.setInt(1, 2);
        insert.setInt(2, 22);
        assertEquals(1, insert.executeUpdate());
        assertEquals("22", query("select n from t where i = 2").getString(1));
    }

    @Test
    void reportsTheServersErrorsWithTheirSqlcode() {
        // The message must quote the rejected statement text.
        SQLException syntax = assertThrows(SQLException.class, () -> statement.execute("bogus statement"));
        assertEquals(-104, syntax.getErrorCode());
        assertEquals("42001", syntax.getSQLState());
        assertTrue(syntax.getMessage().contains("bogus statement"));
        SQLException table = assertThrows(SQLException.class, () -> statement.executeQuery("select * from nosuch"));
        assertEquals(-204, table.getErrorCode());
        assertTrue(table.getSQLState().startsWith("42S"));
    }

    @Test
    void commitsAndRollsBack() throws SQLException {
        statement.executeUpdate("create table t (i integer)");
        // With auto-commit off, rollback undoes the insert of 1 (count 0), and commit keeps 2.
        // Turning auto-commit back on commits the pending insert of 3, so the later rollback has
        // nothing to undo and the count is 2.
        connection.setAutoCommit(false);
        statement.executeUpdate("insert into t values (1)");
        connection.rollback();
        assertEquals(0, query("select count(*) from t").getInt(1));
        statement.executeUpdate("insert into t values (2)");
        connection.commit();
        statement.executeUpdate("insert into t values (3)");
        connection.setAutoCommit(true);
        connection.rollback();
        assertEquals(2, query("select count(*) from t").getInt(1));
    }

    @Test
    void sendsTheTextWithLineBreaksOutsideLiteralsAsSpacesUpToTheLengthLimit() throws SQLException {
        statement.executeUpdate("create table t (i integer)");
        statement.executeUpdate("insert into t values (1)");
        // The comment line, the tab and the CRLF outside quotes do not disturb the query, while
        // the tab inside 'a\tb' survives; column 2 is that literal.
        assertEquals("a\tb", query("-- the rows\nselect\ti,\r\n'a\tb' from t").getString(2));
        StringBuilder sql = new StringBuilder("select i from t");
        // The loop stops at 2097153 characters, one past 2097152, and the error message quotes
        // both numbers.
        while (sql.length() <= 2097152) {
            sql.append(' ');
        }
        SQLException tooLong = assertThrows(SQLException.class, () -> statement.executeQuery(sql.toString()));
        assertEquals(7093, tooLong.getErrorCode());
        assertEquals("[7093] 2097153, 2097152", tooLong.getMessage());
    }

    @Test
    void bindsAndReadsTimestampsZonedTimestampsAndUnicodeStreams() throws SQLException {
        statement.executeUpdate("create table t (i integer, ts timestamp, tz timestamp with time zone, u varchar(20))");
        PreparedStatement insert = connection.prepareStatement("insert into t values (?, ?, ?, ?)");
        Timestamp timestamp = Timestamp.valueOf("2024-02-03 04:05:06.789");
        insert.setInt(1, 1);
        insert.setTimestamp(2, timestamp);
        insert.setTimestamp(3, timestamp);
        // "Zoë €" has 5 characters at 2 bytes each in UTF-16BE, so the stream length is 10 bytes.
        insert.setUnicodeStream(4, new ByteArrayInputStream("Zoë €".getBytes(StandardCharsets.UTF_16BE)), 10);
        insert.executeUpdate();
        statement.executeUpdate("insert into t (i, tz) values (2, '2024-02-03 04:05:06.5-05:00')");
        ResultSet rows = query("select ts, tz, u from t order by i");
        assertEquals(timestamp, rows.getTimestamp(1));
        assertEquals(timestamp, rows.getObject(1));
        // getString on TIMESTAMP shows six fraction digits, so .789 becomes .789000.
        assertEquals("2024-02-03 04:05:06.789000", rows.getString(1));
        // The zoned column, bound from the same Timestamp, reads back equal to it through
        // getTimestamp.
        assertEquals(timestamp, rows.getTimestamp(2));
        assertEquals("Zoë €", rows.getString(3));
        assertTrue(rows.next());
        // The zoned text keeps nine fraction digits and the offset. 04:05:06.5 at -05:00 is
        // 09:05:06.5 UTC.
        assertEquals("2024-02-03 04:05:06.500000000 -05:00", rows.getString(2));
        assertEquals(Instant.parse("2024-02-03T09:05:06.500Z"), rows.getTimestamp(2).toInstant());
    }

    @Test
    void sendsAUnicodeStreamOfCharactersThatTakeThreeBytesEach() throws SQLException {
        statement.executeUpdate("create table t (c clob)");
        PreparedStatement insert = connection.prepareStatement("insert into t values (?)");
        // The stream length is 18000 bytes, two per € in UTF-16BE; in UTF-8 each € takes three
        // bytes, 27000 in all.
        String text = "€".repeat(9000);
        insert.setUnicodeStream(1, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_16BE)), 18000);
        insert.executeUpdate();
        assertEquals(text, query("select c from t").getString(1));
    }

    @Test
    void runsStatementAndPreparedBatches() throws SQLException {
        statement.executeUpdate("create table t (i integer primary key, v varchar(10))");
        statement.executeUpdate("insert into t values (1, 'a'), (2, 'b')");
        statement.addBatch("insert into t values (3, 'c')");
        statement.addBatch("update t set v = 'x' where i <= 2");
        statement.addBatch("delete from t where i = 3");
        // The counts are 1 for inserting 3, 2 for updating rows 1 and 2, and 1 for deleting 3.
        assertArrayEquals(new int[] {1, 2, 1}, statement.executeBatch());
        // A select in a statement batch makes executeBatch throw with 6053.
        statement.addBatch("select * from t");
        assertEquals(6053, assertThrows(BatchUpdateException.class, statement::executeBatch).getErrorCode());
        PreparedStatement insert = connection.prepareStatement("insert into t values (?, ?)");
        // The third key, 10, repeats the first, so the batch fails there. getUpdateCounts holds
        // only the two inserts before it, 1 each, and 12 is never reported.
        for (int i : new int[] {10, 11, 10, 12}) {
            insert.setInt(1, i);
            insert.setString(2, "v" + i);
            insert.addBatch();
        }
        BatchUpdateException duplicate = assertThrows(BatchUpdateException.class, insert::executeBatch);
        assertEquals(-803, duplicate.getErrorCode());
        assertArrayEquals(new int[] {1, 1}, duplicate.getUpdateCounts());
        PreparedStatement select = connection.prepareStatement("select * from t where i = ?");
        select.setInt(1, 1);
        select.addBatch();
        // A prepared select added to a batch is refused with 6090.
        assertEquals(6090, assertThrows(BatchUpdateException.class, select::executeBatch).getErrorCode());
    }

    @Test
    void givesTheGeneratedKeyAndTheHoldability() throws SQLException {
        // The identity column yields 1 and then 2, and the generated-key column is labelled
        // KEY_VALUE.
        statement.executeUpdate("create table t (id integer generated always as identity, v varchar(10))");
        for (int key = 1; key <= 2; key++) {
            statement.executeUpdate("insert into t (v) values ('x')", Statement.RETURN_GENERATED_KEYS);
            ResultSet keys = statement.getGeneratedKeys();
            assertEquals("KEY_VALUE", keys.getMetaData().getColumnLabel(1));
            assertTrue(keys.next());
            assertEquals(key, keys.getInt(1));
        }
        // Cursors are held over commit by default, so rows opened before commit can still advance:
        // query read id 1, and the next row after commit is 2.
        assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, connection.getHoldability());
        connection.setAutoCommit(false);
        ResultSet rows = query("select id from t order by id");
        connection.commit();
        assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, rows.getHoldability());
        assertTrue(rows.next());
        assertEquals(2, rows.getInt(1));
    }

    @Test
    void cancelsAStatementFromAnotherThread() throws Exception {
        // The other thread cancels after 500 ms while executeQuery is still running a cross join
        // of 100000 by 100000 rows. join waits for that thread before the error code is checked.
        Thread canceller = new Thread(() -> {
            try {
                Thread.sleep(500);
                statement.cancel();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        canceller.start();
        SQLException cancelled = assertThrows(SQLException.class, () -> statement.executeQuery(
                "select count(*) from system_range(1, 100000) a, system_range(1, 100000) b where a.x + b.x > 5"));
        canceller.join();
        assertEquals(-952, cancelled.getErrorCode());
        // The same statement and connection still work after the cancel.
        assertEquals(1, query("values 1").getInt(1));
    }
}
