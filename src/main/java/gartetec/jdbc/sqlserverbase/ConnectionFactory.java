package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Opens the driver's connections by URL. A connection is created unconnected; its connect is given the
 * properties and the settings that the URL resolves to.
 */
public class ConnectionFactory {

    /**
     * Resolves a URL to its settings: the host, port and attributes of a driver URL, none for any other.
     */
    public static final ConnectionFactory defaultSettings = new ConnectionFactory();

    private final BaseDriver driver = new BaseDriver() {
    };

    /**
     * The URL of a connection that the object named base opens for the purpose named tag.
     */
    public static String buildUrl(String base, String tag) {
        return base + ";" + tag;
    }

    /**
     * A new connection, not yet connected; SQL Server is the only kind. The control connection of an XA
     * resource (tag ImplXAResource) also takes the isolation level 2112, its own, which leaves the
     * session's level as it is.
     */
    public static BaseConnection connect(String url) {
        if (!url.endsWith(";ImplXAResource")) {
            return new BaseConnection();
        }
        return new BaseConnection() {
            @Override
            public void setTransactionIsolation(int level) throws SQLException {
                if (level != 2112) {
                    super.setTransactionIsolation(level);
                }
            }
        };
    }

    public ConnectionProperties resolve(String url) {
        return url.regionMatches(true, 0, BaseDriver.URL_PREFIX, 0, BaseDriver.URL_PREFIX.length())
                ? driver.parseURL(url, null) : new ConnectionProperties();
    }
}
