/*
 * Builds connection factories and managed connections, and uses one credential rule both to create
 * a connection and to reuse one. createConnectionFactory hands this factory to a JCADataSource.
 * createManagedConnection and matchManagedConnections both resolve a user and password through
 * credentials, so a pooled connection is reused only for a request that would have logged in with
 * the same pair. The log writer set here is shared with the exceptions helper, and each new
 * managed connection gets a logger over the writer set at that moment.
 */
package gartetec.resource.jdbcoracle.spi;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.sql.PooledConnection;

import gartetec.resource.jdbcoracle.JCADataSource;

/**
 * What the adapter's managed connection factories share: each managed connection wraps a pooled connection of
 * the subclass's data source, logged in as the user of the subject's password credential for this factory, else
 * of the request info, else the factory's own user. A managed connection matches a request that resolves to its
 * user and password. Without a connection manager, the connection factory uses JCADefaultConnectionManager.
 */
public abstract class JCAManagedConnectionFactoryCommon implements ManagedConnectionFactory {

    /**
     * Transient, like exceptions, so neither is written when the factory is serialized; null until
     * setLogWriter is called.
     */
    private transient PrintWriter logWriter;
    private final transient JCAExceptions exceptions = new JCAExceptions(JCAMessages.class.getName());

    public abstract String getUser();

    public abstract String getPassword();

    protected abstract PooledConnection getPooledConnection(String user, String password) throws SQLException;

    public Object createConnectionFactory(ConnectionManager manager) {
        return new JCADataSource(this, manager);
    }

    public Object createConnectionFactory() {
        return createConnectionFactory(new JCADefaultConnectionManager(exceptions));
    }

    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info)
            throws ResourceException {
        // credentials[0] is the user and credentials[1] the password; the same pair is kept in the
        // managed connection so matchesManagedConnection can compare later requests with it.
        String[] credentials = credentials(subject, info);
        try {
            return new JCAManagedConnection(getPooledConnection(credentials[0], credentials[1]), credentials[0],
                    credentials[1], this, new JCALogger(logWriter), exceptions);
        } catch (SQLException ex) {
            // A failed login or pool open reaches the container as a system-type ResourceException
            // built from the SQLException.
            throw exceptions.getException(ex, JCAExceptions.EXCEPT_TYPE_SYSTEM);
        }
    }

    public ManagedConnection matchManagedConnections(Set connections, Subject subject, ConnectionRequestInfo info) {
        for (Object connection : connections) {
            // The identity check skips connections made by another factory, even when their user
            // and password are the same.
            if (connection instanceof JCAManagedConnection
                    && ((JCAManagedConnection) connection).getOwnerFactory() == this
                    && matchesManagedConnection((JCAManagedConnection) connection, subject, info)) {
                return (ManagedConnection) connection;
            }
        }
        // null tells the caller that no connection in the set fits, so a new one must be created.
        return null;
    }

    boolean matchesManagedConnection(JCAManagedConnection connection, Subject subject, ConnectionRequestInfo info) {
        String[] credentials = credentials(subject, info);
        // Objects.equals lets a null user or password match a connection that holds null, and a
        // null never matches a non-null value.
        return Objects.equals(credentials[0], connection.getUsername())
                && Objects.equals(credentials[1], connection.getPassword());
    }

    private String[] credentials(Subject subject, ConnectionRequestInfo info) {
        if (subject != null) {
            // Only a PasswordCredential whose factory equals this one counts, so a subject holding
            // pairs for two factories gives each factory its own; the first match found wins.
            for (PasswordCredential credential : subject.getPrivateCredentials(PasswordCredential.class)) {
                if (equals(credential.getManagedConnectionFactory())) {
                    // The credential keeps its password as a char array, so it is copied into a
                    // String here to compare it with the stored one.
                    return new String[] {credential.getUserName(), new String(credential.getPassword())};
                }
            }
        }
        // Request info of any other class is ignored and falls through to the factory's own user
        // and password.
        if (info instanceof JCAConnectionRequestInfo) {
            return new String[] {((JCAConnectionRequestInfo) info).user, ((JCAConnectionRequestInfo) info).password};
        }
        return new String[] {getUser(), getPassword()};
    }

    public void setLogWriter(PrintWriter out) {
        logWriter = out;
        // The exceptions helper writes to the same writer, so both kinds of output end up in one
        // place.
        exceptions.setLogWriter(out);
    }

    public PrintWriter getLogWriter() {
        return logWriter;
    }
}
