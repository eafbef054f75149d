package gartetec.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The database side of a connection: the session on the server that BaseConnection drives, the
 * statements run on it and the values read from it.
 */
public abstract class ConnectionBase {

    public BaseConnection baseConnection;
    public BaseCursor exceptionFactory;
    public ConnectionSettings settings;

    /**
     * Whether a statement reads the pending results of another before it runs, instead of cancelling
     * them.
     */
    public boolean readAheadEnabled;

    /**
     * Opens the session: connects to the server named by the properties and logs in.
     */
    public abstract void open(ConnectionProperties properties) throws SQLException;

    public abstract String getDatabase();

    public abstract String getDatabaseProductName();

    public abstract String getDatabaseProductVersion();

    /**
     * Ends the session on the server.
     */
    public abstract void close();

    public abstract BaseStatement createStatement(int resultSetType, int resultSetConcurrency);

    /**
     * Reads the results still pending on the session.
     */
    public abstract void drainResults() throws SQLException;

    /**
     * A value object of the database's value type code, for a column of the given type.
     */
    public abstract BaseData createData(int type, ColumnTypeInfo typeInfo);

    public int getBulkLoadOptions() {
        String options = baseConnection.getProperties().getProperty("bulkLoadOptions");
        return options == null ? 2 : Integer.parseInt(options);
    }

    public BaseData createIntData() {
        return new ObjectData(baseConnection, Types.INTEGER, null);
    }

    public BaseData createShortData() {
        return new ObjectData(baseConnection, Types.SMALLINT, null);
    }

    public BaseData createBooleanData() {
        return new ObjectData(baseConnection, Types.BIT, null);
    }

    public BaseData createStringData() {
        return new ObjectData(baseConnection, Types.VARCHAR, null);
    }

    public BaseData createRawData() {
        return new ObjectData(baseConnection, Types.VARCHAR, null);
    }

    public ResultValue createValue(int type, int options, BigDecimal value) {
        return new ObjectData(baseConnection, type, value);
    }
}
