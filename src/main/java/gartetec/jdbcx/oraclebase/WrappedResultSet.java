package gartetec.jdbcx.oraclebase;

import java.sql.ResultSet;

/**
 * A result set of a pooled connection's logical connection, over the driver's own.
 */
public abstract class WrappedResultSet implements ResultSet {

    public ResultSet delegate;
}
