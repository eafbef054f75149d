/*
 * Answers the container's questions about the database behind a managed connection by asking the
 * connection's DatabaseMetaData on every call, so nothing is cached. Each getter passes a log name
 * and a method reference to read. read fetches the metadata and turns an SQLException into a
 * system-type ResourceException. It logs the call and its value only when a log writer is set.
 */
package gartetec.resource.jdbcoracle.spi;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * What a managed connection tells of the database it is connected to, read from the connection's
 * DatabaseMetaData.
 */
public class JCAManagedConnectionMetaData implements ManagedConnectionMetaData {

    private final Connection connection;
    private final JCALogger logger;
    private final JCAExceptions exceptions;

    public JCAManagedConnectionMetaData(Connection connection, JCALogger logger, JCAExceptions exceptions) {
        this.connection = connection;
        this.logger = logger;
        this.exceptions = exceptions;
    }

    public String getEISProductName() throws ResourceException {
        return (String) read("getEISProductName", DatabaseMetaData::getDatabaseProductName);
    }

    public String getEISProductVersion() throws ResourceException {
        return (String) read("getEISProductVersion", DatabaseMetaData::getDatabaseProductVersion);
    }

    public int getMaxConnections() throws ResourceException {
        // read boxes the int from getMaxConnections and this line unboxes it; under JDBC a 0 means
        // no limit or an unknown one.
        return (Integer) read("getMaxConnections", DatabaseMetaData::getMaxConnections);
    }

    public String getUserName() throws ResourceException {
        return (String) read("getUserName", DatabaseMetaData::getUserName);
    }

    /**
     * A getter reference that may throw SQLException, which java.util.function.Function would not
     * allow.
     */
    private interface Item {
        Object of(DatabaseMetaData metaData) throws SQLException;
    }

    private Object read(String name, Item item) throws ResourceException {
        Object value;
        try {
            value = item.of(connection.getMetaData());
        } catch (SQLException ex) {
            throw exceptions.getException(ex, JCAExceptions.EXCEPT_TYPE_SYSTEM);
        }
        // Enter and exit are logged together after the value is read, so a failed read logs
        // nothing.
        if (logger.getLogWriter() != null) {
            logger.printEnter("ManagedConnectionMetaData." + name + "()");
            logger.printExit("ManagedConnectionMetaData." + name, value);
        }
        return value;
    }
}
