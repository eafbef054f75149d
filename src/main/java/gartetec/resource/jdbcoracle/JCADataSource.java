/*
 * The DataSource that applications use under a connector. It builds no connections itself; it
 * passes each request, together with the managed connection factory, to the connection manager,
 * which returns the handle. Failures come back as ResourceException and are converted to
 * SQLException.
 */
package gartetec.resource.jdbcoracle;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.sql.DataSource;

import gartetec.resource.jdbcoracle.spi.JCAConnectionRequestInfo;
import gartetec.resource.jdbcoracle.spi.JCAExceptions;

/**
 * The connection factory that applications look up: each connection is a handle that the connection manager
 * allocates from the managed connection factory.
 */
public class JCADataSource implements DataSource, Serializable {

    private final ManagedConnectionFactory factory;
    private final ConnectionManager manager;
    /**
     * Transient, so a serialized copy comes back with no log writer.
     */
    private transient PrintWriter logWriter;
    /**
     * Only stored and returned; allocate does not pass it on.
     */
    private int loginTimeout;

    public JCADataSource(ManagedConnectionFactory factory, ConnectionManager manager) {
        this.factory = factory;
        this.manager = manager;
    }

    public Connection getConnection() throws SQLException {
        // Passes null request info, leaving the identity to the manager and factory.
        return allocate(null);
    }

    public Connection getConnection(String user, String password) throws SQLException {
        // The user and password travel in a JCAConnectionRequestInfo, whose equals compares both,
        // so the manager can tell requests for the same identity from others.
        return allocate(new JCAConnectionRequestInfo(user, password));
    }

    private Connection allocate(ConnectionRequestInfo info) throws SQLException {
        try {
            return (Connection) manager.allocateConnection(factory, info);
        } catch (ResourceException ex) {
            throw JCAExceptions.getSQLExceptionFromResourceException(ex);
        }
    }

    public PrintWriter getLogWriter() { return logWriter; }
    public void setLogWriter(PrintWriter out) { logWriter = out; }
    public int getLoginTimeout() { return loginTimeout; }
    public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
    public Logger getParentLogger() { return Logger.getLogger("gartetec.resource.jdbcoracle"); }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Only this object itself can be unwrapped; any other type fails with SQLState HYC00.
        throw new SQLException("[6003] unwrap " + iface.getName(), "HYC00", 6003);
    }
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
