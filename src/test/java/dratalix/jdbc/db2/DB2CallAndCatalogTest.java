/*
 * Drives the DB2 driver over a connection to a Db2StandIn server, covering stored procedure calls,
 * batches of calls and the catalog methods of DatabaseMetaData. The one connection opened in
 * declare is shared by every test. Table t, its index and the two Java procedures created there
 * are what the tests read, so the tests rely on that setup and leave it unchanged. The last test
 * builds a Db2ColumnDescriptor by hand over a request whose fields are all null, to check what a
 * special-column row reports without a type name.
 */
package dratalix.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import gartetec.jdbc.db2.DB2ImplConnection;
import gartetec.jdbc.db2.Db2ColumnDescriptor;
import gartetec.jdbc.db2.drda.DataDescriptor;
import gartetec.jdbc.db2.drda.DrdaRequest;
import gartetec.jdbc.db2base.BaseConnection;
import gartetec.jdbc.db2base.BaseStatement;
import gartetec.jdbc.db2base.DescriptorValue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Db2StandIn;

class DB2CallAndCatalogTest {

    static Db2StandIn standIn;
    static Connection connection;

    @BeforeAll
    static void declare() throws Exception {
        // Started with 0; the URL below uses whatever port getPort then reports.
        standIn = Db2StandIn.start(0);
        // Loading the driver class lets DriverManager find a driver for the jdbc:dratalix:db2 URL.
        Class.forName("dratalix.jdbc.db2.DB2Driver");
        connection = DriverManager.getConnection("jdbc:dratalix:db2://localhost:" + standIn.getPort()
                + ";DatabaseName=calls", "db2inst1", "secret");
        Statement statement = connection.createStatement();
        statement.executeUpdate("create table t (i integer primary key, v varchar(10), ts timestamp)");
        statement.executeUpdate("create index tv on t (v)");
        // Rows 1 to 3 with v from a to c and ts left null; the procedure and catalog assertions
        // depend on exactly these rows.
        statement.executeUpdate("insert into t (i, v) values (1, 'a'), (2, 'b'), (3, 'c')");
        // scale has one IN, one INOUT and one OUT parameter; for factor f and val 10 the call test
        // expects val 10f, label xf and a return value of 10f+1.
        statement.executeUpdate("create procedure scale (in factor integer, inout val integer, out label varchar(20))"
                + " language java parameter style java external name 'dratalix.jdbc.db2.DB2Procedures.scale'");
        // two_results declares two dynamic result sets, which the results test reads one after the
        // other.
        statement.executeUpdate("create procedure two_results (in low integer) dynamic result sets 2"
                + " language java parameter style java external name 'dratalix.jdbc.db2.DB2Procedures.twoResults'");
    }

    @AfterAll
    static void stop() throws Exception {
        // The connection is closed before the server it talks to.
        connection.close();
        standIn.close();
    }

