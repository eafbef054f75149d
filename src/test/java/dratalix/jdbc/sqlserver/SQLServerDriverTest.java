/*
 * Tests the driver through DriverManager against a SqlServerStandIn server started before all
 * tests; url is built from that server's port and the database demo. Class.forName loads the
 * driver class, and getDriver and getConnection then find it by URL. The tests cover URL
 * acceptance, values delegated to the inner driver returned by getJdbcDriver, property info, the
 * metadata of a live connection and the SQLStates of failed connects.
 */
package dratalix.jdbc.sqlserver;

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
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.SqlServerStandIn;

class SQLServerDriverTest {

    static SqlServerStandIn standIn;
    /**
     * Set once in startStandIn, so it is valid only after that method has run.
     */
    static String url;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = SqlServerStandIn.start(0);
        url = "jdbc:dratalix:sqlserver://localhost:" + standIn.getPort() + ";databaseName=demo";
        Class.forName("dratalix.jdbc.sqlserver.SQLServerDriver");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    @Test
    void registersAndAnswersFromTheInternalDriver() throws SQLException {
        Driver driver = DriverManager.getDriver(url);
        assertInstanceOf(SQLServerDriver.class, driver);
        // Only the sqlserver subprotocol is accepted; an oracle URL with the same prefix is
        // refused.
        assertTrue(driver.acceptsURL("jdbc:dratalix:sqlserver://host:1433;databaseName=x"));
        assertFalse(driver.acceptsURL("jdbc:dratalix:oracle:thin:@host:1521:x"));
        Driver internal = ((SQLServerDriver) driver).getJdbcDriver();
        // Compliance and version numbers must equal those of the inner driver.
        assertEquals(internal.jdbcCompliant(), driver.jdbcCompliant());
        assertEquals(internal.getMajorVersion(), driver.getMajorVersion());
        assertEquals(internal.getMinorVersion(), driver.getMinorVersion());
        assertNotNull(driver.getParentLogger());
        Properties info = new Properties();
        info.setProperty("user", "sa");
        // The first entry is databaseName, with the value taken from the URL; the second carries
        // the user from info.
        DriverPropertyInfo[] properties = driver.getPropertyInfo(url, info);
        assertEquals("databaseName", properties[0].name);
        assertEquals("demo", properties[0].value);
        assertEquals("sa", properties[1].value);
    }

    @Test
    void connectsToTheDatabaseAndCloses() throws SQLException {
        Connection connection = DriverManager.getConnection(url, "sa", "secret");
        assertInstanceOf(ConnectionImpl.class, connection);
        assertEquals("demo", connection.getCatalog());
        DatabaseMetaData metaData = connection.getMetaData();
        assertEquals("SQL Server", metaData.getDatabaseProductName());
        // The server reports a version starting with 11.00.
        assertTrue(metaData.getDatabaseProductVersion().startsWith("11.00."));
        // Only the end of getURL is checked, so any prefix before the double slash is accepted.
        assertTrue(metaData.getURL().endsWith("//localhost:" + standIn.getPort() + ";databaseName=demo"));
        assertEquals("sa", metaData.getUserName());
        assertFalse(connection.isClosed());
        connection.close();
        assertTrue(connection.isClosed());
    }

    @Test
    void connectFailuresCarryTheirSqlState() throws Exception {
        int freePort;
        // Binding port 0 and closing the socket at once yields a port that was free a moment
        // earlier, so the connect is expected to be refused with a connection-class 08 state.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        SQLException refused = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:dratalix:sqlserver://localhost:" + freePort + ";databaseName=demo", "sa", "secret"));
        assertTrue(refused.getSQLState().startsWith("08"));
        // A good connect right after the refused one shows the server is reachable, so the
        // following 28000 comes from the wrong password alone.
        DriverManager.getConnection(url, "sa", "secret").close();
        SQLException login = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "sa", "wrong"));
        assertEquals("28000", login.getSQLState());
    }
}
