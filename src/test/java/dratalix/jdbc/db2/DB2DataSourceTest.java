/*
 * Exercises the DB2DataSource wrapper against one Db2StandIn server shared by all tests, with each
 * test naming its own database. It covers plain connections and their properties, and a reflective
 * round trip of every simple property through setters, getters and a JNDI Reference. It also
 * covers pooled connections with their event listeners, and XA branches through start, end,
 * prepare, commit, rollback, recover and the XA error codes. The helpers build a common
 * configuration, read a query's first column, and make distinct transaction ids from a single
 * number.
 */
package dratalix.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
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

import dratalix.jdbc.common.ConnectionImpl;
import dratalix.jdbc.common.PooledConnectionImpl;
import dratalix.jdbc.common.XAConnectionImpl;
import gartetec.jdbcx.db2.DB2DataSourceFactory;
import standin.Db2StandIn;

class DB2DataSourceTest {

    static Db2StandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = Db2StandIn.start(0);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    /**
     * Builds a fresh data source on each call, so a test can change properties without affecting
     * other tests.
     */
    static DB2DataSource dataSource(String database) {
        DB2DataSource dataSource = new DB2DataSource();
        dataSource.setServerName("localhost");
        dataSource.setPortNumber(standIn.getPort());
        dataSource.setDatabaseName(database);
        dataSource.setUser("db2inst1");
        dataSource.setPassword("secret");
        return dataSource;
    }

