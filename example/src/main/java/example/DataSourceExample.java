package example;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import dratalix.jdbc.sqlserver.SQLServerDataSource;
import gartetec.jdbcx.sqlserver.SQLServerDataSourceFactory;

/**
 * Sets up the SQL Server data source and uses it the ways a program or an application server does: a
 * plain connection, a pooled connection handing out two logical connections, and a JNDI Reference
 * restored through the factory.
 * Usage: DataSourceExample HOST PORT DATABASE USER PASSWORD
 */
public class DataSourceExample {

    public static void main(String[] args) throws Exception {
        SQLServerDataSource dataSource = new SQLServerDataSource();
        dataSource.setServerName(args[0]);
        dataSource.setPortNumber(Integer.parseInt(args[1]));
        dataSource.setDatabaseName(args[2]);
        dataSource.setUser(args[3]);
        dataSource.setPassword(args[4]);
        dataSource.setProgramName("DataSourceExample");
        dataSource.setLoginTimeout(15);
        System.out.println("serverName=" + dataSource.getServerName() + " portNumber=" + dataSource.getPortNumber()
                + " databaseName=" + dataSource.getDatabaseName() + " user=" + dataSource.getUser()
                + " programName=" + dataSource.getProgramName() + " loginTimeout=" + dataSource.getLoginTimeout());

        try (Connection connection = dataSource.getConnection()) {
            System.out.println("connected to " + connection.getCatalog() + ": select 6 * 7 = "
                    + query(connection, "select 6 * 7"));
        }

        PooledConnection pooled = dataSource.getPooledConnection();
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                System.out.println("connectionClosed");
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
                System.out.println("connectionErrorOccurred: " + event.getSQLException().getMessage());
            }
        });
        for (int i = 1; i <= 2; i++) {
            try (Connection connection = pooled.getConnection()) {
                System.out.println("logical connection " + i + ", session " + query(connection, "select session_id()"));
            }
        }
        pooled.close();

        Reference reference = dataSource.getReference();
        gartetec.jdbcx.sqlserver.SQLServerDataSource restored = (gartetec.jdbcx.sqlserver.SQLServerDataSource)
                new SQLServerDataSourceFactory().getObjectInstance(reference, null, null, null);
        System.out.println("restored from the Reference: serverName=" + restored.getServerName() + " portNumber="
                + restored.getPortNumber() + " databaseName=" + restored.getDatabaseName() + " programName="
                + restored.getProgramName());
    }

    static String query(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
            rows.next();
            return rows.getString(1);
        }
    }
}
