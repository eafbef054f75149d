package gartetec.jdbcspyoracle;

import java.sql.ResultSet;

/**
 * A result set that logs the calls on the one it wraps.
 */
public abstract class SpyResultSet implements ResultSet {

    public ResultSet wrappedResultSet;
}
