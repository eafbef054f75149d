/*
 * Exercises the JCA resource adapter of the Oracle driver against an OracleStandIn. One
 * JCAManagedConnectionFactory, set up once for SID jca, serves as the application's DataSource
 * through createConnectionFactory and as the container's source of managed connections. The tests
 * cover unmanaged use, matching, handle association, cleanup and destroy, local and XA
 * transactions with their connection events, metadata, logging and the exception factory. Several
 * tests build JCAManagedConnection directly over an OracleDataSource pooled or XA connection, or
 * over a Proxy that fails on demand. All tests share table jca_t, made in the class setup, and
 * write distinct ids (1, 2, 3 and 4) so their counts don't depend on test order.
 */
package gartetec.resource.jdbcoracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.LocalTransactionException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gartetec.jdbcx.oracle.OracleDataSource;
import gartetec.jdbcx.oracle.OracleXid;
import gartetec.resource.jdbc.spi.JCAManagedConnectionFactory;
import gartetec.resource.jdbcoracle.spi.JCAConnectionRequestInfo;
import gartetec.resource.jdbcoracle.spi.JCAExceptions;
import gartetec.resource.jdbcoracle.spi.JCALogger;
import gartetec.resource.jdbcoracle.spi.JCAManagedConnection;
import standin.OracleStandIn;

class JCAAdapterTest {

