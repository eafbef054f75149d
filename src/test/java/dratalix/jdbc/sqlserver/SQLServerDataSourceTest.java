/*
 * Tests SQLServerDataSource against a SqlServerStandIn server that is started once before all
 * tests and closed after them; every data source built by dataSource reads its port from the
 * shared standIn field. The tests cover plain connections and a failed login, reflection-driven
 * property round trips through getReference and SQLServerDataSourceFactory, and the
 * authenticated-user rules. They also cover pooled connections with their event listeners, a
 * socket relay that lets a test break a live connection, and XA branches. The XA tests first build
 * table t with tableDataSource, then drive XAResource through start, end, prepare, commit,
 * rollback and recover using Xid objects from xid(n).
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Reference;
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

import dratalix.jdbc.common.ConnectionImpl;
import dratalix.jdbc.common.XAConnectionImpl;
import gartetec.jdbcx.sqlserver.SQLServerDataSourceFactory;
import standin.SqlServerStandIn;

class SQLServerDataSourceTest {

    /**
     * Shared by every test in the class and set in startStandIn, so dataSource and relay, which
     * read its port, work only after the BeforeAll method has run.
     */
    static SqlServerStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = SqlServerStandIn.start(0);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    /**
     * Returns a new, unconnected instance on each call, so a test may change properties on it
     * without affecting any other test; the user and password given here are the pair the server
     * accepts.
     */
    static SQLServerDataSource dataSource(String database) {
        SQLServerDataSource dataSource = new SQLServerDataSource();
        dataSource.setServerName("localhost");
        dataSource.setPortNumber(standIn.getPort());
        dataSource.setDatabaseName(database);
        dataSource.setUser("sa");
        dataSource.setPassword("secret");
        return dataSource;
    }

    /**
     * Returns column 1 of the first row, closing statement and result set before it returns; the
     * result of next is not checked, so the caller must send a query that yields at least one row.
     */
    static int queryInt(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
            rows.next();
            return rows.getInt(1);
        }
    }

    @Test
    void connectsWithItsProperties() throws SQLException {
        SQLServerDataSource dataSource = dataSource("dsdemo");
        dataSource.setProgramName("report");
        dataSource.setXATransactionGroup("group1");
        assertEquals("localhost", dataSource.getServerName());
        assertEquals(standIn.getPort(), dataSource.getPortNumber());
        assertEquals("report", dataSource.getProgramName());
        try (Connection connection = dataSource.getConnection()) {
            assertInstanceOf(ConnectionImpl.class, connection);
            // The catalog comes from setDatabaseName, and the sum proves the query made a real
            // round trip over the connection.
            assertEquals("dsdemo", connection.getCatalog());
            assertEquals(3, queryInt(connection, "select 1 + 2"));
        }
        // The two-argument getConnection overrides the stored login; a wrong password fails with
        // SQLState 28000, the standard class for an invalid authorization specification.
        SQLException login = assertThrows(SQLException.class, () -> dataSource.getConnection("sa", "wrong"));
        assertEquals("28000", login.getSQLState());
    }

    /**
     * Sets every property that has a getter to a value of its own and returns the values by getter; the
     * receive-string type, which takes only type names, is left out.
     */
    static Map<Method, Object> setEveryProperty(Object dataSource) throws Exception {
        Map<Method, Object> values = new HashMap<>();
        for (Method setter : dataSource.getClass().getMethods()) {
            // Drops the first three characters, so setFooBar gives FooBar; methods that do not
            // start with set are filtered out below before this name is used.
            String name = setter.getName().substring(3);
            Class<?> type = setter.getParameterCount() == 1 ? setter.getParameterTypes()[0] : null;
            // Only single-argument methods taking String, int or boolean are kept; any other
            // parameter type becomes null and the method is skipped.
            type = type == String.class || type == int.class || type == boolean.class ? type : null;
            // For setFooBar, a String property gets vFooBar, an int gets 6 (the length of FooBar)
            // and a boolean gets true; String values differ per property, while int values are
            // name lengths and may repeat.
            Object value = type == String.class ? "v" + name : type == int.class ? name.length() : type == boolean.class;
            // Tries both getX and isX, and a getter is used only if its return type equals the
            // setter's parameter type, so a getter returning Boolean or another type leaves the
            // property out.
            for (String prefix : new String[] {"get", "is"}) {
                Method getter = type == null || !setter.getName().startsWith("set")
                        || name.equals("ReceiveStringParameterType") ? null : getter(dataSource, prefix + name);
                if (getter != null && getter.getReturnType() == type) {
                    // If both getX and isX match, the setter runs twice with the same value and
                    // both getters are recorded.
                    setter.invoke(dataSource, value);
                    values.put(getter, value);
                }
            }
        }
        return values;
    }

    /**
     * Returns null instead of throwing when no public no-argument method of that name exists, so
     * callers can test for a getter with a null check.
     */
    static Method getter(Object dataSource, String name) {
        try {
            return dataSource.getClass().getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Test
    void everyPropertyReadsBackAndSurvivesTheReference() throws Exception {
        SQLServerDataSource dataSource = new SQLServerDataSource();
        Map<Method, Object> values = setEveryProperty(dataSource);
        // Requires that more than 80 properties were matched, which catches a reflection loop that
        // quietly finds none.
        assertTrue(values.size() > 80);
        // Pairs of setters that write one value: the last one set counts.
        dataSource.setStringInputParameterType("varchar");
        dataSource.setDescribeInputParameters("describeAll");
        dataSource.setMaxStatements(12);
        for (String[] pair : new String[][] {{"getSendStringParametersAsUnicode", null}, {"getStringInputParameterType",
                "varchar"}, {"getDescribeParameters", "describeAll"}, {"getDescribeInputParameters", "describeAll"}}) {
            // A null second element stands for boolean false: after the varchar setting,
            // getSendStringParametersAsUnicode reads false, and both describe getters read
            // describeAll.
            values.put(getter(dataSource, pair[0]), pair[1] == null ? (Object) false : pair[1]);
        }
        // MaxStatements and MaxPooledStatements share one value, so after setMaxStatements(12)
        // both read 12.
        values.put(getter(dataSource, "getMaxStatements"), 12);
        values.put(getter(dataSource, "getMaxPooledStatements"), 12);
        // The getter name is passed as the failure message, so a mismatch names the property.
        for (Map.Entry<Method, Object> value : values.entrySet()) {
            assertEquals(value.getValue(), value.getKey().invoke(dataSource), value.getKey().getName());
        }
        // getReference turns the settings into a JNDI Reference and the factory builds a new
        // object from it; the three nulls are the name, context and environment arguments, which
        // are not used here.
        Object restored = new SQLServerDataSourceFactory().getObjectInstance(dataSource.getReference(), null, null, null);
        for (Map.Entry<Method, Object> value : values.entrySet()) {
            // The restored object may be of another class, so each getter is looked up again by
            // name on it and skipped when absent; getLoginTimeout is left out of the comparison.
            Method getter = getter(restored, value.getKey().getName());
            if (getter != null && !getter.getName().equals("getLoginTimeout")) {
                assertEquals(value.getValue(), getter.invoke(restored), getter.getName());
            }
        }
    }

    @Test
    void propertiesReadBackAsTheCodeSays() throws SQLException {
        SQLServerDataSource dataSource = new SQLServerDataSource();
        // OracleJdbcDefaultNChar starts out true and can be switched off.
        assertTrue(dataSource.isOracleJdbcDefaultNChar());
        dataSource.setOracleJdbcDefaultNChar(false);
        assertFalse(dataSource.isOracleJdbcDefaultNChar());
        assertEquals("nvarchar", dataSource.getReceiveStringParameterType());
        // The value describe is stored as describeIfString.
        dataSource.setReceiveStringParameterType("describe");
        assertEquals("describeIfString", dataSource.getReceiveStringParameterType());
        // A negative cache size reads back as 2048 instead of -5.
        dataSource.setLongDataCacheSize(-5);
        assertEquals(2048, dataSource.getLongDataCacheSize());
        dataSource.setDescribeParameters("describeAll");
        // After describeAll, a later noDescribe does not replace it, and the getter still returns
        // describeAll.
        dataSource.setDescribeParameters("noDescribe");
        assertEquals("describeAll", dataSource.getDescribeParameters());
        assertEquals(5, dataSource.getConnectionRetryCount());
        // The data source reports itself as a wrapper for the other SQLServerDataSource class, yet
        // unwrap to an unrelated type returns null rather than throwing.
        assertTrue(dataSource.isWrapperFor(gartetec.jdbcx.sqlserver.SQLServerDataSource.class));
        assertNull(dataSource.unwrap(String.class));
        assertEquals("gartetec.jdbc.sqlserver", dataSource.getParentLogger().getName());
    }

    @Test
    void authenticatedUserFollowsTheMethod() throws SQLException {
        SQLServerDataSource dataSource = new SQLServerDataSource();
        // user.name is the JVM account name; with no user set, kerberos, type4 and auto report it,
        // while ntlm, type2, none and UserIdPassword report an empty string.
        String anonymous = System.getProperty("user.name");
        String[][] cases = {{"ntlm", ""}, {"kerberos", anonymous}, {"type2", ""}, {"type4", anonymous},
                {"none", ""}, {"UserIdPassword", ""}, {"auto", anonymous}};
        for (String[] c : cases) {
            dataSource.setAuthenticationMethod(c[0]);
            assertEquals(c[1], dataSource.getAuthenticatedUser(), c[0]);
        }
        // The method is still auto from the last case of the loop; once a user is set, auto reads
        // empty, while kerberos still reports the account name.
        dataSource.setUser("sa");
        assertEquals("", dataSource.getAuthenticatedUser());
        dataSource.setAuthenticationMethod("kerberos");
        assertEquals(anonymous, dataSource.getAuthenticatedUser());
    }

    @Test
    void pooledConnectionHandsOutLogicalConnections() throws SQLException {
        PooledConnection pooled = dataSource("pooldemo").getPooledConnection();
        List<String> events = new ArrayList<>();
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                events.add("connectionClosed " + (event.getSource() == pooled));
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
                events.add("connectionErrorOccurred");
            }
        });
        pooled.addStatementEventListener(new StatementEventListener() {
            public void statementClosed(StatementEvent event) {
                events.add("statementClosed");
            }

            public void statementErrorOccurred(StatementEvent event) {
                events.add("statementErrorOccurred " + event.getSQLException().getSQLState());
            }
        });
        Connection first = pooled.getConnection();
        // session_id records the physical session, so the second logical connection can be
        // compared with it.
        int session = queryInt(first, "select session_id()");
        PreparedStatement statement = first.prepareStatement("select nothing");
        // The failing query is reported to the statement listener with SQLState 42S22 before the
        // statement is closed.
        assertThrows(SQLException.class, statement::executeQuery);
        statement.close();
        // Closing the logical handle fires connectionClosed with the pooled connection as its
        // source, while the physical session stays open.
        first.close();
        assertTrue(first.isClosed());
        // The closed logical handle refuses further use even though the physical connection lives
        // on.
        assertThrows(SQLException.class, first::createStatement);
        try (Connection second = pooled.getConnection()) {
            // The same session_id shows that the second handle reuses the physical connection.
            assertEquals(session, queryInt(second, "select session_id()"));
        }
        pooled.close();
        // Expected order: the statement error, the statement close, then one connectionClosed for
        // each logical handle; pooled.close adds no event and connectionErrorOccurred never fires.
        assertEquals(List.of("statementErrorOccurred 42S22", "statementClosed", "connectionClosed true",
                "connectionClosed true"), events);
        // A closed pooled connection hands out no more handles.
        assertThrows(SQLException.class, pooled::getConnection);
    }

    /**
     * Relays connections to the stand-in; closing the sockets listed breaks them.
     */
    static int relay(List<Socket> sockets) throws IOException {
        // Port 0 lets the operating system pick a free port, which is returned to the caller as
        // the port for the data source.
        ServerSocket server = new ServerSocket(0);
        // The accept loop runs on a daemon thread and ends only when accept or the upstream
        // connect throws, which daemon swallows.
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                Socket upstream = new Socket("localhost", standIn.getPort());
                // Both ends of every relayed connection are recorded, so the test can close them;
                // this runs on the accept thread while the test reads the list, so the list passed
                // in must be thread-safe.
                sockets.addAll(List.of(client, upstream));
                // One daemon thread per direction copies bytes until its stream ends or fails.
                daemon(() -> client.getInputStream().transferTo(upstream.getOutputStream()));
                daemon(() -> upstream.getInputStream().transferTo(client.getOutputStream()));
            }
        });
        return server.getLocalPort();
    }

    /**
     * Runs body on a daemon thread, so leftover relay threads do not keep the JVM alive; any
     * exception ends the thread silently.
     */
    static void daemon(Executable body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                // the relay ends
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    void brokenConnectionIsReportedToThePool() throws Exception {
        // Copy-on-write, because relay threads add sockets while the test iterates over them.
        List<Socket> sockets = new java.util.concurrent.CopyOnWriteArrayList<>();
        SQLServerDataSource dataSource = dataSource("brokendemo");
        // Replaces the server's port with the relay's, so all traffic passes through sockets the
        // test can close.
        dataSource.setPortNumber(relay(sockets));
        PooledConnection pooled = dataSource.getPooledConnection();
        List<SQLException> errors = new ArrayList<>();
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
                errors.add(event.getSQLException());
            }
        });
        Connection connection = pooled.getConnection();
        // A first query succeeds through the relay, which makes sure the sockets have been
        // accepted and recorded before they are closed.
        assertEquals(1, queryInt(connection, "select 1"));
        for (Socket socket : sockets) {
            socket.close();
        }
        // The next query meets closed sockets and fails; the very same exception object must reach
        // connectionErrorOccurred, and its SQLState class 08 is the connection exception class.
        SQLException broken = assertThrows(SQLException.class, () -> queryInt(connection, "select 1"));
        assertEquals(List.of(broken), errors);
        assertTrue(broken.getSQLState().startsWith("08"));
    }

    @Test
    void referenceRestoresTheSameSettings() throws Exception {
        SQLServerDataSource dataSource = dataSource("jndidemo");
        dataSource.setProgramName("report");
        Reference reference = dataSource.getReference();
        // The reference names the factory class that rebuilds the data source from it.
        assertEquals(gartetec.jdbcx.sqlserver.SQLServerDataSourceFactory.class.getName(), reference.getFactoryClassName());
        gartetec.jdbcx.sqlserver.SQLServerDataSource restored = (gartetec.jdbcx.sqlserver.SQLServerDataSource)
                new SQLServerDataSourceFactory().getObjectInstance(reference, null, null, null);
        // Port, database and program name survive the round trip, and the restored object connects
        // to the same catalog.
        assertEquals(standIn.getPort(), restored.getPortNumber());
        assertEquals("jndidemo", restored.getDatabaseName());
        assertEquals("report", restored.getProgramName());
        try (Connection connection = restored.getConnection()) {
            assertEquals("jndidemo", connection.getCatalog());
        }
    }

    /**
     * Builds a branch id with format 0x1234, global id {n, 1, 2} and qualifier {9}; each call
     * returns a new object, so the resource has to match branches by the contents of these ids.
     */
    static Xid xid(int n) {
        return new Xid() {
            public int getFormatId() { return 0x1234; }
            public byte[] getGlobalTransactionId() { return new byte[] {(byte) n, 1, 2}; }
            public byte[] getBranchQualifier() { return new byte[] {9}; }
        };
    }

    /**
     * Creates table t (i int) in the named database over a plain connection that is closed before
     * returning; each XA test passes its own database name.
     */
    static SQLServerDataSource tableDataSource(String database) throws SQLException {
        SQLServerDataSource dataSource = dataSource(database);
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("create table t (i int)");
        }
        return dataSource;
    }

    static void insert(XAResource resource, Connection connection, int n) throws Exception {
        insert(resource, connection, n, XAResource.TMSUCCESS);
    }

    /**
     * Runs one branch on the shared connection: start with TMNOFLAGS, insert n into t, then end
     * with endFlags; TMSUCCESS leaves the branch ready to prepare or commit, and TMSUSPEND leaves
     * it open for TMRESUME.
     */
    static void insert(XAResource resource, Connection connection, int n, int endFlags) throws Exception {
        resource.start(xid(n), XAResource.TMNOFLAGS);
        try (PreparedStatement insert = connection.prepareStatement("insert into t values (?)")) {
            insert.setInt(1, n);
            insert.execute();
        }
        resource.end(xid(n), endFlags);
    }

    /**
     * Runs call, expects an XAException and returns its errorCode field, so tests compare XA codes
     * directly.
     */
    static int xaError(Executable call) {
        return assertThrows(XAException.class, call::run).errorCode;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions; relay threads use it, and xaError
     * adapts it to the JUnit assertThrows argument through the method reference call::run.
     */
    interface Executable {
        void run() throws Exception;
    }

    @Test
    void branchesCommitRollBackAndAreRecovered() throws Exception {
        SQLServerDataSource dataSource = tableDataSource("xademo");
        XAConnection xaConnection = dataSource.getXAConnection();
        assertInstanceOf(XAConnectionImpl.class, xaConnection);
        XAResource resource = xaConnection.getXAResource();
        Connection connection = xaConnection.getConnection();
        // Branch 1 goes through two-phase commit.
        insert(resource, connection, 1);
        assertEquals(XAResource.XA_OK, resource.prepare(xid(1)));
        resource.commit(xid(1), false);
        // Branch 2 is suspended, resumed, ended and rolled back, so row 2 never appears.
        insert(resource, connection, 2, XAResource.TMSUSPEND);
        resource.start(xid(2), XAResource.TMRESUME);
        resource.end(xid(2), XAResource.TMSUCCESS);
        resource.rollback(xid(2));
        // Branch 3 is prepared and left undecided for recovery to find.
        insert(resource, connection, 3);
        assertEquals(XAResource.XA_OK, resource.prepare(xid(3)));
        insert(resource, connection, 4);
        // Branch 4 commits with onePhase true, without a prepare.
        resource.commit(xid(4), true);
        // Starting a scan returns only branch 3, the one prepared but not yet decided, with the
        // same format, global id and qualifier.
        Xid[] prepared = resource.recover(XAResource.TMSTARTRSCAN);
        assertEquals(1, prepared.length);
        assertEquals(0x1234, prepared[0].getFormatId());
        assertArrayEquals(xid(3).getGlobalTransactionId(), prepared[0].getGlobalTransactionId());
        assertArrayEquals(xid(3).getBranchQualifier(), prepared[0].getBranchQualifier());
        // Ending the scan returns nothing more.
        assertEquals(0, resource.recover(XAResource.TMENDRSCAN).length);
        // Committing the recovered id finishes branch 3.
        resource.commit(prepared[0], false);
        resource.start(xid(5), XAResource.TMNOFLAGS);
        resource.end(xid(5), XAResource.TMSUCCESS);
        // A branch that changed nothing prepares as XA_RDONLY.
        assertEquals(XAResource.XA_RDONLY, resource.prepare(xid(5)));
        xaConnection.close();
        try (Connection plain = dataSource.getConnection(); Statement statement = plain.createStatement();
                ResultSet rows = statement.executeQuery("select i from t order by i")) {
            StringBuilder seen = new StringBuilder();
            while (rows.next()) {
                seen.append(rows.getInt(1));
            }
            // Rows 1, 3 and 4 remain and read as the string 134; row 2 was rolled back and branch
            // 5 inserted nothing.
            assertEquals("134", seen.toString());
        }
    }

    @Test
    void failuresArriveWithTheirXaCodes() throws Exception {
        SQLServerDataSource dataSource = tableDataSource("xaerrors");
        XAConnection xaConnection = dataSource.getXAConnection();
        XAResource resource = xaConnection.getXAResource();
        Connection connection = xaConnection.getConnection();
        // Committing a branch the resource never saw yields XAER_NOTA.
        assertEquals(XAException.XAER_NOTA, xaError(() -> resource.commit(xid(7), false)));
        insert(resource, connection, 1);
        // Branch 1 has ended but is still known, so starting it again with TMNOFLAGS is a
        // duplicate, while TMJOIN reattaches to it.
        assertEquals(XAException.XAER_DUPID, xaError(() -> resource.start(xid(1), XAResource.TMNOFLAGS)));
        resource.start(xid(1), XAResource.TMJOIN);
        // Ending with TMFAIL marks the branch for rollback, so prepare fails with XA_RBROLLBACK.
        resource.end(xid(1), XAResource.TMFAIL);
        assertEquals(XAException.XA_RBROLLBACK, xaError(() -> resource.prepare(xid(1))));
        // A negative timeout is rejected with XAER_INVAL; 30 is accepted and read back.
        assertEquals(XAException.XAER_INVAL, xaError(() -> resource.setTransactionTimeout(-1)));
        assertTrue(resource.setTransactionTimeout(30));
        assertEquals(30, resource.getTransactionTimeout());
        XAConnection other = dataSource.getXAConnection();
        // Two XA connections from one data source share a resource manager, while one for the
        // database other does not.
        assertTrue(resource.isSameRM(other.getXAResource()));
        assertFalse(resource.isSameRM(dataSource("other").getXAConnection().getXAResource()));
        other.close();
        xaConnection.close();
    }
}
