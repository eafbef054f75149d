/*
 * Exercises callable statements, transactions, generated keys, describe before execution, and
 * timeout and cancel; each test connects and creates table t with an identity id. Procedures are
 * created as aliases whose Java body returns one result set. The tests expect its P-numbered and
 * RETURN_STATUS columns to be read as out parameters and the return status, with the remaining
 * columns left as the visible rows. Tests that need a procedure create it themselves, from ADD_UP
 * or from an inline alias.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Transactions, procedure calls, generated keys, describe and cancel, against the stand-in.
 */
class SQLServerCallTest extends StandInTest {

    /** A procedure in the stand-in's convention: status 7, P3 = a + b, and rows n = 1..5 with a label. */
    static final String ADD_UP = "create alias add_up as $$ ResultSet addUp(Connection conn, int a, int b, Integer sum)"
            + " throws SQLException { PreparedStatement p = conn.prepareStatement(\"SELECT ? AS P3, 7 AS RETURN_STATUS,"
            + " 'sum' AS label, x AS n FROM SYSTEM_RANGE(1, 5)\"); p.setInt(1, a + b); return p.executeQuery(); } $$";

    /**
     * Runs before every test. Inserts give only a name, so ids count up from 1, which
     * generatedKeys relies on.
     */
    @BeforeEach
    void createTables() throws SQLException {
        connect("");
        statement.execute("create table t (id int identity primary key, name varchar(10))");
    }

