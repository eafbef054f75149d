/*
 * Turns a URL of its prefix into ConnectionProperties and builds a BaseConnection over them,
 * leaving the real opening step, open, to a subclass. connect first checks the prefix with
 * acceptsURL, then parseURL splits out the host, the port and the name=value pairs and overlays
 * the caller's Properties. connect refuses to go on without a DatabaseName. getPropertyInfo
 * reports its fixed property names with values from the same parsing.
 */
package gartetec.jdbc.db2base;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import gartetec.db2util.ConnectionMonitor;

/**
 * The internal DB2 driver. It takes URLs of the form
 * jdbc:gartetec:db2://host[:port][;name=value]...; the port defaults to 50000, and DatabaseName names
 * the database. Properties given to connect are added to those of the URL and win over them.
 */
public abstract class BaseDriver implements Driver {

    /**
     * acceptsURL matches this prefix without regard to case, and parseURL strips it by length.
     */
    static final String URL_PREFIX = "jdbc:gartetec:db2://";
    /**
     * The names getPropertyInfo reports, in this order.
     */
    static final String[] PROPERTY_NAMES = {"DatabaseName", "user", "password"};

    public static ConnectionMonitor toDdn(ConnectionProperties properties) {
        // Returns a new ConnectionMonitor on each call; the properties argument is not read here.
        return new ConnectionMonitor();
    }

    /**
     * The driver's side of a new connection, connected with the properties.
     */
    protected abstract BaseConnection2 open(ConnectionProperties properties, BaseConnection connection)
            throws SQLException;

    public boolean acceptsURL(String url) throws SQLException {
        return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returning null rather than throwing is the JDBC way of telling DriverManager to try
            // other drivers.
            return null;
        }
        ConnectionProperties properties = parseURL(url, info);
        // Checked after the merge, so DatabaseName may come from the URL or from info; without it,
        // the call fails with SQLSTATE 08001.
        if (properties.getProperty("DatabaseName") == null) {
            throw new SQLException("No DatabaseName in the URL " + url, "08001");
        }
        return new BaseConnection(this, properties);
    }

    ConnectionProperties parseURL(String url, Properties info) {
        ConnectionProperties properties = new ConnectionProperties();
        // The full URL is kept as the "URL" property.
        properties.setProperty("URL", url);
        // The text after the prefix is split on semicolons: "host:50001;DatabaseName=SAMPLE" gives
        // the address "host:50001" and one pair.
        String[] parts = url.substring(URL_PREFIX.length()).split(";");
        // Only the first two colon-separated pieces are read; the port stays text and is not
        // checked to be a number here.
        String[] address = parts[0].split(":");
        properties.setProperty("serverName", address[0]);
        properties.setProperty("portNumber", address.length > 1 ? address[1] : "50000");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // Entries with no '=' or with '=' at index 0 are skipped. Names are trimmed and values
            // are not, so " user = a" sets "user" to " a". A repeated name keeps its last value.
            if (eq > 0) {
                properties.setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
            }
        }
        // info is applied after the URL pairs, and stringPropertyNames includes its defaults; a
        // null info leaves the URL values alone.
        if (info != null) {
            for (String name : info.stringPropertyNames()) {
                properties.setProperty(name, info.getProperty(name));
            }
        }
        return properties;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        // A URL that does not match is not parsed, and info is ignored, so every reported value is
        // null.
        ConnectionProperties properties = acceptsURL(url) ? parseURL(url, info) : new ConnectionProperties();
        DriverPropertyInfo[] result = new DriverPropertyInfo[PROPERTY_NAMES.length];
        for (int i = 0; i < result.length; i++) {
            // Each entry gets the merged value of its name, or null where none was given.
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
        // Reports the driver as not JDBC compliant.
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Returns the named logger; despite its declaration, this method throws nothing here.
        return Logger.getLogger("gartetec.jdbc.db2");
    }
}
