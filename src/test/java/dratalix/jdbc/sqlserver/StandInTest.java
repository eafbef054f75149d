package dratalix.jdbc.sqlserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import standin.SqlServerStandIn;

/**
 * Tests against the stand-in started in-process: each test connects to a new database of its own.
 */
abstract class StandInTest {

    static SqlServerStandIn standIn;
    static int database;
    Connection connection;
    Statement statement;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = SqlServerStandIn.start(0);
        Class.forName("dratalix.jdbc.sqlserver.SQLServerDriver");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    /**
     * Connects to a new database, with the connection settings given (";name=value...").
     */
    void connect(String settings) throws SQLException {
        database++;
        reconnect(settings);
    }

    /**
     * Connects again to the same database, with the settings given.
     */
    void reconnect(String settings) throws SQLException {
        if (connection != null) {
            connection.close();
        }
        connection = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + standIn.getPort()
                + ";databaseName=test" + database + settings, "sa", "secret");
        statement = connection.createStatement();
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }
}
