/*
 * Lets DriverManager accept jdbc:dratalix:oracle: URLs by rewriting that prefix to
 * jdbc:gartetec:oracle: and passing the result to the inherited DriverImpl helpers, which work on
 * an OracleDriverInternal. Loading the class registers one instance.
 */
package dratalix.jdbc.oracle;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import dratalix.jdbc.common.ConnectionImpl;
import dratalix.jdbc.common.DriverImpl;

import gartetec.jdbc.oraclebase.ConnectionProperties;
import gartetec.oracleutil.ConnectionMonitor;

public class OracleDriver extends DriverImpl implements Driver {
  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (Exception e) {
      System.err.println(e.getMessage());
    }
  }

  public OracleDriver() {
    super(new OracleDriverInternal());
  }

  public final boolean acceptsURL(String url) throws SQLException {
    // Only the first occurrence is rewritten, so jdbc:dratalix:oracle:x becomes
    // jdbc:gartetec:oracle:x, and a null url throws NullPointerException.
    return this.acceptsDriverURL(url.replaceFirst("jdbc:dratalix:oracle:", "jdbc:gartetec:oracle:"));
  }

  public final Connection connect(String url, Properties properties) throws SQLException {
    return this.connectDriver(url.replaceFirst("jdbc:dratalix:oracle:", "jdbc:gartetec:oracle:"), properties, ConnectionImpl.DatabaseType.ORACLE);
  }

  public final boolean jdbcCompliant() {
    return this.getJdbcDriver().jdbcCompliant();
  }

  public static ConnectionMonitor convertToDdl(ConnectionProperties source) {
    return OracleDriverInternal.convertToDdl(source);
  }
}
