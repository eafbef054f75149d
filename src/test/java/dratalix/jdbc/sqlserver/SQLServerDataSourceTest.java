package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dratalix.jdbc.common.ConnectionImpl;
import gartetec.jdbcx.sqlserver.SQLServerDataSourceFactory;
import standin.SqlServerStandIn;

class SQLServerDataSourceTest {

    static SqlServerStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = SqlServerStandIn.start(0);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    static SQLServerDataSource dataSource(String database) {
        SQLServerDataSource dataSource = new SQLServerDataSource();
        dataSource.setServerName("localhost");
        dataSource.setPortNumber(standIn.getPort());
        dataSource.setDatabaseName(database);
        dataSource.setUser("sa");
        dataSource.setPassword("secret");
        return dataSource;
    }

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
            assertEquals("dsdemo", connection.getCatalog());
            assertEquals(3, queryInt(connection, "select 1 + 2"));
        }
        SQLException login = assertThrows(SQLException.class, () -> dataSource.getConnection("sa", "wrong"));
        assertEquals("28000", login.getSQLState());
    }

    @Test
    void propertiesReadBackAsTheCodeSays() throws SQLException {
        SQLServerDataSource dataSource = new SQLServerDataSource();
        assertTrue(dataSource.isOracleJdbcDefaultNChar());
        dataSource.setOracleJdbcDefaultNChar(false);
        assertFalse(dataSource.isOracleJdbcDefaultNChar());
        dataSource.setMaxStatements(12);
        assertEquals(12, dataSource.getMaxStatements());
        assertEquals(12, dataSource.getMaxPooledStatements());
        assertEquals("nvarchar", dataSource.getReceiveStringParameterType());
        dataSource.setReceiveStringParameterType("describe");
        assertEquals("describeIfString", dataSource.getReceiveStringParameterType());
        dataSource.setLongDataCacheSize(-5);
        assertEquals(2048, dataSource.getLongDataCacheSize());
        dataSource.setDescribeParameters("describeAll");
        dataSource.setDescribeParameters("noDescribe");
        assertEquals("describeAll", dataSource.getDescribeParameters());
        assertEquals(5, dataSource.getConnectionRetryCount());
        assertTrue(dataSource.isWrapperFor(gartetec.jdbcx.sqlserver.SQLServerDataSource.class));
        assertNull(dataSource.unwrap(String.class));
        assertEquals("gartetec.jdbc.sqlserver", dataSource.getParentLogger().getName());
    }

    @Test
    void authenticatedUserFollowsTheMethod() throws SQLException {
        SQLServerDataSource dataSource = new SQLServerDataSource();
        String anonymous = System.getProperty("user.name");
        String[][] cases = {{"ntlm", ""}, {"kerberos", anonymous}, {"type2", ""}, {"type4", anonymous},
                {"none", ""}, {"UserIdPassword", ""}, {"auto", anonymous}};
        for (String[] c : cases) {
            dataSource.setAuthenticationMethod(c[0]);
            assertEquals(c[1], dataSource.getAuthenticatedUser(), c[0]);
        }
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
        int session = queryInt(first, "select session_id()");
        PreparedStatement statement = first.prepareStatement("select nothing");
        assertThrows(SQLException.class, statement::executeQuery);
        statement.close();
        first.close();
        assertTrue(first.isClosed());
        assertThrows(SQLException.class, first::createStatement);
        try (Connection second = pooled.getConnection()) {
            assertEquals(session, queryInt(second, "select session_id()"));
        }
        pooled.close();
        assertEquals(List.of("statementErrorOccurred 42S22", "statementClosed", "connectionClosed true",
                "connectionClosed true"), events);
        assertThrows(SQLException.class, pooled::getConnection);
    }

    @Test
    void referenceRestoresTheSameSettings() throws Exception {
        SQLServerDataSource dataSource = dataSource("jndidemo");
        dataSource.setProgramName("report");
        dataSource.setPacketSize(8192);
        dataSource.setLoadBalancing(true);
        dataSource.setWSID("desk1");
        Reference reference = dataSource.getReference();
        assertEquals(gartetec.jdbcx.sqlserver.SQLServerDataSourceFactory.class.getName(), reference.getFactoryClassName());
        gartetec.jdbcx.sqlserver.SQLServerDataSource restored = (gartetec.jdbcx.sqlserver.SQLServerDataSource)
                new SQLServerDataSourceFactory().getObjectInstance(reference, null, null, null);
        assertEquals(standIn.getPort(), restored.getPortNumber());
        assertEquals("jndidemo", restored.getDatabaseName());
        assertEquals("report", restored.getProgramName());
        assertEquals(8192, restored.getPacketSize());
        assertTrue(restored.getLoadBalancing());
        assertEquals("desk1", restored.getWSID());
        assertEquals(reference.size(), restored.getReference().size());
        try (Connection connection = restored.getConnection()) {
            assertEquals("jndidemo", connection.getCatalog());
        }
    }
}
