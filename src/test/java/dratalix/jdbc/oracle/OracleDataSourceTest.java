/*
 * Exercises the OracleDataSource wrapper against an OracleStandIn server started once for the
 * class. It covers plain and pooled connections, property round trips through a JNDI Reference,
 * and the XA rules for start, end, prepare, commit, rollback, forget and recover. The helper
 * dataSource builds a source aimed at the server's port as scott/tiger, with a SID chosen by each
 * test. count and execute run one statement on any connection, and xid builds a fixed-format Xid
 * from a branch number. The tests share only the server and create their tables under distinct
 * names.
 */
package dratalix.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import dratalix.jdbc.common.ConnectionImpl;
import gartetec.jdbcx.oracle.OracleDataSourceFactory;
import gartetec.jdbcx.oracle.OracleXid;
import standin.OracleStandIn;

class OracleDataSourceTest {

    static OracleStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = OracleStandIn.start(0);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    /**
     * Returns a new, unconnected source on each call; tests pass different SIDs, and isSameRM
     * tells the sources of ds4 and ds5 apart.
     */
    static OracleDataSource dataSource(String sid) {
        OracleDataSource dataSource = new OracleDataSource();
        dataSource.setServerName("localhost");
        dataSource.setPortNumber(standIn.getPort());
        dataSource.setSID(sid);
        dataSource.setUser("scott");
        dataSource.setPassword("tiger");
        return dataSource;
    }

