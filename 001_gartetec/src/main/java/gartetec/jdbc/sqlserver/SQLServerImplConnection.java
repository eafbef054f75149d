package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsConnection;
import gartetec.jdbc.sqlserverbase.ConnectionBase;
import gartetec.jdbc.sqlserverbase.ConnectionProperties;

/**
 * A session on SQL Server, over one TDS connection.
 */
public class SQLServerImplConnection extends ConnectionBase {

    public TdsConnection tdsConnection;

    @Override
    public void open(ConnectionProperties properties) throws SQLException {
        tdsConnection = new TdsConnection(exceptionFactory);
        tdsConnection.open(properties.getProperty("serverName"), Integer.parseInt(properties.getProperty("portNumber")),
                properties.getProperty("user"), properties.getProperty("password"),
                properties.getProperty("databaseName"));
    }

    @Override
    public String getDatabase() {
        return tdsConnection.getDatabase();
    }

    @Override
    public String getDatabaseProductName() {
        return tdsConnection.getProgramName();
    }

    @Override
    public String getDatabaseProductVersion() {
        return tdsConnection.getServerVersion();
    }

    @Override
    public void close() {
        tdsConnection.close();
    }
}
