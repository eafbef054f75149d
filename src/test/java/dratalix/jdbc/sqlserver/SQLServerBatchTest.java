/*
 * Checks batch execution and bulk load through the driver. Each test first connects and creates
 * table b, whose id is an int primary key. Plain and prepared batches must report one update count
 * per entry. A key clash or a timeout must surface as a BatchUpdateException that carries partial
 * counts, and a procedure call must refuse batching. The bulk tests read a CSV file through
 * CsvRows, a RowSource subclass, and load it into table items, with log and reject files kept in a
 * temporary directory.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gartetec.jdbc.base.BaseConnectionInternal;
import gartetec.jdbc.extensions.DDBulkLoad;
import gartetec.jdbc.sqlserverbase.RowSource;
import gartetec.jdbc.sqlserverbase.TimestampSource;

/**
 * Batches and bulk load against the stand-in.
 */
class SQLServerBatchTest extends StandInTest {

    /**
     * Runs before every test, so each test starts connected, with an empty option string, and with
     * table b in place.
     */
    @BeforeEach
    void createTables() throws SQLException {
        connect("");
        statement.execute("create table b (id int primary key, name varchar(10))");
    }

    /**
     * Reads the one row of count(*): an aggregate without group by always yields exactly one row,
     * so the result of next is not checked.
     */
    int count() throws SQLException {
        ResultSet rs = statement.executeQuery("select count(*) from b");
        rs.next();
        return rs.getInt(1);
    }

    /**
     * Queues one insert per id, naming each row "n" plus the id, so ids 1, 2 give (1, n1) and (2,
     * n2). Duplicate ids are queued as given. The statement is returned unexecuted, so the caller
     * decides when executeBatch runs.
     */
    PreparedStatement insertBatch(int... ids) throws SQLException {
        PreparedStatement insert = connection.prepareStatement("insert into b (id, name) values (?, ?)");
        for (int id : ids) {
            insert.setInt(1, id);
            insert.setString(2, "n" + id);
            insert.addBatch();
        }
        return insert;
    }

    @Test
    void statementBatchGivesEachCount() throws SQLException {
        // Seeds two rows named x so that the later update has two rows to change.
        statement.execute("insert into b values (1, 'x'), (2, 'x')");
        statement.addBatch("insert into b values (3, 'y')");
        statement.addBatch("update b set name = 'z' where name = 'x'");
        statement.addBatch("delete from b where id = 3");
        // The counts follow the entries: the insert adds id 3 (1), the update renames ids 1 and 2
        // (2), and the delete removes id 3 (1). That leaves 2 rows.
        assertArrayEquals(new int[] {1, 2, 1}, statement.executeBatch());
        assertEquals(2, count());
    }

    @Test
    void preparedBatchGivesEachCount() throws SQLException {
        assertArrayEquals(new int[] {1, 1, 1, 1, 1}, insertBatch(1, 2, 3, 4, 5).executeBatch());
        assertEquals(5, count());
    }

    @Test
    void failingRowIsExecuteFailed() throws SQLException {
        // Ids 1, 1, 2: the second insert repeats primary key 1.
        BatchUpdateException e = assertThrows(BatchUpdateException.class, () -> insertBatch(1, 1, 2).executeBatch());
        // The batch carries on past the clash: entry two is EXECUTE_FAILED, entry three still
        // inserts id 2, and 2 rows remain. 23505 is the standard SQLSTATE for a unique-constraint
        // violation.
        assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
        assertEquals("23505", e.getSQLState());
        assertEquals(2, count());
    }

