/*
 * Opens one connection for the whole class and creates tables parent and child, an index and the
 * procedure text held in SQLServerCallTest.ADD_UP. The tests share the DatabaseMetaData object,
 * and each one reads one family of catalog result sets. Most checks drain a result set through
 * column, which collects one column's values as strings in row order. Names come back upper-case
 * although they were created lower-case, and the pattern arguments use % wildcards.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.SqlServerStandIn;

/**
 * DatabaseMetaData result sets from the catalog procedures, against the stand-in.
 */
class SQLServerMetaDataTest {

    /**
     * Static, so the one connection opened in createTables serves every test; the tests only read
     * metadata.
     */
    static SqlServerStandIn standIn;
    static Connection connection;
    static DatabaseMetaData metadata;

    @BeforeAll
    static void createTables() throws Exception {
        standIn = SqlServerStandIn.start(0);
        Class.forName("dratalix.jdbc.sqlserver.SQLServerDriver");
        connection = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + standIn.getPort()
                + ";databaseName=meta", "sa", "secret");
        Statement statement = connection.createStatement();
        // identity makes id the auto-increment column, and nvarchar(20) not null and varchar(max)
        // supply the size and nullability cases checked in columnsWithTheirTypes.
        statement.execute("create table parent (id int identity primary key, name nvarchar(20) not null,"
                + " note varchar(max))");
        // The references clause produces the imported and exported key rows.
        statement.execute("create table child (cid int primary key, pid int references parent(id))");
        statement.execute("create index ix_name on parent(name)");
        statement.execute(SQLServerCallTest.ADD_UP);
        metadata = connection.getMetaData();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        connection.close();
        standIn.close();
    }

    /**
     * Reads rs to its end, so that result set cannot be read again; values keep row order, and a
     * SQL NULL becomes a null entry.
     */
    static List<String> column(ResultSet rs, String label) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(label));
        }
        return values;
    }

    @Test
    void tablesAndSchemas() throws SQLException {
        // Asks only for TABLE types and expects exactly these two names in this order.
        assertEquals(List.of("CHILD", "PARENT"), column(metadata.getTables(null, null, "%", new String[] {"TABLE"}),
                "TABLE_NAME"));
        assertFalse(metadata.getTables(null, null, "nothing%", null).next());
        ResultSet schemas = metadata.getSchemas();
        assertTrue(column(schemas, "TABLE_SCHEM").contains("PUBLIC"));
        // getSchemas is called again because column consumed the first result set.
        schemas = metadata.getSchemas();
        assertTrue(schemas.next());
        assertEquals("meta", schemas.getString("TABLE_CATALOG"));
    }

    @Test
    void columnsWithTheirTypes() throws SQLException {
        // The lower-case name finds the table that getTables reports as PARENT, and the columns
        // come back in declaration order.
        ResultSet columns = metadata.getColumns(null, null, "parent", "%");
        assertTrue(columns.next());
        assertEquals("ID", columns.getString("COLUMN_NAME"));
        assertEquals(Types.INTEGER, columns.getInt("DATA_TYPE"));
        assertEquals("YES", columns.getString("IS_AUTOINCREMENT"));
        assertTrue(columns.next());
        assertEquals(Types.NVARCHAR, columns.getInt("DATA_TYPE"));
        assertEquals("nvarchar", columns.getString("TYPE_NAME"));
        assertEquals(20, columns.getInt("COLUMN_SIZE"));
        assertEquals("NO", columns.getString("IS_NULLABLE"));
        assertTrue(columns.next());
        assertEquals(Types.LONGVARCHAR, columns.getInt("DATA_TYPE"));
        assertEquals("varchar(max)", columns.getString("TYPE_NAME"));
        // varchar(max) is reported as LONGVARCHAR with size Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, columns.getInt("COLUMN_SIZE"));
        assertFalse(columns.next());
    }

    @Test
    void keysAndIndexes() throws SQLException {
        assertEquals(List.of("ID"), column(metadata.getPrimaryKeys(null, null, "parent"), "COLUMN_NAME"));
        assertEquals(List.of("PID"), column(metadata.getImportedKeys(null, null, "child"), "FKCOLUMN_NAME"));
        assertEquals(List.of("CHILD"), column(metadata.getExportedKeys(null, null, "parent"), "FKTABLE_NAME"));
        // With unique set to false, every index is listed, so contains checks for IX_NAME without
        // fixing the rest of the list.
        assertTrue(column(metadata.getIndexInfo(null, null, "parent", false, true), "INDEX_NAME").contains("IX_NAME"));
        // The best row identifier is the primary key column ID.
        assertEquals(List.of("ID"), column(metadata.getBestRowIdentifier(null, null, "parent", 0, true), "COLUMN_NAME"));
    }

    @Test
    void proceduresAndFunctions() throws SQLException {
        ResultSet procedures = metadata.getProcedures(null, null, "add%");
        assertTrue(procedures.next());
        assertEquals("ADD_UP", procedures.getString("PROCEDURE_NAME"));
        // SPECIFIC_NAME adds the suffix ;1 to the procedure name.
        assertEquals("ADD_UP;1", procedures.getString("SPECIFIC_NAME"));
        assertEquals(List.of("P1", "P2", "P3"), column(metadata.getProcedureColumns(null, null, "add_up", "%"),
                "COLUMN_NAME"));
        assertEquals(List.of("ADD_UP"), column(metadata.getFunctions(null, null, "add%"), "FUNCTION_NAME"));
        // The procedure is also listed as a function; its first parameter row is read by hand, so
        // column collects only the rest, which start at position 2.
        ResultSet parameters = metadata.getFunctionColumns(null, null, "add_up", "%");
        assertTrue(parameters.next());
        assertEquals(Types.INTEGER, parameters.getInt("DATA_TYPE"));
        assertEquals("ADD_UP;1", parameters.getString("SPECIFIC_NAME"));
        assertEquals(List.of("2", "3"), column(parameters, "ORDINAL_POSITION"));
    }
}