    /**
     * Closes both the statement and the result set before returning, so nothing stays open on the
     * connection; the result of next is not checked, so the query must yield a row, as a count,
     * sum or dual select does.
     */
    static int count(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
            rows.next();
            return rows.getInt(1);
        }
    }

    /**
     * Runs a statement of any kind and drops its result; the XA tests use it for DDL and for
     * inserts that must land in the active branch.
     */
    static void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Format id 7, with the branch number as the last global-id byte and as the one qualifier
     * byte; two calls with the same number give separate objects of equal content, which the tests
     * expect the resource to treat as one branch, and the recover check sorts on that qualifier
     * byte.
     */
    static Xid xid(int branch) throws XAException {
        return new OracleXid(7, new byte[] {10, (byte) 0xff, (byte) branch}, new byte[] {(byte) branch});
    }

    /**
     * The no-argument getConnection uses the stored scott and tiger, the two-argument form
     * supplies its own, and a wrong password comes back as an SQLException; each connection handed
     * out is the common ConnectionImpl wrapper.
     */
    @Test
    void connectsWithItsPropertiesAndWrapsTheConnection() throws SQLException {
        OracleDataSource dataSource = dataSource("ds1");
        try (Connection connection = dataSource.getConnection()) {
            assertInstanceOf(ConnectionImpl.class, connection);
            assertEquals(42, count(connection, "select 6 * 7 from dual"));
        }
        try (Connection connection = dataSource.getConnection("scott", "tiger")) {
            assertEquals(1, count(connection, "select 1 from dual"));
        }
        assertThrows(SQLException.class, () -> dataSource.getConnection("scott", "wrong"));
    }

    /**
     * Every property the wrapper offers is set to a value of its own and read back; the data source restored
     * from the Reference has the same values.
     */
    @Test
    void everyPropertyReadsBackAndComesBackFromTheReference() throws Exception {
        OracleDataSource dataSource = new OracleDataSource();
        Map<String, Object> values = new HashMap<>();
        int n = 1;
        // getMethods includes inherited public setters; three are skipped: setLogWriter, whose
        // PrintWriter argument the value rule below cannot make; setOracleJdbcDefaultNChar, whose
        // getter starts with is rather than get; and setMaxStatements, which shares its value with
        // MaxPooledStatements and would make one of the two read back wrong.
        for (Method setter : OracleDataSource.class.getMethods()) {
            Class<?>[] types = setter.getParameterTypes();
            if (!setter.getName().startsWith("set") || types.length != 1 || setter.getName().equals("setLogWriter")
                    || setter.getName().equals("setOracleJdbcDefaultNChar") || setter.getName().equals("setMaxStatements")) {
                continue;
            }
            // The counter n rises for both int and text values, so no two properties share a value
            // and a getter reading the wrong field fails; for setters met in the order int,
            // String, int the values are 1, "v2" and 3; every boolean gets true.
            Object value = types[0] == int.class ? (Object) (n++) : types[0] == boolean.class ? (Object) true : "v" + n++;
            setter.invoke(dataSource, value);
            // The key drops "set" (e.g. PortNumber), so the getter name is rebuilt below as "get"
            // plus the key.
            values.put(setter.getName().substring(3), value);
        }
        // Fails if the filter or the lookup left 80 or fewer properties, so the checks below
        // cannot pass on a near-empty map.
        assertTrue(values.size() > 80);
        // The Reference goes through the library's OracleDataSourceFactory with null name, context
        // and environment; that yields the library's own OracleDataSource rather than the wrapper,
        // so getters are looked up on the restored object's class.
        gartetec.jdbcx.oracle.OracleDataSource restored = (gartetec.jdbcx.oracle.OracleDataSource)
                new OracleDataSourceFactory().getObjectInstance(dataSource.getReference(), null, null, null);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String getter = "get" + entry.getKey();
            assertEquals(entry.getValue(), OracleDataSource.class.getMethod(getter).invoke(dataSource), getter);
            // LoginTimeout is compared on the wrapper only.
            if (!entry.getKey().equals("LoginTimeout")) {
                assertEquals(entry.getValue(), restored.getClass().getMethod(getter).invoke(restored), getter);
            }
        }
        dataSource.setMaxStatements(77);
        assertEquals(77, dataSource.getMaxPooledStatements());
        assertEquals(77, dataSource.getMaxStatements());
        assertTrue(new OracleDataSource().isOracleJdbcDefaultNChar());
        dataSource.setOracleJdbcDefaultNChar(false);
        assertFalse(dataSource.isOracleJdbcDefaultNChar());
        assertNotNull(dataSource.getParentLogger());
        // The wrapper answers unwrap of an unrelated type with null, while OracleDataSource40
        // below throws; the test pins both.
        assertNull(dataSource.unwrap(String.class));
        assertFalse(dataSource.isWrapperFor(String.class));
        assertTrue(dataSource.isWrapperFor(javax.sql.DataSource.class));
        OracleDataSource40 dataSource40 = new OracleDataSource40();
        assertNotNull(dataSource40.unwrap(gartetec.jdbcx.oracle.OracleDataSource40.class));
        assertThrows(SQLException.class, () -> dataSource40.unwrap(String.class));
    }

    /**
     * One PooledConnection hands out logical connections in turn; every event is recorded as a
     * string in order, so an unexpected error event also breaks the list comparison at the end.
     */
    @Test
    void pooledConnectionHandsOutLogicalConnectionsAndReportsEvents() throws SQLException {
        PooledConnection pooled = dataSource("ds2").getPooledConnection();
        List<String> events = new ArrayList<>();
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                events.add("closed");
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
                events.add("error " + event.getSQLException().getSQLState());
            }
        });
        pooled.addStatementEventListener(new StatementEventListener() {
            public void statementClosed(StatementEvent event) {
                events.add("statement closed");
            }

            public void statementErrorOccurred(StatementEvent event) {
                events.add("statement error");
            }
        });
        Connection first = pooled.getConnection();
        assertInstanceOf(ConnectionImpl.class, first);
        execute(first, "create table pooled (i number(5))");
        first.close();
        // The closed logical handle refuses new statements, yet the pooled connection behind it
        // still serves second.
        assertThrows(SQLException.class, () -> first.createStatement());
        // second comes from the same pooled connection and sees the table created through first.
        try (Connection second = pooled.getConnection()) {
            try (PreparedStatement statement = second.prepareStatement("insert into pooled values (?)")) {
                statement.setInt(1, 5);
                statement.executeUpdate();
            }
            assertEquals(1, count(second, "select count(*) from pooled"));
        }
        // Only one "statement closed": the plain Statements used by execute and count add none,
        // the PreparedStatement closed inside second adds it, and the last "closed" comes from the
        // try-with-resources on second.
        assertEquals(List.of("closed", "statement closed", "closed"), events);
        pooled.close();
        assertThrows(SQLException.class, pooled::getConnection);
    }

    /**
     * Branch 1 is committed in two phases, 2 prepared and rolled back, 3 suspended, resumed and committed in one
     * phase; 4 and 5 are prepared and left in doubt by their connection's end, then recovered, and 4 committed
     * and 5 rolled back through the in-doubt path. Branch 6 is active while 1 and 2 end (the resource switches
     * branches), and its row goes in after them; a plain connection sees rows 1, 3, 4 and 6.
     */
    @Test
    void xaBranchesCommitRollBackResumeAndRecover() throws Exception {
        OracleDataSource dataSource = dataSource("ds3");
        // Created on a plain connection before any branch exists, so no rollback below can remove
        // the table.
        try (Connection connection = dataSource.getConnection()) {
            execute(connection, "create table xa (branch number(5))");
        }
        XAConnection xaConnection = dataSource.getXAConnection();
        XAResource resource = xaConnection.getXAResource();
        Connection connection = xaConnection.getConnection();
        // Index 0 is unused so that xids[b] belongs to branch b.
        Xid[] xids = {null, xid(1), xid(2), xid(3), xid(4), xid(5), xid(6)};
        // Each of branches 1 to 5 starts, inserts its own number on the same connection and ends
        // before the next starts; only 3 ends with TMSUSPEND, so it alone can be resumed later.
        for (int branch = 1; branch <= 5; branch++) {
            resource.start(xids[branch], XAResource.TMNOFLAGS);
            try (PreparedStatement insert = connection.prepareStatement("insert into xa values (?)")) {
                insert.setInt(1, branch);
                insert.execute();
            }
            resource.end(xids[branch], branch == 3 ? XAResource.TMSUSPEND : XAResource.TMSUCCESS);
        }
        // While 6 stays active, branches 1 and 2 are prepared and finished on the same resource;
        // the insert that follows must still belong to 6.
        resource.start(xids[6], XAResource.TMNOFLAGS);
        assertEquals(XAResource.XA_OK, resource.prepare(xids[1]));
        resource.commit(xids[1], false);
        assertEquals(XAResource.XA_OK, resource.prepare(xids[2]));
        resource.rollback(xids[2]);
        execute(connection, "insert into xa values (6)");
        resource.end(xids[6], XAResource.TMSUCCESS);
        // A one-phase commit needs no prepare; 6 and, after its resume, 3 were only ended.
        resource.commit(xids[6], true);
        resource.start(xids[3], XAResource.TMRESUME);
        resource.end(xids[3], XAResource.TMSUCCESS);
        resource.commit(xids[3], true);
        // 4 and 5 stay prepared, neither committed nor rolled back, when the XA connection closes.
        assertEquals(XAResource.XA_OK, resource.prepare(xids[4]));
        assertEquals(XAResource.XA_OK, resource.prepare(xids[5]));
        assertTrue(connection.getAutoCommit());
        xaConnection.close();

        xaConnection = dataSource.getXAConnection();
        resource = xaConnection.getXAResource();
        // A second XAConnection from the same source finds exactly the two prepared branches;
        // their order is not fixed, so they are sorted by qualifier byte (4 before 5) before being
        // compared with the Xids made by xid.
        Xid[] recovered = resource.recover(XAResource.TMSTARTRSCAN);
        assertEquals(2, recovered.length);
        assertEquals(List.of(xids[4], xids[5]), List.of(recovered).stream().sorted(
                (a, b) -> a.getBranchQualifier()[0] - b.getBranchQualifier()[0]).toList());
        assertEquals(0, resource.recover(XAResource.TMENDRSCAN).length);
        resource.commit(xids[4], false);
        resource.rollback(xids[5]);
        assertEquals(0, resource.recover(XAResource.TMSTARTRSCAN).length);
        xaConnection.close();
        try (Connection plain = dataSource.getConnection()) {
            // Rows 1, 3, 4 and 6 survive, giving count 4 and sum 1 + 3 + 4 + 6 = 14; the rows of 2
            // and 5 went with their rollbacks.
            assertEquals(4, count(plain, "select count(*) from xa"));
            assertEquals(14, count(plain, "select sum(branch) from xa"));
        }
    }

    /**
     * Checks the XAException code for each misuse on one resource, then whether isSameRM tells
     * sources of the same SID and of another SID apart.
     */
    @Test
    void xaErrorsReadOnlyAndTheSameResourceManager() throws Exception {
        OracleDataSource dataSource = dataSource("ds4");
        XAConnection xaConnection = dataSource.getXAConnection();
        XAResource resource = xaConnection.getXAResource();
        resource.start(xid(1), XAResource.TMNOFLAGS);
        // A second xid(1), a new object of equal content, is refused as a duplicate of the branch
        // already started.
        assertEquals(XAException.XAER_DUPID,
                assertThrows(XAException.class, () -> resource.start(xid(1), XAResource.TMNOFLAGS)).errorCode);
        resource.end(xid(1), XAResource.TMSUCCESS);
        // A two-phase commit of a branch that was ended but never prepared is a protocol error.
        assertEquals(XAException.XAER_PROTO,
                assertThrows(XAException.class, () -> resource.commit(xid(1), false)).errorCode);
        // Branch 1 did no work, so its prepare answers XA_RDONLY and finishes it; the one-phase
        // commit after that no longer finds it.
        assertEquals(XAResource.XA_RDONLY, resource.prepare(xid(1)));
        assertEquals(XAException.XAER_NOTA,
                assertThrows(XAException.class, () -> resource.commit(xid(1), true)).errorCode);
        assertEquals(XAException.XAER_NOTA,
                assertThrows(XAException.class, () -> resource.start(xid(2), XAResource.TMJOIN)).errorCode);
        // A negative timeout is refused with XAER_INVAL; 0 is accepted and read back.
        assertEquals(XAException.XAER_INVAL,
                assertThrows(XAException.class, () -> resource.setTransactionTimeout(-1)).errorCode);
        assertTrue(resource.setTransactionTimeout(0));
        assertEquals(0, resource.getTransactionTimeout());

        resource.start(xid(3), XAResource.TMNOFLAGS);
        resource.end(xid(3), XAResource.TMSUCCESS);
        // Forgetting ended branch 3 drops it, so the rollback that follows finds no such branch.
        resource.forget(xid(3));
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> resource.rollback(xid(3))).errorCode);

        XAConnection other = dataSource.getXAConnection();
        XAConnection elsewhere = dataSource("ds5").getXAConnection();
        // Two XA connections of the same source count as one resource manager; a source with SID
        // ds5 on the same host and port does not.
        assertTrue(resource.isSameRM(other.getXAResource()));
        assertFalse(resource.isSameRM(elsewhere.getXAResource()));
        for (XAConnection c : List.of(xaConnection, other, elsewhere)) {
            c.close();
        }
    }

    /**
     * A start that the server refuses leaves auto-commit on; a forget, prepare, commit or rollback of another
     * branch that it refuses leaves the active branch resumed, so the rows inserted after each go with its
     * rollback.
     */
    @Test
    void refusedRequestsLeaveAutoCommitAndTheActiveBranch() throws Exception {
        OracleDataSource dataSource = dataSource("ds6");
        XAConnection xaConnection = dataSource.getXAConnection();
        XAResource resource = xaConnection.getXAResource();
        Connection connection = xaConnection.getConnection();
        // Created in auto-commit before any branch, so the rollback at the end keeps the table.
        execute(connection, "create table resumed (i number(5))");
        assertEquals(XAException.XAER_NOTA,
                assertThrows(XAException.class, () -> resource.start(xid(2), XAResource.TMJOIN)).errorCode);
        // The refused TMJOIN did not switch auto-commit off.
        assertTrue(connection.getAutoCommit());
        resource.start(xid(1), XAResource.TMNOFLAGS);
        // Each request names branch 2, which never started, and is followed by an insert; had any
        // of them left branch 1 detached, its insert would run outside the branch, survive the
        // rollback, and the count below would not be 0.
        List<Executable> refused = List.of(() -> resource.forget(xid(2)), () -> resource.prepare(xid(2)),
                () -> resource.commit(xid(2), true), () -> resource.rollback(xid(2)));
        for (Executable request : refused) {
            assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, request).errorCode);
            execute(connection, "insert into resumed values (1)");
        }
        resource.end(xid(1), XAResource.TMSUCCESS);
        resource.rollback(xid(1));
        assertEquals(0, count(connection, "select count(*) from resumed"));
        xaConnection.close();
    }

    /**
     * Branch 1 is rolled back while active, so suspending it for the prepare of branch 2 fails; branch 3
     * afterwards starts, prepares and commits as usual.
     */
    @Test
    void branchesWorkAfterAFailedSwitch() throws Exception {
        OracleDataSource dataSource = dataSource("ds7");
        XAConnection xaConnection = dataSource.getXAConnection();
        XAResource resource = xaConnection.getXAResource();
        Connection connection = xaConnection.getConnection();
        execute(connection, "create table switched (i number(5))");
        resource.start(xid(1), XAResource.TMNOFLAGS);
        resource.rollback(xid(1));
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> resource.prepare(xid(2))).errorCode);
        // After its rollback branch 1 is unknown, so ending it is XAER_NOTA as well.
        assertEquals(XAException.XAER_NOTA,
                assertThrows(XAException.class, () -> resource.end(xid(1), XAResource.TMSUCCESS)).errorCode);
        // The one row committed in branch 3 is all that a plain connection counts at the end.
        resource.start(xid(3), XAResource.TMNOFLAGS);
        execute(connection, "insert into switched values (3)");
        resource.end(xid(3), XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, resource.prepare(xid(3)));
        resource.commit(xid(3), false);
        xaConnection.close();
        try (Connection plain = dataSource.getConnection()) {
            assertEquals(1, count(plain, "select count(*) from switched"));
        }
    }
}
