/*
 * Checks two row sources over the same Oracle-protocol connection: ResultSetMetaDataAdapter, which
 * reads a live ResultSet and honours skipRows and maxRows, and NestedCursorMetaData, which reads
 * rows held earlier in NestedCursorRow objects inside an ObjectList. It also checks which part of
 * an SqlNode tree SqlTextBuilder renders as text. The class setup starts an OracleStandIn and
 * connects through the driver loaded by Class.forName. It unwraps the BaseConnection that every
 * source and builder needs and creates table r with five rows. All tests share that connection and
 * table, and the teardown closes the connection before the server.
 */
package gartetec.jdbc.oraclebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gartetec.oracleutil.ObjectList;
import standin.OracleStandIn;

class RowSourceTest {

    static OracleStandIn standIn;
    static Connection connection;
    static BaseConnection base;

    @BeforeAll
    static void connect() throws Exception {
        standIn = OracleStandIn.start(0);
        Class.forName("dratalix.jdbc.oracle.OracleDriver");
        connection = DriverManager.getConnection("jdbc:dratalix:oracle://localhost:" + standIn.getPort() + ";SID=rows",
                "scott", "tiger");
        // Every source and builder below takes this unwrapped BaseConnection next to its rows, so
        // it is fetched once and shared by all tests.
        base = connection.unwrap(BaseConnection.class);
        try (Statement statement = connection.createStatement()) {
            statement.execute("create table r (id number(5), name nvarchar2(10), bits raw(4))");
            statement.execute("insert into r values (1, 'one', X'01'), (2, 'two', X'0203'), (3, 'three', X'040506'), "
                    + "(4, 'four', X'07'), (5, 'five', X'08')");
        }
    }

    @AfterAll
    static void close() throws Exception {
        connection.close();
        standIn.close();
    }

    /**
     * skipRows 3 starts at the third row, maxRows 2 stops after the fourth.
     */
    @Test
    void resultSetRowsWithSkipAndMaximumRows() throws SQLException {
        ResultSet rows = connection.createStatement().executeQuery("select id, name, bits from r order by id");
        ResultSetMetaDataAdapter source = new ResultSetMetaDataAdapter(rows, base);
        source.skipRows = 3;
        source.maxRows = 2;
        // Columns are numbered from 0 here, unlike JDBC's ResultSet: 0 is id, 1 is name and 2 is
        // bits. The number column is expected to report UTF-8 and the NVARCHAR2 column UTF-16BE.
        assertEquals(3, source.getColumnCount());
        assertEquals("UTF-8", source.getCharsetName(0));
        assertEquals("UTF-16BE", source.getCharsetName(1));
        assertTrue(source.next());
        assertEquals(3, source.getInt(0));
        assertEquals("three", source.getString(1));
        byte[] buf = new byte[4];
        // Row 3's bits are 04 05 06, and offsets are 0-based. Reading from offset 1 copies 05 06,
        // so the call returns 2 and buf[0] is 5. An offset past the end, such as 9, copies nothing
        // and returns 0 instead of failing.
        assertEquals(2, source.getBytesInto(2, 1, buf, 0, 4));
        assertEquals(5, buf[0]);
        assertEquals(0, source.getBytesInto(2, 9, buf, 0, 4));
        // Reading the name column as chars is expected to fail with vendor error 6174 rather than
        // return characters.
        assertEquals(6174, assertThrows(SQLException.class, () -> source.getChars(1, 0, new char[4], 0, 4)).getErrorCode());
        assertTrue(source.next());
        assertEquals(4, source.getLong(0));
        // The third next() returns false even though id 5 is still in the result, because maxRows
        // has run out.
        assertFalse(source.next());
        rows.close();
    }

    @Test
    void heldRowsFromTheFirstRowOn() throws SQLException {
        ObjectList held = new ObjectList();
        try (ResultSet rows = connection.createStatement().executeQuery("select id, name from r where id < 3 order by id")) {
            while (rows.next()) {
                // Each NestedCursorRow takes the cursor's current row while the cursor is still
                // open. The ResultSet is closed before the source reads the rows, so the held
                // values must outlive it.
                held.add(new NestedCursorRow((OracleResultSet) rows));
            }
        }
        NestedCursorMetaData source = new NestedCursorMetaData(held, base);
        assertEquals(2, source.getColumnCount());
        // The metadata comes from the held rows: id, a number(5) column, reports Types.NUMERIC,
        // and the same value reads both as a BigDecimal and as an int.
        assertEquals(Types.NUMERIC, source.getColumnType(0));
        assertTrue(source.next());
        assertEquals(new BigDecimal(1), source.getBigDecimal(0));
        assertEquals("one", source.getString(1));
        assertTrue(source.next());
        assertEquals(2, source.getInt(0));
        assertFalse(source.next());
    }

    /**
     * Held rows keep their LONG and XMLTYPE values; the bytes of a NULL copy none.
     */
    @Test
    void heldRowsKeepLongAndXmlValuesAndNullBytesCopyNone() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("create table held (l long, x xmltype, bits raw(4))");
            statement.executeUpdate("insert into held values ('long text', xmltype('<a>hi</a>'), null)");
            ObjectList held = new ObjectList();
            ResultSet rows = statement.executeQuery("select l, x, bits from held");
            assertTrue(rows.next());
            held.add(new NestedCursorRow((OracleResultSet) rows));
            // An adapter over the still-open cursor reports 0 bytes for the NULL raw column. The
            // held copy is expected to give the same 0 further down.
            assertEquals(0, new ResultSetMetaDataAdapter(rows, base).getBytesInto(2, 0, new byte[4], 0, 4));
            rows.close();
            NestedCursorMetaData source = new NestedCursorMetaData(held, base);
            assertTrue(source.next());
            assertEquals("long text", source.getString(0));
            assertEquals("<a>hi</a>", source.getString(1));
            assertEquals(0, source.getBytesInto(2, 0, new byte[4], 0, 4));
        }
    }

    @Test
    void textOfTheNodeAfterTheFirstChildren() {
        SqlNode where = new SqlNode(1, null, new SqlNode(2, "a"), new SqlNode(3, "="), new SqlNode(4, "1"));
        // For the tree of kind 8209, the builder renders only the children of the third child,
        // joined by spaces, and leaves out that node's own null text, which gives "a = 1".
        SqlNode delete = new SqlNode(8209, null, new SqlNode(5, "DELETE"), new SqlNode(6, "t"), where);
        assertEquals("a = 1", new SqlTextBuilder(delete, base).toStringBuilder().toString());
        // For kind 8210 it renders the fifth child, including that node's own text "WHERE", and
        // skips the SELECT ... FROM part.
        SqlNode select = new SqlNode(8210, null, new SqlNode(5, "SELECT"), new SqlNode(6, "x"), new SqlNode(7, "FROM"),
                new SqlNode(6, "t"), new SqlNode(1, "WHERE", new SqlNode(2, "b"), new SqlNode(3, "IS NULL")));
        assertEquals("WHERE b IS NULL", new SqlTextBuilder(select, base).toStringBuilder().toString());
    }
}
