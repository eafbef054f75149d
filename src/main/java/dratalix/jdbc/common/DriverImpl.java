package dratalix.jdbc.common;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Public driver entry: hands each call to the internal driver of its database, which takes the internal
 * URL, and wraps the connections it returns in ConnectionImpl.
 */
public abstract class DriverImpl implements Driver {

    private final Driver jdbcDriver;

    protected DriverImpl(Driver jdbcDriver) {
        this.jdbcDriver = jdbcDriver;
    }

    public Driver getJdbcDriver() {
        return jdbcDriver;
    }

    protected boolean acceptsDriverURL(String url) throws SQLException {
        return jdbcDriver.acceptsURL(url);
    }

    /**
     * Returns null for a URL the internal driver does not accept, as Driver.connect does.
     */
    protected Connection connectDriver(String url, Properties info, ConnectionImpl.DatabaseType type)
            throws SQLException {
        Connection connection = jdbcDriver.connect(url, info);
        if (connection == null) {
            return null;
        }
        return new ConnectionImpl(connection, new HashMap<String, String>(), type, getClass());
    }

    /**
     * The two-argument form, which the DB2 driver calls.
     */
    protected Connection connectDriver(String url, Properties info) throws SQLException {
        return connectDriver(url, info, ConnectionImpl.DatabaseType.DB2);
    }

    /**
     * The internal driver's properties of the URL that connect sees, its public prefix rewritten.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return jdbcDriver.getPropertyInfo(url.replaceFirst("jdbc:dratalix:", "jdbc:gartetec:"), info);
    }

    public int getMajorVersion() {
        return jdbcDriver.getMajorVersion();
    }

    public int getMinorVersion() {
        return jdbcDriver.getMinorVersion();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return jdbcDriver.getParentLogger();
    }
}
