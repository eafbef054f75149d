package example;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connects with the URL, user and password given and prints the server's product name and version.
 * Usage: DriverExample URL USER PASSWORD
 */
public class DriverExample {

    public static void main(String[] args) throws Exception {
        Class.forName("dratalix.jdbc.sqlserver.SQLServerDriver");
        try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2])) {
            DatabaseMetaData metaData = connection.getMetaData();
            System.out.println(metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion());
        } catch (SQLException e) {
            System.out.println("SQLException: " + e.getMessage() + " (SQLSTATE " + e.getSQLState() + ", error "
                    + e.getErrorCode() + ")");
        }
    }
}