    int count() throws SQLException {
        ResultSet rs = statement.executeQuery("select count(*) from t");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void callReturnsStatusOutValueAndRows() throws SQLException {
        statement.execute(ADD_UP);
        // Parameter 1 is the return status; parameters 2 to 4 map to the procedure's a, b and sum.
        CallableStatement call = connection.prepareCall("{? = call add_up(?, ?, ?)}");
        // Two rounds on one statement, with out parameters registered again before each execute: a
        // = 2 should give sum 5, and a = 40 should give 43.
        for (int a : new int[] {2, 40}) {
            call.registerOutParameter(1, Types.INTEGER);
            call.setInt(2, a);
            call.setInt(3, 3);
            call.registerOutParameter(4, Types.INTEGER);
            // execute returns true because the first result is a row set, not an update count.
            assertTrue(call.execute());
            ResultSet rs = call.getResultSet();
            assertTrue(rs.next());
            assertEquals("sum", rs.getString("label"));
            assertEquals(1, rs.getInt("n"));
            // Out values are read while the result set is still open and only its first row has
            // been read. Status 7 comes from RETURN_STATUS and the sum from P3.
            assertEquals(7, call.getInt(1));
            assertEquals(a + 3, call.getInt(4));
            // wasNull refers to the last getter called, getInt(4).
            assertFalse(call.wasNull());
        }
    }

    @Test
    void decimalOutValueKeepsItsRegisteredScale() throws SQLException {
        // half returns a divided by 2, cast to DECIMAL(10, 2), in column P2, which is read as out
        // parameter 2.
        statement.execute("create alias half as $$ ResultSet half(Connection conn, BigDecimal a, BigDecimal h) throws SQLException"
                + " { PreparedStatement p = conn.prepareStatement(\"SELECT CAST(? AS DECIMAL(10, 2)) AS P2\");"
                + " p.setBigDecimal(1, a == null ? null : a.divide(BigDecimal.valueOf(2))); return p.executeQuery(); } $$");
        CallableStatement call = connection.prepareCall("{call half(?, ?)}");
        // 20.5 gives 10.25; 7 gives 3.5, which must come back as 3.50.
        for (String a : new String[] {"20.5", "7"}) {
            call.setBigDecimal(1, new BigDecimal(a));
            call.registerOutParameter(2, Types.DECIMAL, 2);
            call.execute();
            // BigDecimal.equals compares scale as well as value, so 3.5 would not equal 3.50.
            // setScale(2) brings the expected value to the registered scale of 2.
            assertEquals(new BigDecimal(a).divide(BigDecimal.valueOf(2)).setScale(2), call.getBigDecimal(2));
        }
    }

    @Test
    void execWithNamedArgumentsKeepsMaxRows() throws SQLException {
        statement.execute(ADD_UP);
        // Uses the EXEC form with @name arguments instead of the brace escape; the positions still
        // line up as status, a, b, sum.
        CallableStatement call = connection.prepareCall("EXEC ? = add_up @a = ?, @b = ?, @sum = ?");
        call.registerOutParameter(1, Types.INTEGER);
        call.setInt(2, 10);
        call.setInt(3, 5);
        call.registerOutParameter(4, Types.INTEGER);
        // Caps the visible rows at 2 of the 5 the procedure returns.
        call.setMaxRows(2);
        ResultSet rs = call.executeQuery();
        int rows = 0;
        while (rs.next()) {
            rows++;
        }
        // After the capped rows are read, the out values are still 7 and 10 + 5 = 15.
        assertEquals(2, rows);
        assertEquals(7, call.getInt(1));
        assertEquals(15, call.getInt(4));
    }

    @Test
    void scrollableCallRunsThroughACursor() throws SQLException {
        statement.execute(ADD_UP);
        CallableStatement call = connection.prepareCall("EXEC ? = add_up @a = ?, @b = ?, @sum = ?",
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        call.registerOutParameter(1, Types.INTEGER);
        call.setInt(2, 10);
        call.setInt(3, 5);
        call.registerOutParameter(4, Types.INTEGER);
        ResultSet rs = call.executeQuery();
        // The call is scroll-insensitive, so last() reaches row 5 of the procedure's five rows.
        assertTrue(rs.last());
        assertEquals(5, rs.getRow());
        assertEquals(5, rs.getInt("n"));
        // Only label and n are visible; P3 and RETURN_STATUS are kept out of the row set.
        assertEquals(2, rs.getMetaData().getColumnCount());
        assertEquals(7, call.getInt(1));
        assertEquals(15, call.getInt(4));
    }

    @Test
    void missingProcedureGivesServerError() {
        // nope is never created. The error carries code 2812 and SQLSTATE 42000, the class for
        // syntax or access-rule violations.
        SQLException e = assertThrows(SQLException.class, () -> connection.prepareCall("{call nope(?)}").execute());
        assertEquals(2812, e.getErrorCode());
        assertEquals("42000", e.getSQLState());
    }

    @Test
    void rollbackUndoesAndCommitKeeps() throws SQLException {
        // In order: 'gone' is rolled back, 'kept' is committed, and 'open' is left pending.
        connection.setAutoCommit(false);
        assertFalse(connection.getAutoCommit());
        statement.executeUpdate("insert into t (name) values ('gone')");
        connection.rollback();
        assertEquals(0, count());
        statement.executeUpdate("insert into t (name) values ('kept')");
        connection.commit();
        statement.executeUpdate("insert into t (name) values ('open')");
        // Under JDBC, turning auto-commit back on inside a transaction commits it, so 'open'
        // survives and the count is 2.
        connection.setAutoCommit(true);
        assertEquals(2, count());
        // 16 is not one of the isolation constants in java.sql.Connection; the test expects the
        // driver to accept it and report it back unchanged.
        connection.setTransactionIsolation(16);
        assertEquals(16, connection.getTransactionIsolation());
    }

    @Test
    void commitInsideSqlStartsTheNextTransaction() throws SQLException {
        connection.setAutoCommit(false);
        // The commit inside the SQL text commits 'a' and leaves auto-commit off. 'b' therefore
        // sits in a new transaction that rollback undoes, and one row remains.
        statement.execute("insert into t (name) values ('a'); commit");
        statement.executeUpdate("insert into t (name) values ('b')");
        connection.rollback();
        assertEquals(1, count());
    }

    @Test
    void generatedKeys() throws SQLException {
        // The key set names its column IDENTITYCOL and holds 1, the first identity value.
        assertEquals(1, statement.executeUpdate("insert into t (name) values ('a')", Statement.RETURN_GENERATED_KEYS));
        ResultSet keys = statement.getGeneratedKeys();
        assertTrue(keys.next());
        assertEquals("IDENTITYCOL", keys.getMetaData().getColumnName(1));
        assertEquals(1, keys.getLong(1));
        PreparedStatement insert = connection.prepareStatement("insert into t (name) values (?)",
                Statement.RETURN_GENERATED_KEYS);
        insert.setString(1, "b");
        assertEquals(1, insert.executeUpdate());
        keys = insert.getGeneratedKeys();
        assertTrue(keys.next());
        assertEquals(2, keys.getLong(1));
        // Requesting keys by column name returns those columns of the inserted row, id 3 and name
        // c, as a single row.
        assertEquals(1, statement.executeUpdate("insert into t (name) values ('c')", new String[] {"id", "name"}));
        keys = statement.getGeneratedKeys();
        assertTrue(keys.next());
        assertEquals(3, keys.getInt(1));
        assertEquals("c", keys.getString(2));
        assertFalse(keys.next());
    }

    @Test
    void describeBeforeExecution() throws SQLException {
        // Table t is empty here, and the metadata has to come back before any execution.
        PreparedStatement select = connection.prepareStatement("select id, name from t where id > ?");
        ResultSetMetaData columns = select.getMetaData();
        assertEquals(2, columns.getColumnCount());
        // The column name comes back upper-cased as NAME.
        assertEquals("NAME", columns.getColumnName(2));
        assertEquals(Types.VARCHAR, columns.getColumnType(2));
        ParameterMetaData parameters = select.getParameterMetaData();
        assertEquals(1, parameters.getParameterCount());
        // INTEGER matches the id column that the parameter is compared with.
        assertEquals(Types.INTEGER, parameters.getParameterType(1));
        select.setInt(1, 0);
        assertFalse(select.executeQuery().next());
        // Describing against a missing table fails, and the select 5 that follows shows the
        // connection still works.
        assertThrows(SQLException.class, () -> connection.prepareStatement("select * from nope where id = ?").getMetaData());
        ResultSet five = statement.executeQuery("select 5");
        assertTrue(five.next());
        assertEquals(5, five.getInt(1));
    }

    /**
     * Cross-joins 100000 by 100000 rows, ten billion in all, which takes long enough to outrun
     * both the one-second timeout and the half-second cancel.
     */
    static final String LONG_QUERY = "select count(*) from system_range(1, 100000) a, system_range(1, 100000) b";

    @Test
    void queryTimeoutAndCancelGiveHY008() throws Exception {
        // The timeout is set on statement only; other has none, so its failure can come only from
        // cancel.
        statement.setQueryTimeout(1);
        SQLException e = assertThrows(SQLException.class, () -> statement.executeQuery(LONG_QUERY));
        assertEquals("HY008", e.getSQLState());
        // A timed-out query reports HY008 with code 6078, not the HYT00 seen for a timed-out
        // batch.
        assertEquals(6078, e.getErrorCode());
        Statement other = connection.createStatement();
        // Cancels other from a second thread after 500 ms, while the main thread is blocked in
        // executeQuery.
        Thread canceller = new Thread(() -> {
            try {
                Thread.sleep(500);
                other.cancel();
            } catch (Exception ignored) {
            }
        });
        canceller.start();
        assertEquals("HY008", assertThrows(SQLException.class, () -> other.executeQuery(LONG_QUERY)).getSQLState());
        // join waits for the canceller to finish. count() then succeeding shows the connection
        // still answers after both interruptions.
        canceller.join();
        assertEquals(0, count());
    }
}
