/*
 * Loads the driver class named by the URL's third colon-separated field, connects through
 * DriverManager, prints the product name and version, and passes an optional SQL string to run.
 * run walks every result the statement produces, and JcaExample reuses it. Any SQLException from
 * connecting or running is printed with its SQLSTATE and vendor code instead of being thrown.
 */
package example;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Connects with the URL, user and password given and prints the server's product name and version;
 * with SQL given, runs it and prints each result: its rows, or its update count.
 * Usage: DriverExample URL USER PASSWORD [SQL]
 */
public class DriverExample {

    /**
     * For jdbc:dratalix:oracle:... the split gives jdbc, dratalix and oracle, so index 2 picks
     * OracleDriver. A field not in the map yields null, and Class.forName then throws
     * NullPointerException.
     */
    public static void main(String[] args) throws Exception {
        // The driver that the URL names: jdbc:dratalix:sqlserver:, jdbc:dratalix:oracle: or jdbc:dratalix:db2:.
        Class.forName(Map.of("sqlserver", "dratalix.jdbc.sqlserver.SQLServerDriver", "oracle",
                "dratalix.jdbc.oracle.OracleDriver", "db2", "dratalix.jdbc.db2.DB2Driver").get(args[0].split(":")[2]));
        try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2])) {
            DatabaseMetaData metaData = connection.getMetaData();
            System.out.println(metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion());
            if (args.length > 3) {
                run(connection, args[3]);
            }
        } catch (SQLException e) {
            // Catches only failures from connecting or from run; other exceptions still leave
            // main.
            System.out.println("SQLException: " + e.getMessage() + " (SQLSTATE " + e.getSQLState() + ", error "
                    + e.getErrorCode() + ")");
        }
    }

    static void run(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            boolean rows = statement.execute(sql);
            // execute returns true when the first result is a ResultSet. The loop ends only when
            // the current result is no ResultSet and the update count is -1, the JDBC signal that
            // the results are exhausted.
            while (rows || statement.getUpdateCount() != -1) {
                if (rows) {
                    try (ResultSet resultSet = statement.getResultSet()) {
                        ResultSetMetaData columns = resultSet.getMetaData();
                        StringBuilder line = new StringBuilder();
                        // Column indexes are 1-based; the header row uses column labels joined by
                        // a bar.
                        for (int i = 1; i <= columns.getColumnCount(); i++) {
                            line.append(i > 1 ? " | " : "").append(columns.getColumnLabel(i));
                        }
                        System.out.println(line);
                        while (resultSet.next()) {
                            line.setLength(0);
                            for (int i = 1; i <= columns.getColumnCount(); i++) {
                                String value = resultSet.getString(i);
                                // wasNull is read right after getString, as JDBC requires, so an
                                // SQL NULL prints as NULL.
                                line.append(i > 1 ? " | " : "").append(resultSet.wasNull() ? "NULL" : value);
                            }
                            System.out.println(line);
                        }
                    }
                } else {
                    System.out.println(statement.getUpdateCount() + " row(s) affected");
                }
                // Moves to the next result, by default closing the current ResultSet; the return
                // value feeds the loop test.
                rows = statement.getMoreResults();
            }
        }
    }
}
