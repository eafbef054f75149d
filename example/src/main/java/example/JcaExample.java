package example;

import static example.DataSourceExample.query;

import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import gartetec.resource.jdbc.spi.JCAManagedConnectionFactory;

/**
 * Plays an application that uses the Oracle resource adapter without an application server: sets up the
 * managed connection factory, takes its connection factory (a DataSource), runs the SQL given on a connection
 * from it and prints the rows, then runs a local transaction that rolls back an insert and one that commits one.
 * Usage: JcaExample HOST PORT SID USER PASSWORD SQL
 */
public class JcaExample {

    public static void main(String[] args) throws Exception {
        JCAManagedConnectionFactory factory = new JCAManagedConnectionFactory();
        factory.setServerName(args[0]);
        factory.setPortNumber(Integer.parseInt(args[1]));
        factory.setSID(args[2]);
        factory.setUser(args[3]);
        factory.setPassword(args[4]);
        DataSource dataSource = (DataSource) factory.createConnectionFactory();

        try (Connection connection = dataSource.getConnection()) {
            DriverExample.run(connection, args[5]);
        }

        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("create table if not exists jca_demo (id number(5))");
            connection.setAutoCommit(false);
            statement.executeUpdate("insert into jca_demo values (1)");
            connection.rollback();
            System.out.println("rows with id 1 after rollback: "
                    + query(connection, "select count(*) from jca_demo where id = 1"));
            statement.executeUpdate("insert into jca_demo values (2)");
            connection.commit();
        }
        try (Connection connection = dataSource.getConnection()) {
            System.out.println("rows with id 2 after commit, on a new connection: "
                    + query(connection, "select count(*) from jca_demo where id = 2"));
        }
    }
}
