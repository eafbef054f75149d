package gartetec.jdbcx.db2base;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import gartetec.jdbc.db2base.BaseConnection;

/**
 * A pooled connection that takes part in distributed transactions through its XAResource, which the
 * data source creates for the physical connection.
 */
public class BaseXAConnection extends BasePooledConnection implements XAConnection {

    private final BaseDataSource owner;
    private BaseXAResource resource;

    public BaseXAConnection(BaseDataSource owner, BaseConnection connection) {
        super(connection);
        this.owner = owner;
    }

    public XAResource getXAResource() throws SQLException {
        checkOpen();
        if (resource == null) {
            resource = owner.createImplXAResource(connection);
        }
        return resource.front;
    }
}
