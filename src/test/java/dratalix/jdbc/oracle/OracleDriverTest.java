package dratalix.jdbc.oracle;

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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.OracleStandIn;

class OracleDriverTest {

    static OracleStandIn standIn;
    static String url;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = OracleStandIn.start(0);
        url = "jdbc:dratalix:oracle://localhost:" + standIn.getPort() + ";SID=orcl";
        // Loading the class is expected to register the driver, which DriverManager.getDriver
        // below relies on.
        Class.forName("dratalix.jdbc.oracle.OracleDriver");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    @Test
    void registersAndAnswersFromTheInternalDriver() throws SQLException {
        Driver driver = DriverManager.getDriver(url);
        assertInstanceOf(OracleDriver.class, driver);
        assertTrue(driver.acceptsURL("jdbc:dratalix:oracle://host:1521;SID=x"));
        assertFalse(driver.acceptsURL("jdbc:dratalix:sqlserver://host:1433"));
        // jdbcCompliant and the major version must match those of the driver that getJdbcDriver
        // returns.
        Driver internal = ((OracleDriver) driver).getJdbcDriver();
        assertEquals(internal.jdbcCompliant(), driver.jdbcCompliant());
        assertEquals(internal.getMajorVersion(), driver.getMajorVersion());
        assertNotNull(driver.getParentLogger());
        assertEquals("SID", driver.getPropertyInfo(url, null)[0].name);
        assertNotNull(OracleDriver.convertToDdl(null));
    }

    @Test
    void connectsToTheSidAndCloses() throws SQLException {
        Connection connection = DriverManager.getConnection(url, "scott", "tiger");
        assertInstanceOf(ConnectionImpl.class, connection);
        DatabaseMetaData metaData = connection.getMetaData();
        assertEquals("Oracle", metaData.getDatabaseProductName());
        assertTrue(metaData.getDatabaseProductVersion().startsWith("11.2.0.2"));
        assertTrue(metaData.getURL().endsWith("//localhost:" + standIn.getPort() + ";SID=orcl"));
        assertEquals("scott", metaData.getUserName());
        connection.close();
        assertTrue(connection.isClosed());
        // A closed connection refuses createStatement with vendor code 6009, compared as text.
        assertEquals("6009", String.valueOf(assertThrows(SQLException.class, connection::createStatement).getErrorCode()));
    }

    @Test
    void connectFailuresCarryTheirSqlState() throws Exception {
        int freePort;
        // The port is free once the socket closes, so the connect normally finds no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        SQLException refused = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:dratalix:oracle://localhost:" + freePort + ";SID=orcl", "scott", "tiger"));
        assertEquals("08001", refused.getSQLState());
        // A good login between the failures shows the server is up, so the 28000 below comes from
        // the wrong password alone.
        DriverManager.getConnection(url, "scott", "tiger").close();
        SQLException login = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "scott", "wrong"));
        assertEquals("28000", login.getSQLState());
        // A URL lacking the //host:port part fails with 08001 as well.
        SQLException badUrl = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:dratalix:oracle:localhost", "scott", "tiger"));
        assertEquals("08001", badUrl.getSQLState());
    }
}
