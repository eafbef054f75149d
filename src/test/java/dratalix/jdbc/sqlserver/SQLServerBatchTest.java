package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.SqlServerStandIn;

/**
 * Batches against the stand-in.
 */
class SQLServerBatchTest {

    static SqlServerStandIn standIn;
    static int database;
    Connection connection;
    Statement statement;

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
        connection = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + standIn.getPort()
                + ";databaseName=batches" + ++database, "sa", "secret");
        statement = connection.createStatement();
        statement.execute("create table b (id int primary key, name varchar(10))");
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    int count() throws SQLException {
        ResultSet rs = statement.executeQuery("select count(*) from b");
        rs.next();
        return rs.getInt(1);
    }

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
        statement.execute("insert into b values (1, 'x'), (2, 'x')");
        statement.addBatch("insert into b values (3, 'y')");
        statement.addBatch("update b set name = 'z' where name = 'x'");
        statement.addBatch("delete from b where id = 3");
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
        BatchUpdateException e = assertThrows(BatchUpdateException.class, () -> insertBatch(1, 1, 2).executeBatch());
        assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
        assertEquals("23505", e.getSQLState());
        assertEquals(2, count());
    }

    @Test
    void procedureCallCannotBeBatched() throws SQLException {
        CallableStatement call = connection.prepareCall("{call p(?)}");
        call.setInt(1, 1);
        call.addBatch();
        assertEquals(6053, assertThrows(SQLException.class, call::executeBatch).getErrorCode());
    }
}
