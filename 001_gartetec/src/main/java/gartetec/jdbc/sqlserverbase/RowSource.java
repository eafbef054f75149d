package gartetec.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * The rows a bulk load reads, column by column (0-based).
 */
public abstract class RowSource {

    public static RowSource create(ParameterSets parameterSets, ErrorFactory errorFactory) throws SQLException {
        throw errorFactory.createException(6003, new String[] {"RowSource.create"});
    }

    public abstract boolean next() throws SQLException;

    public abstract int getColumnCount() throws SQLException;

    public abstract int getColumnType(int column) throws SQLException;

    public abstract boolean isNull(int column) throws SQLException;

    public abstract byte getByte(int column) throws SQLException;

    public abstract short getShort(int column) throws SQLException;

    public abstract boolean getBoolean(int column) throws SQLException;

    public abstract int getInt(int column) throws SQLException;

    public abstract long getLong(int column) throws SQLException;

    public abstract float getFloat(int column) throws SQLException;

    public abstract double getDouble(int column) throws SQLException;

    public abstract BigDecimal getBigDecimal(int column) throws SQLException;

    public abstract String getString(int column) throws SQLException;

    public abstract byte[] getBytes(int column) throws SQLException;

    public abstract TimestampSource getTimestamp(int column) throws SQLException;
}
