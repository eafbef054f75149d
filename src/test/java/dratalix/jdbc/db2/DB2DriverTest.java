/*
 * Runs the DB2 driver end to end against one Db2StandIn server, started once on a free port for
 * the whole class. startStandIn builds the shared URL from that port and loads DB2Driver by name,
 * and each test then goes through DriverManager with that URL. The tests cover the driver's own
 * answers and those it passes through from its internal driver, a full connect, inspect and close
 * cycle, and the SQL states for a wrong password, a port with no listener, a URL without
 * DatabaseName and a non-numeric port.
 */
package dratalix.jdbc.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dratalix.jdbc.common.ConnectionImpl;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import gartetec.jdbc.db2base.ConnectionProperties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Db2StandIn;

class DB2DriverTest {

    static Db2StandIn standIn;
    static String url;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the server choose a free port, and getPort reports it, so the URL can only
        // be built after start returns.
        standIn = Db2StandIn.start(0);
        url = "jdbc:dratalix:db2://localhost:" + standIn.getPort() + ";DatabaseName=demo";
        // getDriver in the first test depends on the driver having registered with DriverManager
        // when this class was loaded.
        Class.forName("dratalix.jdbc.db2.DB2Driver");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    @Test
    void registersAndAnswersFromTheInternalDriver() throws SQLException {
        Driver driver = DriverManager.getDriver(url);
        assertInstanceOf(DB2Driver.class, driver);
        // The DB2 URL is accepted without contacting its host, while the sqlserver URL under the
        // same jdbc:dratalix: prefix is rejected.
        assertTrue(driver.acceptsURL("jdbc:dratalix:db2://host:50000;DatabaseName=x"));
        assertFalse(driver.acceptsURL("jdbc:dratalix:sqlserver://host:1433;databaseName=x"));
        // jdbcCompliant and getMajorVersion must give exactly what the wrapped internal driver
        // gives.
        Driver internal = ((DB2Driver) driver).getJdbcDriver();
        assertEquals(internal.jdbcCompliant(), driver.jdbcCompliant());
        assertEquals(internal.getMajorVersion(), driver.getMajorVersion());
        assertNotNull(driver.getParentLogger());
        // With null Properties, the first property reported for this URL is DatabaseName.
        assertEquals("DatabaseName", driver.getPropertyInfo(url, null)[0].name);
        // toDdn must return a value even for a ConnectionProperties with nothing set.
        assertNotNull(DB2Driver.toDdn(new ConnectionProperties()));
    }

    @Test
    void connectsToTheDatabaseAndCloses() throws SQLException {
        // db2inst1 and secret are the credentials the server accepts; the third test shows that
        // any other password fails.
        Connection connection = DriverManager.getConnection(url, "db2inst1", "secret");
        assertInstanceOf(ConnectionImpl.class, connection);
        DatabaseMetaData metaData = connection.getMetaData();
        assertEquals("DB2/LINUX", metaData.getDatabaseProductName());
        assertEquals("SQL11050", metaData.getDatabaseProductVersion());
        assertEquals("db2inst1", metaData.getUserName());
        // getURL keeps the DatabaseName part, and the catalog is that database name, demo.
        assertTrue(metaData.getURL().endsWith(";DatabaseName=demo"));
        assertEquals("demo", connection.getCatalog());
        connection.close();
        assertTrue(connection.isClosed());
        // Once the connection is closed, createStatement must throw with error code 6009; the code
        // is compared as text.
        assertEquals("6009", String.valueOf(assertThrows(SQLException.class, connection::createStatement).getErrorCode()));
    }

    @Test
    void refusesAWrongPasswordAPortWithoutServerAndABadURL() throws Exception {
        // This successful connection shows that the server is up, so the failure below can only
        // come from the password.
        DriverManager.getConnection(url, "db2inst1", "secret").close();
        SQLException password = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url, "db2inst1", "wrong"));
        assertEquals(-30082, password.getErrorCode());
        assertEquals("28000", password.getSQLState());
        int port;
        // Opening and closing a ServerSocket on port 0 gives a port that has just been free and
        // now has no listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SQLException refused = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:dratalix:db2://localhost:" + port + ";DatabaseName=demo", "db2inst1", "secret"));
        assertEquals("08001", refused.getSQLState());
        // Even with the server listening, a URL without ;DatabaseName= fails with the same 08001
        // state.
        assertEquals("08001", assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:dratalix:db2://localhost:" + standIn.getPort(), "db2inst1", "secret")).getSQLState());
        assertEquals("08001", assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:dratalix:db2://localhost:x;DatabaseName=demo", "db2inst1", "secret")).getSQLState());
    }
}