    /**
     * Returns column 1 as strings in row order; try-with-resources closes the statement and result
     * set even when the query fails.
     */
    static List<String> rows(Connection connection, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                rows.add(result.getString(1));
            }
        }
        return rows;
    }

    /**
     * Ids differ only in the second byte of the global id, so TestXid(1) and TestXid(3) are
     * different branches, while two TestXid(1) values are equal as records.
     */
    record TestXid(int n) implements Xid {
        public int getFormatId() { return 0x4442; }
        public byte[] getGlobalTransactionId() { return new byte[] {7, (byte) n}; }
        public byte[] getBranchQualifier() { return new byte[] {1}; }
    }

    @Test
    void connectsWithItsPropertiesAndUnwraps() throws SQLException {
        DB2DataSource dataSource = dataSource("dsdemo");
        dataSource.setCollectionId("NULLID");
        dataSource.setFetchTSWTZasTimestamp("true");
        assertEquals("localhost", dataSource.getServerName());
        assertEquals(standIn.getPort(), dataSource.getPortNumber());
        assertEquals("NULLID", dataSource.getCollectionId());
        try (Connection connection = dataSource.getConnection()) {
            assertInstanceOf(ConnectionImpl.class, connection);
            assertEquals("dsdemo", connection.getCatalog());
            assertEquals(List.of("DB2INST1"), rows(connection, "select current_user from sysibm.sysdummy1"));
            // The first connection holds cursors over commit, which is the default.
            assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, connection.getHoldability());
        }
        // Each holdability change is checked on a new connection, opened after the change.
        dataSource.setWithHoldCursors(false);
        try (Connection connection = dataSource.getConnection()) {
            assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, connection.getHoldability());
        }
        dataSource.setWithHoldCursors(true);
        try (Connection connection = dataSource.getConnection()) {
            assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, connection.getHoldability());
        }
        // A wrong password is refused at login with SQLState 28000, invalid authorization.
        assertEquals("28000", assertThrows(SQLException.class,
                () -> dataSource.getConnection("db2inst1", "wrong")).getSQLState());
        // After logins by user and password the authenticated user reads back as an empty string,
        // not null.
        assertEquals("", dataSource.getAuthenticatedUser());
        assertTrue(dataSource.isWrapperFor(gartetec.jdbcx.db2.DB2DataSource.class));
        // unwrap returns the same inner gartetec data source that getDb2DataSource gives.
        assertSame(dataSource.getDb2DataSource(), dataSource.unwrap(gartetec.jdbcx.db2.DB2DataSource.class));
        // This wrapper answers an unrelated class with null, whereas DB2DataSource40 below throws
        // error 6003 instead.
        assertNull(dataSource.unwrap(String.class));
        assertFalse(dataSource.isWrapperFor(String.class));
        assertEquals("gartetec.jdbc.db2", dataSource.getParentLogger().getName());
        DB2DataSource40 jdbc4 = new DB2DataSource40();
        assertTrue(jdbc4.isWrapperFor(gartetec.jdbcx.db2.DB2DataSource40.class));
        assertEquals(6003, assertThrows(SQLException.class, () -> jdbc4.unwrap(String.class)).getErrorCode());
    }

    /**
     * Sets every property of the wrapper that has a getter to a value of its own; returns the values by
     * getter name.
     */
    static Map<String, Object> setEveryProperty(Object dataSource) throws Exception {
        Map<String, Object> values = new HashMap<>();
        for (Method setter : dataSource.getClass().getMethods()) {
            // Only methods with one parameter count; for any other method type stays null, which
            // skips the getter lookup.
            Class<?> type = setter.getParameterCount() == 1 ? setter.getParameterTypes()[0] : null;
            // Strips the three-letter prefix, so setServerName gives ServerName and the lookup
            // looks for getServerName.
            String name = setter.getName().substring(3);
            Method getter = type == null || !setter.getName().startsWith("set") ? null : getter(dataSource, "get" + name);
            if (getter != null && getter.getReturnType() == type
                    && (type == String.class || type == int.class || type == boolean.class)) {
                // Each property gets its own value: a String becomes v plus the name
                // (vServerName), an int becomes the name's length (ServerName gives 10), and a
                // boolean becomes the opposite of its current value so the change can be seen.
                Object value = type == String.class ? "v" + name : type == int.class ? name.length() : !getter.invoke(dataSource).equals(true);
                setter.invoke(dataSource, value);
                // Keyed by getter name so the checks can call each getter back by name.
                values.put(getter.getName(), value);
            }
        }
        return values;
    }

    /**
     * Returns null when the class has no public no-argument method with that name.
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
        DB2DataSource dataSource = new DB2DataSource();
        Map<String, Object> values = setEveryProperty(dataSource);
        // More than 90 settable properties are expected; the map is printed when the check fails.
        assertTrue(values.size() > 90, values.toString());
        // MaxStatements and MaxPooledStatements read back the same value, so the values from the
        // sweep can't both hold; setting 12 afterwards gives both getters one known value.
        dataSource.setMaxStatements(12);
        values.put("getMaxStatements", 12);
        values.put("getMaxPooledStatements", 12);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            assertEquals(value.getValue(), getter(dataSource, value.getKey()).invoke(dataSource), value.getKey());
        }
        // The factory turns the Reference back into a data source, as a JNDI lookup would.
        Object restored = new DB2DataSourceFactory().getObjectInstance(dataSource.getReference(), null, null, null);
        assertInstanceOf(gartetec.jdbcx.db2.DB2DataSource.class, restored);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // Every swept value except the login timeout must survive the reference.
            if (!value.getKey().equals("getLoginTimeout")) {
                assertEquals(value.getValue(), getter(restored, value.getKey()).invoke(restored), value.getKey());
            }
        }
        // The reference stores this property under the name fetchSWTZAsTimestamp.
        assertTrue(dataSource.getReference().get("fetchSWTZAsTimestamp") != null);
        assertEquals(DB2DataSourceFactory.class.getName(), new DB2DataSource40().getReference().getFactoryClassName());
    }

    @Test
    void pooledConnectionHandsOutLogicalConnections() throws SQLException {
        // One physical connection hands out logical connections one at a time, and the listeners
        // hear about each of them.
        PooledConnection pooled = dataSource("pooldemo").getPooledConnection();
        assertInstanceOf(PooledConnectionImpl.class, pooled);
        List<String> events = new ArrayList<>();
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                // Records whether the event's source is the pooled connection itself.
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
                events.add("statementErrorOccurred " + event.getSQLException().getErrorCode());
            }
        });
        Connection first = pooled.getConnection();
        first.createStatement().executeUpdate("create table p (i integer)");
        PreparedStatement statement = first.prepareStatement("select nothing from p");
        // The query on a column that doesn't exist throws, and the listener gets a statement error
        // event carrying the driver's error code.
        assertThrows(SQLException.class, statement::executeQuery);
        statement.close();
        // Closing the logical handle fires connectionClosed but keeps the physical connection for
        // the next getConnection.
        first.close();
        assertTrue(first.isClosed());
        // A closed logical handle refuses further use with error 6009.
        assertEquals(6009, assertThrows(SQLException.class, first::createStatement).getErrorCode());
        try (Connection second = pooled.getConnection()) {
            // Table p, created through the first handle, is still there for the second; the count
            // is 0 because nothing was inserted.
            assertEquals(List.of("0"), rows(second, "select count(*) from p"));
        }
        pooled.close();
        // Expected order: the statement error, the explicit statement close, the first handle's
        // close, then the statement close in rows and the second handle's close at the end of its
        // try block.
        assertEquals(List.of("statementErrorOccurred -206", "statementClosed", "connectionClosed true", "statementClosed",
                "connectionClosed true"), events);
        // After pooled.close no more logical connections are handed out.
        assertThrows(SQLException.class, pooled::getConnection);
    }

    @Test
    void xaBranchesCommitRollBackAndArePreparedRecoveredAndCommitted() throws Exception {
        DB2DataSource dataSource = dataSource("xademo");
        // One XA connection gives both the XAResource and the connection whose work it enlists.
        XAConnection xaConnection = dataSource.getXAConnection();
        assertInstanceOf(XAConnectionImpl.class, xaConnection);
        XAResource resource = xaConnection.getXAResource();
        Connection connection = xaConnection.getConnection();
        connection.createStatement().executeUpdate("create table x (i integer)");
        // Three branches run in turn, each inserting its own n; auto-commit is off inside a branch
        // and back on after end.
        for (int n = 1; n <= 3; n++) {
            resource.start(new TestXid(n), XAResource.TMNOFLAGS);
            assertFalse(connection.getAutoCommit());
            PreparedStatement insert = connection.prepareStatement("insert into x values (?)");
            insert.setInt(1, n);
            insert.executeUpdate();
            resource.end(new TestXid(n), XAResource.TMSUCCESS);
            assertTrue(connection.getAutoCommit());
        }
        // Branch 1 commits in one phase (true), branch 2 is rolled back and branch 3 is only
        // prepared, so a plain connection sees row 1 alone.
        resource.commit(new TestXid(1), true);
        resource.rollback(new TestXid(2));
        assertEquals(XAResource.XA_OK, resource.prepare(new TestXid(3)));
        try (Connection plain = dataSource.getConnection()) {
            assertEquals(List.of("1"), rows(plain, "select i from x"));
        }
        XAConnection other = dataSource.getXAConnection();
        XAResource recovery = other.getXAResource();
        // A second XA connection to the same data source counts as the same resource manager, so
        // it may finish branches left by the first.
        assertTrue(recovery.isSameRM(resource));
        // A full scan finds only the prepared branch 3, because the committed and rolled-back
        // branches are already finished.
        Xid[] prepared = recovery.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
        assertEquals(1, prepared.length);
        assertEquals(0x4442, prepared[0].getFormatId());
        assertArrayEquals(new byte[] {7, 3}, prepared[0].getGlobalTransactionId());
        // Commits the recovered branch in two phases, after which no prepared branch is left.
        recovery.commit(prepared[0], false);
        assertEquals(0, recovery.recover(XAResource.TMSTARTRSCAN).length);
        // Outside any branch the XA connection is in auto-commit, so row 4 shows at once next to
        // rows 1 and 3.
        connection.createStatement().executeUpdate("insert into x values (4)");
        try (Connection plain = dataSource.getConnection()) {
            assertEquals(List.of("1", "3", "4"), rows(plain, "select i from x order by i"));
        }
        other.close();
        xaConnection.close();
    }

    @Test
    void xaSuspendsVotesAndReportsErrors() throws Exception {
        XAConnection xaConnection = dataSource("xaerrors").getXAConnection();
        XAResource resource = xaConnection.getXAResource();
        Connection connection = xaConnection.getConnection();
        connection.createStatement().executeUpdate("create table e (i integer)");
        Xid xid = new TestXid(1);
        resource.start(xid, XAResource.TMNOFLAGS);
        connection.createStatement().executeUpdate("insert into e values (1)");
        // Work between suspend and resume runs outside the branch; after resume the connection
        // sees both rows.
        resource.end(xid, XAResource.TMSUSPEND);
        connection.createStatement().executeUpdate("insert into e values (2)");
        resource.start(xid, XAResource.TMRESUME);
        assertEquals(List.of("1", "2"), rows(connection, "select i from e order by i"));
        // TMFAIL marks the branch for rollback, so prepare answers with XA_RBROLLBACK.
        resource.end(xid, XAResource.TMFAIL);
        assertEquals(XAException.XA_RBROLLBACK, assertThrows(XAException.class, () -> resource.prepare(xid)).errorCode);
        // The failed branch is finished, so its xid may start again; a second start while that
        // branch is active is a duplicate.
        resource.start(xid, XAResource.TMNOFLAGS);
        assertEquals(XAException.XAER_DUPID, assertThrows(XAException.class,
                () -> resource.start(xid, XAResource.TMNOFLAGS)).errorCode);
        resource.end(xid, XAResource.TMSUCCESS);
        // The branch did no work, so prepare votes read-only and nothing is left to commit.
        assertEquals(XAResource.XA_RDONLY, resource.prepare(xid));
        // An id that was never started is unknown to commit, to prepare and to a join.
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class,
                () -> resource.commit(new TestXid(9), false)).errorCode);
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class,
                () -> resource.prepare(new TestXid(9))).errorCode);
        assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class,
                () -> resource.start(new TestXid(9), XAResource.TMJOIN)).errorCode);
        assertTrue(connection.getAutoCommit());
        assertFalse(resource.setTransactionTimeout(30));
        assertEquals(30, resource.getTransactionTimeout());
        // A negative timeout is rejected as an invalid argument.
        assertEquals(XAException.XAER_INVAL, assertThrows(XAException.class,
                () -> resource.setTransactionTimeout(-1)).errorCode);
        xaConnection.close();
        // Once closed, the XA connection gives out no resource.
        assertThrows(SQLException.class, xaConnection::getXAResource);
    }
}
