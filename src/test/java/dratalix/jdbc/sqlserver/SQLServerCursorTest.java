/*
 * Checks scrolling and updating of result sets. Each test connects with server-side updatable
 * cursors turned on and fills table six with ids 1 to 6, named a to f. In an id-ordered read the
 * row number, id and letter therefore line up, and assertRow checks position and content together
 * on that basis. One test reconnects with selectMethod=direct to repeat such moves; the last test
 * changes rows through an updatable cursor and reads the table back.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Scrollable and updatable results through server cursors, against the stand-in.
 */
class SQLServerCursorTest extends StandInTest {

    @BeforeEach
    void createTables() throws SQLException {
        connect(";useServerSideUpdatableCursors=true");
        statement.execute("create table six (id int primary key, name varchar(10))");
        statement.execute("insert into six values (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e'), (6, 'f')");
    }

    /**
     * Holds only while the row number equals the id, as in an id-ordered read of the table or on
     * rows whose position no change has shifted.
     */
    static void assertRow(ResultSet rs, int row, String name) throws SQLException {
        assertEquals(row, rs.getRow());
        assertEquals(row, rs.getInt(1));
        assertEquals(name, rs.getString(2));
    }

    @Test
    void scrollInsensitivePositions() throws SQLException {
        ResultSet rs = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                .executeQuery("select id, name from six order by id");
        // Through six rows: last is row 6, absolute(2) is row 2, relative(2) moves to row 4, and
        // previous moves to row 3.
        assertTrue(rs.last());
        assertRow(rs, 6, "f");
        assertTrue(rs.isLast());
        assertTrue(rs.absolute(2));
        assertRow(rs, 2, "b");
        assertTrue(rs.relative(2));
        assertRow(rs, 4, "d");
        assertTrue(rs.previous());
        assertRow(rs, 3, "c");
        assertTrue(rs.first());
        assertTrue(rs.isFirst());
        assertRow(rs, 1, "a");
        // previous from the first row returns false and leaves the cursor before the first row
        // instead of throwing.
        assertFalse(rs.previous());
        assertTrue(rs.isBeforeFirst());
        rs.afterLast();
        assertTrue(rs.isAfterLast());
        // After the last row, getRow reports 0 because no row is current; previous from there
        // lands on row 6.
        assertEquals(0, rs.getRow());
        assertTrue(rs.previous());
        assertRow(rs, 6, "f");
        assertFalse(rs.next());
        rs.beforeFirst();
        assertTrue(rs.next());
        assertRow(rs, 1, "a");
    }

    @Test
    void directSelectMethodPositionsOnTheClient() throws SQLException {
        reconnect(";selectMethod=direct");
        ResultSet rs = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                .executeQuery("select id, name from six order by id");
        assertTrue(rs.next());
        // From row 1, relative(2) moves to row 3.
        assertTrue(rs.relative(2));
        assertRow(rs, 3, "c");
        // A negative absolute counts back from the end: -1 is row 6, so -2 is row 5.
        assertTrue(rs.absolute(-2));
        assertRow(rs, 5, "e");
        assertTrue(rs.last());
        assertTrue(rs.isLast());
        assertRow(rs, 6, "f");
        assertTrue(rs.first());
        assertFalse(rs.previous());
        assertTrue(rs.isBeforeFirst());
        // With only 6 rows, absolute(7) returns false and leaves the cursor after the last row.
        assertFalse(rs.absolute(7));
        assertTrue(rs.isAfterLast());
    }

    @Test
    void updatableCursorChangesRows() throws SQLException {
        // The parameter condition id > 0 selects all six rows. The concurrency check confirms the
        // requested CONCUR_UPDATABLE was kept, not lowered.
        PreparedStatement select = connection.prepareStatement("select id, name from six where id > ?",
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        select.setInt(1, 0);
        ResultSet rs = select.executeQuery();
        assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
        // Row 2 is renamed B in place, and the change shows on the same row.
        rs.absolute(2);
        rs.updateString("name", "B");
        rs.updateRow();
        assertRow(rs, 2, "B");
        // Inserts id 7 named g from the insert row; moveToCurrentRow then returns to row 2.
        rs.moveToInsertRow();
        rs.updateInt(1, 7);
        rs.updateString(2, "g");
        rs.insertRow();
        rs.moveToCurrentRow();
        // Position 3 still holds id 3, and that row is deleted.
        rs.absolute(3);
        rs.deleteRow();
        rs.close();
        rs = statement.executeQuery("select id, name from six order by id");
        StringBuilder rows = new StringBuilder();
        while (rs.next()) {
            rows.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
        }
        // Id 3 is gone, id 2 is renamed, and id 7 is added, appearing last in id order.
        assertEquals("1a 2B 4d 5e 6f 7g ", rows.toString());
    }
}