    @Test
    void queryTimeoutStopsTheBatch() throws SQLException {
        // The second parameter sets each entry's cost: a cross join of 1 by 100000 rows finishes
        // quickly, 100000 by 100000 does not. The count(*) subquery collapses either one to a
        // single inserted row.
        PreparedStatement insert = connection.prepareStatement("insert into b (id, name) select ?, 'n' from"
                + " (select count(*) from system_range(1, ?) x, system_range(1, 100000) y)");
        insert.setQueryTimeout(1);
        for (int id = 1; id <= 3; id++) {
            insert.setInt(1, id);
            // Only entry 2 gets the large range, so only that entry can outrun the one-second
            // timeout.
            insert.setInt(2, id == 2 ? 100000 : 1);
            insert.addBatch();
        }
        BatchUpdateException e = assertThrows(BatchUpdateException.class, insert::executeBatch);
        assertEquals("HYT00", e.getSQLState());
        // Unlike a key clash, a timeout ends the batch: the counts array holds two entries, entry
        // three never runs, and only id 1 is stored. HYT00 is the timeout-expired SQLSTATE.
        assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED}, e.getUpdateCounts());
        assertEquals(1, count());
    }

    @Test
    void procedureCallCannotBeBatched() throws SQLException {
        // Adding the call to a batch is accepted; the rejection, with code 6053, comes only when
        // executeBatch runs.
        CallableStatement call = connection.prepareCall("{call p(?)}");
        call.setInt(1, 1);
        call.addBatch();
        assertEquals(6053, assertThrows(SQLException.class, call::executeBatch).getErrorCode());
    }

    /** The lines of a CSV file of id,name: a program's own row source. */
    static class CsvRows extends RowSource {
        final List<String> lines;
        int row = -1;

        CsvRows(Path file) throws IOException {
            lines = Files.readAllLines(file);
        }

        /**
         * Splits the current line on commas and returns the zero-based field, so column 0 is the
         * id and column 1 the name.
         */
        String value(int column) {
            return lines.get(row).split(",")[column];
        }

        /**
         * Advances first and then compares, so with 10 lines it returns true ten times and false
         * from the eleventh call on.
         */
        public boolean next() { return ++row < lines.size(); }
        public int getColumnCount() { return 2; }
        /**
         * Declares only INTEGER for the id and VARCHAR for the name. That is why only getInt and
         * getString return data and the remaining getters return fixed defaults.
         */
        public int getColumnType(int column) { return column == 0 ? Types.INTEGER : Types.VARCHAR; }
        public boolean isNull(int column) { return false; }
        public int getInt(int column) throws SQLException {
            try {
                return Integer.parseInt(value(column));
            } catch (NumberFormatException e) {
                // A field such as x4 becomes an SQLException with SQLSTATE 22018 instead of a
                // runtime exception. standaloneLoaderLogsAndRejectsABadRow expects the row holding
                // it to be logged and rejected.
                throw new SQLException("not a number: " + value(column), "22018");
            }
        }
        public String getString(int column) { return value(column); }
        public byte getByte(int column) { return 0; }
        public short getShort(int column) { return 0; }
        public boolean getBoolean(int column) { return false; }
        public long getLong(int column) { return 0; }
        public float getFloat(int column) { return 0; }
        public double getDouble(int column) { return 0; }
        public BigDecimal getBigDecimal(int column) { return null; }
        public byte[] getBytes(int column) { return null; }
        public TimestampSource getTimestamp(int column) { return null; }
    }

    /**
     * With JUnit's default per-test lifecycle, each test gets its own temporary directory for the
     * CSV, log and reject files.
     */
    @TempDir
    Path files;

    /**
     * Builds a loader but does not run it: it creates table items with an identity key k beside id
     * and name, writes the given lines to items.csv, and takes the DDBulkLoad from the unwrapped
     * connection. Callers set the error limit and then call load().
     */
    DDBulkLoad loader(String... lines) throws Exception {
        statement.execute("create table items (k int identity primary key, id int, name varchar(10))");
        Path csv = Files.write(files.resolve("items.csv"), List.of(lines));
        DDBulkLoad load = connection.unwrap(BaseConnectionInternal.class).getBulkLoad();
        load.setTableName("items");
        load.setRowSource(new CsvRows(csv));
        load.setBatchSize(4);
        load.setErrorFile(csv.toFile());
        load.setLogFileName(files.resolve("load.log").toString());
        load.setRejectFileName(files.resolve("load.bad").toString());
        return load;
    }

    @Test
    void bulkLoadOfBatchedInsert() throws SQLException {
        // Reopens with enableBulkLoad turned on; from then on a prepared insert batch reports
        // SUCCESS_NO_INFO for each row instead of a count of 1.
        reconnect(";enableBulkLoad=true");
        int[] noInfo = {Statement.SUCCESS_NO_INFO, Statement.SUCCESS_NO_INFO, Statement.SUCCESS_NO_INFO};
        assertArrayEquals(noInfo, insertBatch(1, 2, 3).executeBatch());
        assertEquals(3, count());
        // Id 1 now exists, so this one-row batch fails. Error 6176 has a second error, 6175,
        // chained behind it and reached through getNextException.
        BatchUpdateException e = assertThrows(BatchUpdateException.class, () -> insertBatch(1).executeBatch());
        assertEquals(6176, e.getErrorCode());
        assertEquals(6175, e.getNextException().getErrorCode());
    }

    @Test
    void standaloneLoaderLogsAndRejectsABadRow() throws Exception {
        // Line four, x4,d, is the only line whose id is not a number.
        DDBulkLoad load = loader("1,a", "2,b", "3,c", "x4,d", "5,e", "6,f", "7,g", "8,h", "9,i", "10,j");
        // Up to five errors are allowed, so the one bad row is skipped and loading goes on.
        load.setMaxErrors(5);
        assertEquals(9, load.load());
        ResultSet rs = statement.executeQuery("select count(*), max(id) from items");
        rs.next();
        assertEquals(9, rs.getInt(1));
        // A max(id) of 10 shows that rows after the bad line were still loaded.
        assertEquals(10, rs.getInt(2));
        String log = Files.readString(files.resolve("load.log"));
        assertTrue(log.contains("Row 4 Error at column =1"), log);
        assertTrue(log.contains("Total number of rows successfully loaded 9"), log);
        // The reject file receives the bad line as written, ending with a CR LF pair.
        assertTrue(Files.readString(files.resolve("load.bad")).endsWith("x4,d\r\n"));
    }

    @Test
    void errorLimitStopsTheLoad() throws Exception {
        // The second line is bad and no errors are allowed.
        DDBulkLoad load = loader("1,a", "x2,b", "3,c", "4,d", "5,e", "6,f");
        load.setMaxErrors(0);
        assertEquals(6175, assertThrows(SQLException.class, load::load).getErrorCode());
        ResultSet rs = statement.executeQuery("select count(*) from items");
        rs.next();
        // Only 1,a, read before the bad line, is stored; none of the four good lines after x2,b
        // are loaded.
        assertEquals(1, rs.getInt(1));
    }
}
