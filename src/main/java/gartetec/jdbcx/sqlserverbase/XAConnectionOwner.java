/*
 * Hands out XA connections: each getXAConnection opens a new physical connection with connect and
 * gives it, with this data source as owner, to a new BaseXAConnection40, which later asks
 * createImplXAResource for its resource.
 */
package gartetec.jdbcx.sqlserverbase;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import gartetec.jdbc.sqlserverbase.BaseConnection;

/**
 * A data source that also hands out XA connections; the subclass creates the XA resource of each.
 */
public abstract class XAConnectionOwner extends BaseDataSource implements XADataSource {

    protected abstract BaseXAResource createImplXAResource(BaseConnection connection);

    public XAConnection getXAConnection() throws SQLException {
        // Uses the user and password set on this data source.
        return getXAConnection(getUser(), getPassword());
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException {
        BaseXAConnection40 xaConnection = new BaseXAConnection40();
        xaConnection.init(this, connect(user, password));
        return spyDataSource == null ? xaConnection
                : (XAConnection) BaseLog.createSpyPooledConnection(xaConnection, spyDataSource);
    }
}
