/*
 * Registers with DriverManager and opens SQL Server connections for URLs that begin with its
 * prefix. connect checks the URL with acceptsURL, then uses parseURL to merge the URL and the
 * caller's properties into ConnectionProperties, and hands them to a new BaseConnection.
 * getPropertyInfo reuses parseURL to report the three values it reads.
 */
package gartetec.jdbc.sqlserverbase;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import gartetec.sqlserverutil.ConnectionMonitor;

/**
 * The internal SQL Server driver. It takes URLs of the form
 * jdbc:gartetec:sqlserver://host[:port][;name=value]...; the port defaults to 1433. Properties given to
 * connect are added to those of the URL and win over them.
 */
public abstract class BaseDriver implements Driver {

    static final String URL_PREFIX = "jdbc:gartetec:sqlserver://";
    static final String[] PROPERTY_NAMES = {"databaseName", "user", "password"};

    /**
     * A failed registration is printed to standard error and not thrown, so the caller goes on
     * without the driver being listed.
     */
    protected static void attach(BaseDriver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        }
    }

    public static ConnectionMonitor convert(ConnectionProperties properties) {
        return new ConnectionMonitor();
    }

    public boolean acceptsURL(String url) throws SQLException {
        // The prefix test ignores case; null, or a string shorter than the prefix, answers false.
        return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // A URL the driver does not take gets null rather than an error, which lets DriverManager
        // go on to try each of its other drivers.
        if (!acceptsURL(url)) {
            return null;
        }
        BaseConnection connection = new BaseConnection();
        connection.connect(parseURL(url, info));
        return connection;
    }

    /**
     * serverName and portNumber come from host and port.
     */
    ConnectionProperties parseURL(String url, Properties info) {
        ConnectionProperties properties = new ConnectionProperties();
        properties.setProperty("URL", url);
        String[] parts = url.substring(URL_PREFIX.length()).split(";", 2);
        String[] address = parts[0].split(":");
        properties.setProperty("serverName", address[0]);
        properties.setProperty("portNumber", address.length > 1 ? address[1] : "1433");
        if (parts.length > 1) {
            properties.putAll(BaseConnection.parseAttributes(parts[1]));
        }
        if (info != null) {
            // These are set after the URL's values, so a caller's property replaces a URL value of
            // the same name.
            for (String name : info.stringPropertyNames()) {
                properties.setProperty(name, info.getProperty(name));
            }
        }
        return properties;
    }

    /**
     * The properties the driver reads, with the values the URL and info give them.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        // For a URL the driver does not take, info is not read and each reported value is null.
        ConnectionProperties properties = acceptsURL(url) ? parseURL(url, info) : new ConnectionProperties();
        DriverPropertyInfo[] result = new DriverPropertyInfo[PROPERTY_NAMES.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new DriverPropertyInfo(PROPERTY_NAMES[i], properties.getProperty(PROPERTY_NAMES[i]));
        }
        return result;
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return Logger.getLogger("gartetec.jdbc.sqlserver");
    }
}
