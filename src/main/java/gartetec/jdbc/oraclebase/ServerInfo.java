package gartetec.jdbc.oraclebase;

import java.sql.SQLException;

import gartetec.oracleutil.CharsetConverter;

/**
 * The session with the server under a BaseConnection: what the connection and its statements ask of the
 * server goes through here.
 */
public abstract class ServerInfo {

    public BaseConnection baseConnection;
    /** The server's release, as its login reply gives it. */
    public String productVersion;
    /** The database's global name, as its login reply gives it. */
    public String globalDbName;
    public CharsetConverter databaseConverter;
    public CharsetConverter nationalConverter;
    /** 1 once the session is closed. */
    public int mode;

    public abstract void open(ConnectionProperties properties) throws SQLException;

    /**
     * Runs sql with the parameters (none for a plain statement); returns the update count, -1 for a
     * call, whose output values go to the statement's context, or an OracleResultSet.
     */
    public abstract Object execute(CoreStatement statement, String sql, ParamList parameters) throws SQLException;

    public boolean supportsLobs() {
        return true;
    }

    /**
     * The value of the value type as the server holds it.
     */
    public ParamValue toSqlValue(int valueType, TypeMap map, Object value) {
        ParamValue param = new ParamValue(typeCodeOf(valueType), -1, baseConnection);
        param.setValue(valueType, value);
        return param;
    }

    /**
     * The SQL type that a value of the value type binds as.
     */
    public static int typeCodeOf(int valueType) {
        switch (valueType) {
        case 2:
            return -3;
        case 8:
            return 3;
        case 11:
            return 91;
        case 12:
            return 92;
        case 13:
            return 93;
        case 14:
            return -4;
        case 15:
        case 18:
            return -1;
        case 19:
            return 2004;
        case 20:
            return 2005;
        default:
            return 12;
        }
    }

    /**
     * Loads the result set's next row into its values; false after the last row.
     */
    public abstract boolean fetchRow(OracleResultSet resultSet) throws SQLException;

    public abstract void closeResult(OracleResultSet resultSet) throws SQLException;

    public abstract void commit() throws SQLException;

    public abstract void rollback() throws SQLException;

    public abstract void close();
}
