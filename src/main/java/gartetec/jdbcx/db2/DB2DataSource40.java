package gartetec.jdbcx.db2;

/**
 * The JDBC 4 form of the DB2 data source, whose unwrap and isWrapperFor the wrapper calls directly.
 */
public class DB2DataSource40 extends DB2DataSource {
}
