package gartetec.jdbc.db2base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * A driver's side of a connection: the session with the server behind the JDBC connection
 * (jdbcConnection).
 */
public abstract class BaseConnection2 {

    public Connection jdbcConnection;
    public Object escapeOptions;
    public MessageCatalog messages = new MessageCatalog();
    public WarningCollector warnings = new WarningCollector();
    public final Options options = new Options();

    /** How the connection reports types. */
    public static class Options {
        /** GRAPHIC types as CHAR types rather than national ones. */
        public boolean graphicAsChar;

        public boolean mapsGraphicToChar() {
            return graphicAsChar;
        }
    }

    public DescriptorValue newStringValue() {
        return new DescriptorValue("");
    }

    public DescriptorValue newIntValue() {
        return new DescriptorValue(0);
    }

    public DescriptorValue newBooleanValue() {
        return new DescriptorValue(false);
    }

    /**
     * Tells the statement of a procedure call, before it runs, which procedure it calls.
     */
    public abstract void prepareCall(BaseStatement statement, SqlQuery query);

    /**
     * Makes the statement a catalog call: its arguments are all VARCHAR, and no parameters are looked
     * up for it.
     */
    public abstract void prepareCatalogCall(BaseStatement statement, ParamSet params) throws SQLException;

    public abstract BaseStatement createStatement(int type, int concurrency) throws SQLException;

    /**
     * The query of one SQL text, or of a statement batch's texts.
     */
    public abstract SqlQuery newQuery(List<String> sqls);

    /**
     * The value object that holds a value the application binds with the given JDBC type.
     */
    public abstract BaseData newData(int sqlType, Object value) throws SQLException;

    public abstract void commit() throws SQLException;

    public abstract void rollback() throws SQLException;

    public abstract void setAutoCommit(boolean autoCommit) throws SQLException;

    public abstract boolean getAutoCommit();

    /**
     * ResultSet.HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT, as the server keeps cursors.
     */
    public abstract int getHoldability();

    public abstract String getProductName();

    public abstract String getProductVersion();

    public abstract void close() throws SQLException;
}
