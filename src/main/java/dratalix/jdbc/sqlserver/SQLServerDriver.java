/*
 * Registers itself with DriverManager when the class loads. It rewrites URLs that start with the
 * dratalix SQL Server prefix to the gartetec prefix and hands them to the internal driver it
 * wraps.
 */
package dratalix.jdbc.sqlserver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import dratalix.jdbc.common.ConnectionImpl;
import dratalix.jdbc.common.DriverImpl;

import gartetec.jdbc.sqlserverbase.ConnectionProperties;
import gartetec.sqlserverutil.ConnectionMonitor;

public class SQLServerDriver extends DriverImpl implements Driver {

    static {
        // A failed registration is only printed to stderr, so loading the class still succeeds.
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }
    
    public SQLServerDriver() {
        super(new SQLServerDriverInternal());
    }

    @Override
    public final boolean acceptsURL(String url) throws SQLException {
        // Only the first match is rewritten, and URLs without the prefix pass through unchanged; a
        // null url throws NullPointerException.
        return acceptsDriverURL(url.replaceFirst("jdbc:dratalix:sqlserver:", "jdbc:gartetec:sqlserver:"));
    }
    
    @Override
    public final Connection connect(String url, Properties info) throws SQLException {
        // Uses the same prefix rewrite as acceptsURL and marks the connection as SQLSERVER.
        return connectDriver(url.replaceFirst("jdbc:dratalix:sqlserver:", "jdbc:gartetec:sqlserver:"), info, ConnectionImpl.DatabaseType.SQLSERVER);
    }
    
    @Override
    public final boolean jdbcCompliant() {
        return getJdbcDriver().jdbcCompliant();
    }

    /**
     * Static pass-through, so callers need no driver instance.
     */
    public static ConnectionMonitor convert(ConnectionProperties properties) {
        return SQLServerDriverInternal.convert(properties);
    }
}
