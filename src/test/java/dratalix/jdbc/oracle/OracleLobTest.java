/*
 * Reads CLOB, BLOB, XMLTYPE, object, VARRAY and nested-table values through the driver, both from
 * a table filled once in startStandIn over one shared connection and from a call's OUT parameters.
 * Row 1 holds every kind of value. Row 2 holds a short CLOB, row 3 only its id, so every other
 * column is NULL, and row 4 a shape whose two attributes are NULL. The main test walks the rows in
 * id order. The date test opens a connection of its own and puts the default time zone back when
 * it ends.
 */
package dratalix.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gartetec.jdbc.oracle.XmlLobAccessor;
import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.jdbc.oraclebase.OracleResultSet;
import standin.OracleStandIn;

class OracleLobTest {

    /**
     * 100000 characters; position p, counted from 1, holds the digit (p - 1) mod 10.
     */
    static final String BIG = "0123456789".repeat(10000);
    static OracleStandIn standIn;
    /**
     * Opened once and shared by the tests that read the filled table; only stopStandIn closes it.
     */
    static Connection connection;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = OracleStandIn.start(0);
        Class.forName("dratalix.jdbc.oracle.OracleDriver");
        connection = DriverManager.getConnection("jdbc:dratalix:oracle://localhost:" + standIn.getPort() + ";SID=lobs",
                "scott", "tiger");
        try (Statement statement = connection.createStatement()) {
            statement.execute("create type point as object (x number(10), label varchar2(20))");
            statement.execute("create type numbers as varray(10) of number");
            statement.execute("create type points as table of point");
            statement.execute("create type shape as object (origin point, sizes numbers)");
            statement.execute("create table lobs (id number(3), c clob, b blob, x xmltype, p point, n numbers, ps points,"
                    + " sh shape)");
            PreparedStatement insert = connection.prepareStatement("insert into lobs (id, c, b) values (?, ?, ?)");
            insert.setInt(1, 1);
            // CLOB and BLOB go in as a reader and a stream; the other columns of row 1 are filled
            // by the update below.
            insert.setClob(2, new StringReader(BIG));
            insert.setBlob(3, new ByteArrayInputStream(new byte[] {1, 2, 3}));
            insert.executeUpdate();
            statement.executeUpdate("update lobs set x = xmltype('<a>hi</a>'), p = point(7, 'seven'),"
                    + " n = numbers(1, 2.5, null), ps = points(point(1, 'one'), null, point(3, null)),"
                    + " sh = shape(point(2, 'two'), numbers(4)) where id = 1");
            statement.executeUpdate("insert into lobs (id, sh) values (4, shape(null, null))");
            statement.executeUpdate("insert into lobs (id, c) values (2, 'short')");
            statement.executeUpdate("insert into lobs (id) values (3)");
            // Defines the routine lob_of called in readsTheSameValuesAsOutputsOfACall: it returns
            // the c, p and n columns of the row with the given id, which the call reads as its OUT
            // parameters 2 to 4.
            statement.execute("CREATE ALIAS lob_of AS $$ java.sql.ResultSet lobOf(java.sql.Connection conn, int id,"
                    + " String c, String p, String n) throws java.sql.SQLException { java.sql.PreparedStatement s ="
                    + " conn.prepareStatement(\"SELECT c, p, n FROM lobs WHERE id = ?\"); s.setInt(1, id);"
                    + " return s.executeQuery(); } $$");
        }
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        connection.close();
        standIn.close();
    }

    @Test
    void readsLargeAndStructuredValuesAsInserted() throws Exception {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("select * from lobs order by id")) {
            rows.next();
            assertEquals(BIG, rows.getString("C"));
            Clob clob = rows.getClob("C");
            assertEquals(100000, clob.length());
            // By the rule on BIG, positions 99 to 102 hold 8, 9, 0 and 1.
            assertEquals("8901", clob.getSubString(99, 4));
            try (Reader reader = rows.getCharacterStream("C")) {
                java.io.StringWriter text = new java.io.StringWriter();
                reader.transferTo(text);
                assertEquals(BIG, text.toString());
            }
            Blob blob = rows.getBlob("B");
            // Five bytes asked for from position 2 of a three-byte value give the two that remain.
            assertArrayEquals(new byte[] {2, 3}, blob.getBytes(2, 5));
            assertArrayEquals(new byte[] {1, 2, 3}, rows.getBinaryStream("B").readAllBytes());
            assertEquals("<a>hi</a>", rows.getString("X"));
            assertEquals("<a>hi</a>", rows.getSQLXML("X").getString());
            // getObject on the XMLTYPE column yields a Clob.
            assertEquals("<a>hi</a>", ((Clob) rows.getObject("X")).getSubString(1, 9));
            Struct point = (Struct) rows.getObject("P");
            assertEquals("POINT", point.getSQLTypeName());
            assertArrayEquals(new Object[] {BigDecimal.valueOf(7), "seven"}, point.getAttributes());
            Array numbers = rows.getArray("N");
            assertEquals("NUMBER", numbers.getBaseTypeName());
            // A null element of the VARRAY stays a null entry in the array.
            assertArrayEquals(new Object[] {BigDecimal.ONE, new BigDecimal("2.5"), null}, (Object[]) numbers.getArray());
            // Each row of this result set holds the element's 1-based index in column 1 and the
            // element in column 2.
            ResultSet elements = numbers.getResultSet();
            assertTrue(elements.next());
            assertEquals(1, elements.getInt(1));
            assertEquals("1", elements.getString(2));
            elements.close();
            Object[] points = (Object[]) rows.getArray("PS").getArray();
            assertArrayEquals(new Object[] {BigDecimal.ONE, "one"}, ((Struct) points[0]).getAttributes());
            assertNull(points[1]);
            assertArrayEquals(new Object[] {BigDecimal.valueOf(3), null}, ((Struct) points[2]).getAttributes());
            // In a nested object, an object attribute comes back as a Struct and a collection
            // attribute as an Array.
            Object[] shape = ((Struct) rows.getObject("SH")).getAttributes();
            assertArrayEquals(new Object[] {BigDecimal.valueOf(2), "two"}, ((Struct) shape[0]).getAttributes());
            assertArrayEquals(new Object[] {BigDecimal.valueOf(4)}, (Object[]) ((Array) shape[1]).getArray());
            rows.next();
            // Asking for ten characters of "short" returns its five.
            assertEquals("short", rows.getClob("C").getSubString(1, 10));
            rows.next();
            // Row 3 holds only its id, so each other column is NULL, and wasNull confirms it after
            // every read.
            for (String column : new String[] {"C", "B", "X", "P", "N", "PS", "SH"}) {
                assertNull(rows.getObject(column));
                assertTrue(rows.wasNull());
            }
            assertNull(rows.getClob("X"));
            rows.next();
            // Row 4's shape is itself non-null, unlike row 3's, and carries two NULL attributes.
            assertArrayEquals(new Object[] {null, null}, ((Struct) rows.getObject("SH")).getAttributes());
            assertEquals(6008, assertThrows(SQLException.class, () -> rows.getArray("ID")).getErrorCode());
        }
    }

    /**
     * An XMLTYPE value with no type descriptor reads as untyped; a reply cut short in its body is an error.
     */
    @Test
    void readsXmlWithNoTypeDescriptorAndFailsOnACutReply() throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("select x from lobs where id = 1")) {
            rows.next();
            // Takes the accessor of column 1 straight from OracleResultSet.values and clears its
            // type info before reading.
            XmlLobAccessor value = (XmlLobAccessor) rows.unwrap(OracleResultSet.class).values[0];
            value.setTypeInfo(null);
            assertEquals("<a>hi</a>", rows.getString(1));
            assertEquals("<a>hi</a>", ((Clob) rows.getObject(1)).getSubString(1, 9));
            byte[] cut = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 9, '<'};
            // readInto is driven directly with a ResponseReader built over fixed bytes and null as
            // its first argument.
            assertThrows(SQLException.class, () -> value.readInto(new ResponseReader(null, cut)));
        }
    }

    @Test
    void readsDateAttributesInAnyPairOfZones() throws SQLException {
        // The default zone is saved here and put back in finally, whatever the test does.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try (Connection kolkata = DriverManager.getConnection("jdbc:dratalix:oracle://localhost:" + standIn.getPort()
                + ";SID=lobs", "scott", "tiger"); Statement statement = kolkata.createStatement()) {
            // The connection is opened under Kolkata's default zone, UTC+5:30, while the insert
            // and the read run under UTC; a DATE attribute shifted by either zone would move by
            // five and a half hours, so it must read back unchanged.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            statement.execute("create type addr as object (street varchar2(20), zip number(5), since date)");
            statement.execute("create table addrs (a addr)");
            PreparedStatement insert = kolkata.prepareStatement("insert into addrs values (addr(?, ?, ?))");
            insert.setString(1, "Main St 1");
            insert.setInt(2, 12345);
            insert.setTimestamp(3, Timestamp.valueOf("2010-05-06 00:00:00"));
            insert.executeUpdate();
            ResultSet rows = statement.executeQuery("select a from addrs");
            rows.next();
            assertEquals(Timestamp.valueOf("2010-05-06 00:00:00"), ((Struct) rows.getObject(1)).getAttributes()[2]);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void readsTheSameValuesAsOutputsOfACall() throws SQLException {
        // Binds id 1; OUT parameters 2 to 4 are typed CLOB, STRUCT POINT and ARRAY NUMBERS to
        // match the columns lob_of returns.
        CallableStatement call = connection.prepareCall("{call lob_of(?, ?, ?, ?)}");
        call.setInt(1, 1);
        call.registerOutParameter(2, Types.CLOB);
        call.registerOutParameter(3, Types.STRUCT, "POINT");
        call.registerOutParameter(4, Types.ARRAY, "NUMBERS");
        call.execute();
        assertEquals(BIG, call.getClob(2).getSubString(1, 100000));
        assertEquals("seven", ((Struct) call.getObject(3)).getAttributes()[1]);
        // NUMBERS(1, 2.5, null) has three elements, the null included.
        assertEquals(3, ((Object[]) call.getArray(4).getArray()).length);
        // A CLOB OUT parameter read as a Blob fails with the same code 6008 as getArray on a
        // NUMBER column.
        assertEquals(6008, assertThrows(SQLException.class, () -> call.getBlob(2)).getErrorCode());
    }
}
