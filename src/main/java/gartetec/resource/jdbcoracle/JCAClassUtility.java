/*
 * Makes a connection handle for a managed connection: each call returns a new JCAConnection bound
 * to it, which uses exceptions to build its errors.
 */
package gartetec.resource.jdbcoracle;

import javax.resource.ResourceException;

import gartetec.resource.jdbcoracle.spi.JCAExceptions;
import gartetec.resource.jdbcoracle.spi.JCALogger;
import gartetec.resource.jdbcoracle.spi.JCAManagedConnection;

/**
 * Creates the connection handles of a managed connection.
 */
public class JCAClassUtility {

    public static Object createConnection(JCAManagedConnection managedConnection, JCALogger logger,
            JCAExceptions exceptions) throws ResourceException {
        return new JCAConnection(managedConnection, exceptions);
    }
}
