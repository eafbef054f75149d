package gartetec.jdbc.db2base;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A driver's side of a connection: the session with the server behind the JDBC connection
 * (jdbcConnection).
 */
public abstract class BaseConnection2 {

    public Connection jdbcConnection;
    public Object escapeOptions;
    public MessageCatalog messages = new MessageCatalog();
    public WarningCollector warnings = new WarningCollector();

    public abstract BaseStatement createStatement(int type, int concurrency) throws SQLException;

    public abstract SqlQuery newQuery(String sql);

    /**
     * The value object that holds a value the application binds with the given JDBC type.
     */
    public abstract BaseData newData(int sqlType, Object value) throws SQLException;

    public abstract void commit() throws SQLException;

    public abstract void rollback() throws SQLException;

    public abstract void setAutoCommit(boolean autoCommit) throws SQLException;

    public abstract boolean getAutoCommit();

    public abstract String getProductName();

    public abstract String getProductVersion();

    public abstract void close() throws SQLException;
}
