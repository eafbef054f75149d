package gartetec.jdbcx.oracle;

/**
 * The Oracle data source in its JDBC 4 form, which callers unwrap directly.
 */
public class OracleDataSource40 extends OracleDataSource {
}
