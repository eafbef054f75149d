/*
 * Exercises CallableStatement in the Oracle driver against an OracleStandIn server, using one
 * connection that startStandIn opens and every test shares. First it declares three procedures
 * with CREATE ALIAS, each with Java source between $$ marks. describe_it returns a row of doubled
 * (amount times 2), text (label plus "!") and later (at plus one hour), and the tests read output
 * parameters 4 to 6 with those values. twice doubles a decimal, and rows_and_total returns the
 * numbers 1 to upto together with their sum. The tests call by index and by name, read outputs
 * through many getters, and check the error codes that misuse produces.
 */
package dratalix.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.OracleStandIn;

class OracleCallTest {

    static OracleStandIn standIn;
    static Connection connection;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = OracleStandIn.start(0);
        Class.forName("dratalix.jdbc.oracle.OracleDriver");
        connection = DriverManager.getConnection("jdbc:dratalix:oracle://localhost:" + standIn.getPort() + ";SID=calls",
                "scott", "tiger");
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE ALIAS describe_it AS $$ java.sql.ResultSet describeIt(java.sql.Connection conn,"
                    + " int amount, String label, java.sql.Timestamp at, Integer doubled, String text, java.sql.Timestamp later)"
                    + " throws java.sql.SQLException { java.sql.PreparedStatement p = conn.prepareStatement("
                    + "\"SELECT CAST(? AS NUMBER(10)) AS doubled, ? AS text, CAST(? AS TIMESTAMP) AS later\");"
                    + " p.setInt(1, amount * 2); p.setString(2, label == null ? null : label + '!');"
                    + " p.setTimestamp(3, at == null ? null : new java.sql.Timestamp(at.getTime() + 3600000));"
                    + " return p.executeQuery(); } $$");
            statement.execute("CREATE ALIAS twice AS $$ java.math.BigDecimal twice(java.math.BigDecimal x) {"
                    + " return x == null ? null : x.add(x); } $$");
            statement.execute("CREATE ALIAS rows_and_total AS $$ java.sql.ResultSet rowsAndTotal(java.sql.Connection conn,"
                    + " int upto, Integer total) throws java.sql.SQLException { java.sql.PreparedStatement p = conn.prepareStatement("
                    + "\"SELECT x AS n, CAST(? AS INTEGER) AS total FROM system_range(1, ?)\"); p.setInt(1, upto * (upto + 1) / 2);"
                    + " p.setInt(2, upto); return p.executeQuery(); } $$");
        }
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        connection.close();
        standIn.close();
    }

    @Test
    void callsByIndexAgainWithOtherValues() throws SQLException {
        // The six markers map to amount, label, at, doubled, text and later; the Connection
        // argument has no marker.
        CallableStatement call = connection.prepareCall("{call describe_it(?, ?, ?, ?, ?, ?)}");
        call.registerOutParameter(4, Types.INTEGER);
        call.registerOutParameter(5, Types.VARCHAR);
        call.registerOutParameter(6, Types.TIMESTAMP);
        for (int i = 1; i <= 2; i++) {
            call.setInt(1, 10 * i);
            call.setString(2, "run " + i);
            call.setTimestamp(3, Timestamp.valueOf("2024-05-0" + i + " 10:00:00"));
            assertFalse(call.execute());
            assertEquals(20 * i, call.getInt(4));
            // getObject on the INTEGER output gives a BigDecimal: 20, then 40.
            assertEquals(new BigDecimal(20 * i), call.getObject(4));
            assertEquals("run " + i + "!", call.getString(5));
            assertFalse(call.wasNull());
            assertEquals(Timestamp.valueOf("2024-05-0" + i + " 11:00:00"), call.getTimestamp(6));
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Through a UTC calendar, the instant seen in UTC shows the same wall-clock 11:00.
            assertEquals(Timestamp.valueOf("2024-05-0" + i + " 11:00:00").toLocalDateTime(),
                    call.getTimestamp(6, utc).toInstant().atZone(utc.getTimeZone().toZoneId()).toLocalDateTime());
        }
        // Only the label becomes null; amount and at keep their values from the second pass. text
        // is then null, and getInt on it gives 0.
        call.setNull(2, Types.VARCHAR);
        call.execute();
        assertNull(call.getString(5));
        assertTrue(call.wasNull());
        assertEquals(0, call.getInt(5));
        CallableStatement function = connection.prepareCall("{? = call twice(?)}");
        function.registerOutParameter(1, Types.NUMERIC, 2);
        function.setBigDecimal(2, new BigDecimal("1.25"));
        function.execute();
        // 1.25 doubled is 2.50 at scale 2, but getNString gives "2.5".
        assertEquals(new BigDecimal("2.50"), function.getBigDecimal(1, 2));
        assertEquals(2.5, function.getDouble(1));
        assertEquals("2.5", function.getNString(1));
    }

    @Test
    void callsByNameWithEveryKindOfSetter() throws Exception {
        CallableStatement call = connection.prepareCall("{call describe_it(?, ?, ?, ?, ?, ?)}");
        // Names are the Java parameter names of describe_it.
        call.setObject("amount", 21, Types.INTEGER);
        // The length 8 cuts the reader to "streamed", so text is "streamed!", 9 characters.
        call.setCharacterStream("label", new StringReader("streamed and cut"), 8);
        call.setTimestamp("at", Timestamp.valueOf("2024-05-01 10:00:00"));
        call.registerOutParameter("doubled", Types.NUMERIC, 0);
        call.registerOutParameter("text", Types.CLOB);
        call.registerOutParameter("later", Types.TIMESTAMP);
        call.execute();
        assertEquals(42L, call.getLong("doubled"));
        assertEquals("streamed!", call.getString("text"));
        // getSubString asks for 20 characters and gets all 9.
        assertEquals("streamed!", call.getClob("text").getSubString(1, 20));
        assertEquals("streamed!", call.getNClob("text").getSubString(1, 20));
        assertEquals("streamed!", call.getSQLXML("text").getString());
        char[] chars = new char[20];
        assertEquals(9, call.getCharacterStream("text").read(chars));
        assertEquals(Timestamp.valueOf("2024-05-01 11:00:00"), call.getObject("later"));
        // getDate on the TIMESTAMP output keeps only its date.
        assertEquals(java.sql.Date.valueOf("2024-05-01"), call.getDate("later"));
        // With scale 0, doubled comes back 4, so amount reached the method as 2.
        call.setObject("amount", new BigDecimal("1.5"), Types.DECIMAL, 0);
        call.setNull("label", Types.VARCHAR);
        // A null at makes later null, and wasNull reports it.
        call.setObject("at", null, Types.TIMESTAMP);
        call.execute();
        assertEquals(4, call.getInt("doubled"));
        assertNull(call.getTimestamp("later"));
        assertTrue(call.wasNull());
        assertTrue(call.isWrapperFor(CallableStatement.class));
        assertSame(call, call.unwrap(CallableStatement.class));
        assertThrows(SQLException.class, () -> call.unwrap(Connection.class));
    }

    @Test
    void outputsComeAfterTheRowsACallSelects() throws SQLException {
        CallableStatement call = connection.prepareCall("{call rows_and_total(?, ?)}");
        call.setInt(1, 30);
        call.registerOutParameter(2, Types.INTEGER);
        // With 30 rows and fetch size 4, execute returns true. Reading output 2 while the rows are
        // open gives 465, closes the rows and leaves warning 6084.
        call.setFetchSize(4);
        assertTrue(call.execute());
        ResultSet rows = call.getResultSet();
        assertTrue(rows.next());
        assertEquals(1, rows.getInt("N"));
        assertEquals(465, call.getInt(2));
        assertEquals(6084, call.getWarnings().getErrorCode());
        assertTrue(rows.isClosed());
        // On the second run, getMoreResults returns false and output 2 can still be read as 465.
        assertTrue(call.execute());
        assertFalse(call.getMoreResults());
        assertEquals(465, call.getInt(2));
    }

    @Test
    void outputRulesAndErrors() throws SQLException {
        CallableStatement call = connection.prepareCall("{call describe_it(?, ?, ?, ?, ?, ?)}");
        call.registerOutParameter(4, Types.INTEGER);
        // Reading an output before any execute gives 6025.
        assertEquals(6025, assertThrows(SQLException.class, () -> call.getInt(4)).getErrorCode());
        // Index 9 is beyond the six markers, and an unknown name gets the same 6010.
        SQLException unknown = assertThrows(SQLException.class, () -> call.getString(9));
        assertEquals(6010, unknown.getErrorCode());
        assertEquals("07009", unknown.getSQLState());
        assertEquals(6010, assertThrows(SQLException.class, () -> call.getString("nosuch")).getErrorCode());
        call.setInt(1, 3);
        call.setString(2, "in");
        // getString on an input marker returns the value just set.
        assertEquals("in", call.getString(2));
        assertEquals(6092, assertThrows(SQLException.class, call::executeBatch).getErrorCode());
        assertEquals(6137, assertThrows(SQLException.class, () -> call.getRowId(4)).getErrorCode());
        CallableStatement batch = connection.prepareCall("{? = call twice(?)}");
        // Executing twice with only marker 2 set gives 6550.
        assertEquals(6550, assertThrows(SQLException.class, () -> {
            batch.setInt(2, 1);
            batch.execute();
        }).getErrorCode());
        batch.clearParameters();
        // After clearParameters, marker 2 reads as 6010, the same code as an unknown index.
        assertEquals(6010, assertThrows(SQLException.class, () -> batch.getInt(2)).getErrorCode());
        call.close();
        assertEquals(6009, assertThrows(SQLException.class, () -> call.getInt(4)).getErrorCode());
    }
}