    /**
     * Reads every row, so the result set is left at its end; each metadata result is passed to it
     * only once.
     */
    private static List<String> column(ResultSet rows, String label) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rows.next()) {
            values.add(rows.getString(label));
        }
        return values;
    }

    @Test
    void callsAProcedureWithInInoutOutParametersAndAReturnValue() throws SQLException {
        // The ? = form makes the return value parameter 1, which shifts the procedure's three
        // parameters to 2, 3 and 4.
        CallableStatement call = connection.prepareCall("{? = call scale(?, ?, ?)}");
        // Running twice on one statement checks that out values are refreshed on each execution;
        // for example factor 3 gives val 30, label x3 and a return value of 31.
        for (int factor = 2; factor <= 3; factor++) {
            call.registerOutParameter(1, Types.INTEGER);
            call.setInt(2, factor);
            call.setInt(3, 10);
            // Parameter 3 is both set and registered, which makes it the INOUT value.
            call.registerOutParameter(3, Types.INTEGER);
            call.registerOutParameter(4, Types.VARCHAR);
            // false, because the call gives out values but no result set.
            assertFalse(call.execute());
            assertEquals(10 * factor + 1, call.getInt(1));
            assertEquals(10 * factor, call.getInt(3));
            assertEquals("x" + factor, call.getString(4));
        }
        // Without a return value the modes come from the procedure's declaration, in the order IN,
        // INOUT, OUT.
        ParameterMetaData params = connection.prepareCall("{call scale(?, ?, ?)}").getParameterMetaData();
        assertArrayEquals(new int[] {ParameterMetaData.parameterModeIn, ParameterMetaData.parameterModeInOut,
                ParameterMetaData.parameterModeOut}, new int[] {params.getParameterMode(1), params.getParameterMode(2),
                params.getParameterMode(3)});
    }

    @Test
    void readsTheResultsOfACallOneAfterAnother() throws SQLException {
        CallableStatement call = connection.prepareCall("call two_results(?)");
        // With low 2 the test expects i values 2 and 3 from the first set and every v in
        // descending order from the second.
        call.setInt(1, 2);
        assertTrue(call.execute());
        assertEquals(List.of("2", "3"), column(call.getResultSet(), "I"));
        // getMoreResults closes the first set and moves to the second; the next call finds no more
        // results.
        assertTrue(call.getMoreResults());
        assertEquals(List.of("c", "b", "a"), column(call.getResultSet(), "V"));
        assertFalse(call.getMoreResults());
    }

    @Test
    void refusesAMissingProcedureTooManyParametersAndResultsInABatch() throws SQLException {
        // The driver's own error codes are asserted as numbers, so any change to them makes the
        // test fail.
        SQLException missing = assertThrows(SQLException.class, () -> connection.prepareCall("call nosuch(?)").execute());
        assertEquals(-10013, missing.getErrorCode());
        // two_results declares a single parameter, so a call with two markers fails when it is
        // executed.
        assertEquals(7074, assertThrows(SQLException.class,
                () -> connection.prepareCall("call two_results(?, ?)").execute()).getErrorCode());
        CallableStatement batch = connection.prepareCall("call scale(?, ?, ?)");
        for (int factor = 1; factor <= 2; factor++) {
            batch.setInt(1, factor);
            batch.setInt(2, 5);
            batch.addBatch();
        }
        // Each batched call yields -2, JDBC's SUCCESS_NO_INFO, because a call reports no row
        // count.
        assertArrayEquals(new int[] {-2, -2}, batch.executeBatch());
        CallableStatement results = connection.prepareCall("call two_results(?)");
        results.setInt(1, 1);
        results.addBatch();
        // A procedure that returns result sets is refused inside a batch, so the batch fails as a
        // whole.
        assertEquals(6053, assertThrows(BatchUpdateException.class, results::executeBatch).getErrorCode());
    }

    @Test
    void listsTablesColumnsKeysIndexesProceduresAndTypes() throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        // Schema and table names are compared in upper case; the login user db2inst1 owns t.
        ResultSet tables = metaData.getTables(null, "DB2INST1", "%", new String[] {"TABLE"});
        assertTrue(tables.next());
        assertEquals("T", tables.getString("TABLE_NAME"));
        assertEquals("TABLE", tables.getString("TABLE_TYPE"));
        assertFalse(tables.next());
        // A pattern that matches nothing gives an empty result; a null types array means every
        // table type.
        assertFalse(metaData.getTables(null, "DB2INST1", "NOTHING%", null).next());
        ResultSet columns = metaData.getColumns(null, "DB2INST1", "T", "%");
        assertTrue(columns.next());
        assertEquals(Types.INTEGER, columns.getInt("DATA_TYPE"));
        assertTrue(columns.next());
        assertEquals("VARCHAR", columns.getString("TYPE_NAME"));
        assertEquals(10, columns.getInt("COLUMN_SIZE"));
        // VARCHAR has no decimal digits, so the column reads as SQL NULL rather than 0.
        assertNull(columns.getObject("DECIMAL_DIGITS"));
        assertTrue(columns.next());
        assertEquals(Types.TIMESTAMP, columns.getInt("DATA_TYPE"));
        // 26 is the length of a timestamp with six fractional digits: 19 for the date and time, 1
        // for the point, 6 for the fraction.
        assertEquals(26, columns.getInt("COLUMN_SIZE"));
        assertEquals("NO", columns.getString("IS_AUTOINCREMENT"));
        assertEquals(List.of("I"), column(metaData.getPrimaryKeys(null, "DB2INST1", "T"), "COLUMN_NAME"));
        // Both the primary key index on i and index tv on v come back, in that order.
        assertEquals(List.of("I", "V"), column(metaData.getIndexInfo(null, "DB2INST1", "T", false, false), "COLUMN_NAME"));
        // Sorted so the assertion does not depend on the order in which procedures are listed.
        assertEquals(List.of("SCALE", "TWO_RESULTS"), column(metaData.getProcedures(null, "DB2INST1", "%"), "PROCEDURE_NAME")
                .stream().sorted().toList());
        ResultSet parameters = metaData.getProcedureColumns(null, "DB2INST1", "SCALE", "%");
        List<String> modes = new ArrayList<>();
        while (parameters.next()) {
            // Joins name, mode and type: FACTOR with procedureColumnIn 1 and Types.INTEGER 4 gives
            // FACTOR14, VAL is INOUT 2, and LABEL is OUT 4 with VARCHAR 12.
            modes.add(parameters.getString("COLUMN_NAME") + parameters.getInt("COLUMN_TYPE") + parameters.getInt("DATA_TYPE"));
        }
        assertEquals(List.of("FACTOR14", "VAL24", "LABEL412"), modes);
        ResultSet typeInfo = metaData.getTypeInfo();
        List<String> types = new ArrayList<>();
        while (typeInfo.next()) {
            types.add(typeInfo.getString("TYPE_NAME") + typeInfo.getInt("DATA_TYPE"));
        }
        // containsAll leaves room for other types, and the full list is printed when the check
        // fails; for example BIGINT-5 is BIGINT paired with Types.BIGINT.
        assertTrue(types.containsAll(List.of("INTEGER4", "BIGINT-5", "DECIMAL3", "VARCHAR12", "DATE91", "TIMESTAMP93")),
                types.toString());
    }

    @Test
    void givesCharForASpecialColumnRowWhoseTypeNameIsNull() throws SQLException {
        // unwrap reaches the driver's internal connection so that a descriptor can be built by
        // hand.
        DB2ImplConnection impl = (DB2ImplConnection) connection.unwrap(BaseConnection.class).implConnection;
        // The overrides make every field of the single row read as null, without asking the
        // server.
        DrdaRequest request = new DrdaRequest(impl, impl.drdaConnection, null, null, null) {
            @Override
            public DescriptorValue getField(int field, int row) {
                return new DescriptorValue(null);
            }

            @Override
            public int getRowCount() {
                return 1;
            }
        };
        request.descriptorFields = new DataDescriptor[8];
        Db2ColumnDescriptor rows = new Db2ColumnDescriptor(request, impl.drdaConnection);
        BaseStatement statement = impl.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        statement.functionId = 7;
        rows.setStatement(statement);
        assertTrue(rows.next(0));
        // With a null type name the row reports CHAR as its name in attribute 4 and Types.CHAR as
        // its type in attribute 3.
        assertEquals("CHAR", rows.getAttribute(4, 0).getObject());
        assertEquals(Types.CHAR, rows.getAttribute(3, 0).getObject());
    }
}
