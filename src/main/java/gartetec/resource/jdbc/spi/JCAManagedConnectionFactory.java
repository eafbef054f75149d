package gartetec.resource.jdbc.spi;

import java.sql.SQLException;

import javax.sql.PooledConnection;

import gartetec.jdbcx.oracle.OracleDataSource;
import gartetec.resource.jdbcoracle.spi.JCAManagedConnectionFactoryCommon;

/**
 * The adapter's managed connection factory: set with the Oracle data source's properties, it makes each managed
 * connection over an XA connection of that data source.
 */
public class JCAManagedConnectionFactory extends JCAManagedConnectionFactoryCommon {

    private final OracleDataSource dataSource = new OracleDataSource();

    public void setServerName(String value) { dataSource.setServerName(value); }
    public void setPortNumber(int value) { dataSource.setPortNumber(value); }
    public void setSID(String value) { dataSource.setSID(value); }
    public void setUser(String value) { dataSource.setUser(value); }
    public void setPassword(String value) { dataSource.setPassword(value); }
    public String getUser() { return dataSource.getUser(); }
    public String getPassword() { return dataSource.getPassword(); }

    protected PooledConnection getPooledConnection(String user, String password) throws SQLException {
        return dataSource.getXAConnection(user, password);
    }
}
