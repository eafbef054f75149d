package dratalix.jdbc.common;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * The XA connection that the public data sources hand out: a PooledConnectionImpl whose XAResource is
 * the driver's.
 */
public class XAConnectionImpl extends PooledConnectionImpl implements XAConnection {

    private final XAConnection xaConnection;

    public XAConnectionImpl(XAConnection xaConnection, Map<String, String> properties,
            ConnectionImpl.DatabaseType databaseType, Class<?> source) {
        super(xaConnection, properties, databaseType, source);
        this.xaConnection = xaConnection;
    }

    /**
     * The form the DB2 data source calls: no wrapper settings.
     */
    public XAConnectionImpl(XAConnection xaConnection, Class<?> source) {
        this(xaConnection, new HashMap<String, String>(), ConnectionImpl.DatabaseType.DB2, source);
    }

    public XAResource getXAResource() throws SQLException {
        return xaConnection.getXAResource();
    }
}