    static OracleStandIn standIn;
    static JCAManagedConnectionFactory factory;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = OracleStandIn.start(0);
        factory = new JCAManagedConnectionFactory();
        factory.setServerName("localhost");
        factory.setPortNumber(standIn.getPort());
        factory.setSID("jca");
        factory.setUser("scott");
        factory.setPassword("tiger");
        // The table is created through the factory's own DataSource, so the factory settings are
        // exercised before any test runs.
        try (Connection connection = ((DataSource) factory.createConnectionFactory()).getConnection()) {
            execute(connection, "create table jca_t (id number(5))");
        }
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    /**
     * Returns the single COUNT(*) value for one id. The ResultSet is not closed separately,
     * because closing the statement closes it under JDBC.
     */
    static int count(Connection connection, int id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("select count(*) from jca_t where id = ?")) {
            statement.setInt(1, id);
            ResultSet rows = statement.executeQuery();
            rows.next();
            return rows.getInt(1);
        }
    }

    /**
     * Binds each extra value by position with setObject, where JDBC positions start at 1 (hence i
     * + 1). With no values, it simply runs the SQL.
     */
    static void execute(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }

    /**
     * Records the events of a managed connection by their ids.
     */
    static class Events implements ConnectionEventListener {
        /**
         * Holds one entry per event in arrival order: the handle for a close, the event id for
         * local-transaction events and the exception for an error. A single list comparison
         * therefore checks both the order and the kind of events.
         */
        final List<Object> seen = new ArrayList<>();

        public void connectionClosed(ConnectionEvent event) { seen.add(event.getConnectionHandle()); }
        public void localTransactionStarted(ConnectionEvent event) { seen.add(event.getId()); }
        public void localTransactionCommitted(ConnectionEvent event) { seen.add(event.getId()); }
        public void localTransactionRolledback(ConnectionEvent event) { seen.add(event.getId()); }
        public void connectionErrorOccurred(ConnectionEvent event) { seen.add(event.getException()); }
    }

    @Test
    void nonManagedConnectionRunsSqlAndIsGoneWhenClosed() throws Exception {
        DataSource dataSource = (DataSource) factory.createConnectionFactory();
        Connection connection = dataSource.getConnection();
        execute(connection, "insert into jca_t values (1)");
        assertEquals(1, count(connection, 1));
        connection.close();
        assertTrue(connection.isClosed());
        // A closed handle refuses further use with a message that holds only the bracketed code
        // 4304.
        assertEquals("[4304]", assertThrows(SQLException.class, connection::createStatement).getMessage());
        // A second connection sees row 1 without any commit call, so the insert above is expected
        // to have run in auto-commit.
        try (Connection other = dataSource.getConnection("scott", "tiger")) {
            assertEquals(1, count(other, 1));
        }
        // The same factory must reject a wrong password.
        assertThrows(SQLException.class, () -> dataSource.getConnection("scott", "wrong"));
    }

    @Test
    void containerMatchesAssociatesCleansUpAndDestroys() throws Exception {
        Subject subject = new Subject();
        PasswordCredential credential = new PasswordCredential("scott", "tiger".toCharArray());
        credential.setManagedConnectionFactory(factory);
        // The container passes user and password as a PasswordCredential tied to this factory
        // inside the Subject; createManagedConnection reads them from there.
        subject.getPrivateCredentials().add(credential);
        JCAManagedConnection managed = (JCAManagedConnection) factory.createManagedConnection(subject, null);
        Events events = new Events();
        managed.addConnectionEventListener(events);
        // Matching with the same subject returns the managed connection. Request info for another
        // user (adams) matches nothing, and getConnection with that info fails with code 4305.
        assertSame(managed, factory.matchManagedConnections(Set.of(managed), subject, null));
        JCAConnectionRequestInfo other = new JCAConnectionRequestInfo("adams", "wood");
        assertNull(factory.matchManagedConnections(Set.of(managed), null, other));
        assertEquals("[4305]", assertThrows(ResourceAdapterInternalException.class,
                () -> managed.getConnection(null, other)).getMessage());
        // associateConnection accepts only connection handles; any other object gives code 4306.
        assertEquals("[4306]", assertThrows(ResourceAdapterInternalException.class,
                () -> managed.associateConnection("not a handle")).getMessage());

        Connection first = (Connection) managed.getConnection(subject, new JCAConnectionRequestInfo("scott", "tiger"));
        ManagedConnection second = factory.createManagedConnection(null, null);
        second.associateConnection(first);
        assertEquals(0, count(first, 99));
        first.close();
        // The handle made by managed was moved to second and still runs SQL. Closing it adds
        // nothing to managed's listener, so close events follow the managed connection the handle
        // now belongs to.
        assertEquals(List.of(), events.seen);

        Connection handle = (Connection) managed.getConnection(subject, null);
        // cleanup makes outstanding handles unusable, so getAutoCommit then throws. The managed
        // connection itself stays usable for a new handle.
        managed.cleanup();
        assertThrows(SQLException.class, handle::getAutoCommit);
        Connection again = (Connection) managed.getConnection(subject, null);
        assertEquals(0, count(again, 99));
        again.close();
        // Only this close reaches the listener, and the event's connection handle is the handle
        // object itself.
        assertEquals(List.of(again), events.seen);

        SQLException broken = new SQLException("gone", "08006");
        PooledConnection pooled = dataSource().getPooledConnection();
        // managed also listens as a javax.sql ConnectionEventListener. A pooled connection's error
        // is passed on to its own listeners as a ResourceException whose cause is the original
        // SQLException; it is the second entry in seen.
        managed.connectionErrorOccurred(new javax.sql.ConnectionEvent(pooled, broken));
        assertSame(broken, ((ResourceException) events.seen.get(1)).getCause());
        pooled.close();
        second.destroy();
        managed.destroy();
        // After destroy, getConnection fails with ResourceAdapterInternalException.
        assertThrows(ResourceAdapterInternalException.class, () -> managed.getConnection(subject, null));
    }

    static OracleDataSource dataSource() {
        OracleDataSource dataSource = new OracleDataSource();
        dataSource.setServerName("localhost");
        dataSource.setPortNumber(standIn.getPort());
        dataSource.setSID("jca");
        dataSource.setUser("scott");
        dataSource.setPassword("tiger");
        return dataSource;
    }

    @Test
    void localTransactionRollsBackAndCommitsWithEvents() throws Exception {
        ManagedConnection managed = factory.createManagedConnection(null, null);
        Events events = new Events();
        managed.addConnectionEventListener(events);
        Connection connection = (Connection) managed.getConnection(null, null);
        LocalTransaction transaction = managed.getLocalTransaction();
        // begin turns auto-commit off and commit turns it back on. The rollback undoes the first
        // insert of id 2, and a fresh connection later confirms that the committed one survived
        // destroy.
        transaction.begin();
        execute(connection, "insert into jca_t values (2)");
        transaction.rollback();
        assertEquals(0, count(connection, 2));
        transaction.begin();
        assertFalse(connection.getAutoCommit());
        execute(connection, "insert into jca_t values (2)");
        transaction.commit();
        assertTrue(connection.getAutoCommit());
        // Each begin, rollback and commit fires exactly one event, recorded by its id in order.
        assertEquals(List.of(ConnectionEvent.LOCAL_TRANSACTION_STARTED, ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK,
                ConnectionEvent.LOCAL_TRANSACTION_STARTED, ConnectionEvent.LOCAL_TRANSACTION_COMMITTED), events.seen);
        managed.destroy();
        try (Connection other = ((DataSource) factory.createConnectionFactory()).getConnection()) {
            assertEquals(1, count(other, 2));
        }

        PooledConnection closed = dataSource().getPooledConnection();
        closed.close();
        // This managed connection wraps a pooled connection that is already closed, so it can't
        // begin a transaction.
        JCAManagedConnection broken = new JCAManagedConnection(closed, "scott", "tiger", factory, new JCALogger(),
                new JCAExceptions("messages"));
        broken.addConnectionEventListener(events);
        // begin fails with LocalTransactionException [4304]. The same exception object also
        // reaches the listener as an error event, fifth in seen after the four transaction ids.
        LocalTransactionException error = assertThrows(LocalTransactionException.class,
                () -> broken.getLocalTransaction().begin());
        assertEquals("[4304]", error.getMessage());
        assertSame(error, events.seen.get(4));
    }

    @Test
    void xaBranchesThroughTheManagedConnection() throws Exception {
        ManagedConnection managed = factory.createManagedConnection(null, null);
        Connection connection = (Connection) managed.getConnection(null, null);
        XAResource resource = managed.getXAResource();
        for (int branch = 3; branch <= 4; branch++) {
            // The two Xids differ only in the byte taken from the loop. Each branch runs start,
            // insert, end with TMSUCCESS and prepare, which is expected to give XA_OK because a
            // row changed. Branch 3 then commits in two phases (onePhase false) and branch 4 rolls
            // back.
            Xid xid = new OracleXid(7, new byte[] {(byte) branch}, new byte[] {1});
            resource.start(xid, XAResource.TMNOFLAGS);
            execute(connection, "insert into jca_t values (?)", branch);
            resource.end(xid, XAResource.TMSUCCESS);
            assertEquals(XAResource.XA_OK, resource.prepare(xid));
            if (branch == 3) {
                resource.commit(xid, false);
            } else {
                resource.rollback(xid);
            }
        }
        // Only branch 3's row remains, read on the same handle after both branches ended.
        assertEquals(1, count(connection, 3));
        assertEquals(0, count(connection, 4));
        managed.destroy();

        JCAManagedConnection pooled = new JCAManagedConnection(dataSource().getPooledConnection(), "scott", "tiger",
                factory, new JCALogger(), new JCAExceptions("messages"));
        // Built over getPooledConnection instead of a factory-made connection, the managed
        // connection can't give an XAResource. It throws exactly ResourceException, not a
        // subclass, with code 4312.
        ResourceException error = assertThrows(ResourceException.class, pooled::getXAResource);
        assertEquals(ResourceException.class, error.getClass());
        assertEquals("[4312]", error.getMessage());
        pooled.destroy();
    }

    @Test
    void metaDataLogAndExceptions() throws Exception {
        ManagedConnection managed = factory.createManagedConnection(null, null);
        StringWriter log = new StringWriter();
        // The log writer receives one line per call. The test looks for the getMetaData entry,
        // with its "JCA Log> " prefix, between two newlines.
        managed.setLogWriter(new PrintWriter(log));
        ManagedConnectionMetaData metaData = managed.getMetaData();
        assertEquals("Oracle", metaData.getEISProductName());
        assertEquals("scott", metaData.getUserName());
        assertEquals(0, metaData.getMaxConnections());
        assertTrue(metaData.getEISProductVersion().length() > 0);
        managed.destroy();
        assertTrue(log.toString().contains("\nJCA Log> ManagedConnection.getMetaData()\n"), log.toString());

        JCAExceptions exceptions = new JCAExceptions("messages");
        StringWriter echo = new StringWriter();
        exceptions.setLogWriter(new PrintWriter(echo));
        Class<?>[] types = {ResourceException.class, EISSystemException.class, ResourceAdapterInternalException.class,
                javax.resource.spi.IllegalStateException.class, LocalTransactionException.class};
        // The third argument of getException picks the exception class by its index in types, from
        // ResourceException at 0 to LocalTransactionException at 4. Code 4305 with arguments a and
        // b gives "[4305] a, b", and each creation is echoed to the exceptions' own log writer.
        for (int type = 0; type < types.length; type++) {
            ResourceException made = exceptions.getException(4305, new String[] {"a", "b"}, type);
            assertEquals(types[type], made.getClass());
            assertEquals("[4305] a, b", made.getMessage());
        }
        assertTrue(echo.toString().contains("Generated ResourceException"));
        // A linked SQLException's message is added after "Linked Exception: ".
        // getSQLExceptionFromResourceException turns the result back into an SQLException with
        // that combined message.
        ResourceException linked = exceptions.getException(new SQLException("boom"), 4311, JCAExceptions.EXCEPT_TYPE_GENERIC);
        assertEquals("[4311]\nLinked Exception: boom",
                JCAExceptions.getSQLExceptionFromResourceException(linked).getMessage());
    }

    /**
     * A managed connection made without a logger hands out connections; destroy closes the pooled connection
     * even when closing the shared connection fails.
     */
    @Test
    void noLoggerAndDestroyAfterAFailedClose() throws Exception {
        // A null logger is allowed: over an XA connection, the managed connection still hands out
        // a working handle.
        JCAManagedConnection quiet = new JCAManagedConnection(dataSource().getXAConnection(), "scott", "tiger",
                factory, null, new JCAExceptions("messages"));
        assertEquals(0, count((Connection) quiet.getConnection(null, null), 98));
        quiet.destroy();

        List<String> closed = new ArrayList<>();
        // failing throws on every call made to it, close included.
        Connection failing = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    throw new SQLException("close failed", "HY000");
                });
        // The pooled proxy records the name of each method called on it and returns failing from
        // getConnection and null from everything else.
        PooledConnection pooled = (PooledConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PooledConnection.class}, (proxy, method, args) -> {
                    closed.add(method.getName());
                    return method.getName().equals("getConnection") ? failing : null;
                });
        JCAManagedConnection managed = new JCAManagedConnection(pooled, "scott", "tiger", factory, new JCALogger(),
                new JCAExceptions("messages"));
        // This makes the managed connection fetch the shared connection, which is the recorded
        // getConnection.
        managed.getPhysicalConnectionHandle();
        // The failed close of the shared connection surfaces as EISSystemException. The recorded
        // names show that close was still called on the pooled proxy after it.
        assertThrows(EISSystemException.class, managed::destroy);
        assertEquals(List.of("getConnection", "close"), closed);
    }
}
