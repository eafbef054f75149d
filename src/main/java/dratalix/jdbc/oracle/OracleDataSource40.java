/*
 * Wraps a gartetec OracleDataSource40 in the parent data source and forwards the JDBC wrapper
 * queries to it.
 */
package dratalix.jdbc.oracle;

import java.sql.SQLException;

public class OracleDataSource40 extends OracleDataSource {
  public OracleDataSource40() {
    super(new gartetec.jdbcx.oracle.OracleDataSource40());
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // The cast holds because the constructor passes a gartetec OracleDataSource40; unwrap and
    // isWrapperFor answer for that inner object, not for this wrapper.
    return ((gartetec.jdbcx.oracle.OracleDataSource40) getUnderlyingDataSource()).unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return ((gartetec.jdbcx.oracle.OracleDataSource40) getUnderlyingDataSource()).isWrapperFor(iface);
  }

}
