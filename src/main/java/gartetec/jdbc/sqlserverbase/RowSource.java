/*
 * Defines how a bulk load reads rows: next moves to a row, then getters read its columns, counted
 * from 0. create adapts a statement's ParameterSets: its row index starts at -1, so next must come
 * before any getter. Each typed getter wraps the cell's sqlType and value in a fresh ObjectData
 * and converts through BaseData's typed getters. The ErrorFactory takes part in these conversions
 * only when it is also a BaseCursor.
 */
package gartetec.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * The rows a bulk load reads, column by column (0-based). A program's own row source extends it; create
 * gives the rows of a statement's parameter sets. A value that can't be read as asked throws an
 * SQLException, with SQLSTATE "ParserError" where the input itself is malformed.
 */
public abstract class RowSource {

    /**
     * The parameter sets of a batch as rows, their values converted as the value objects do.
     */
    public static RowSource create(ParameterSets parameterSets, ErrorFactory errorFactory) throws SQLException {
        // The only state is the row index; parameterSets is read at each call, so the rows are
        // whatever it holds then, for example the kept sets after startBatch.
        return new RowSource() {
            // -1 places the source before the first set; the first next moves it to 0.
            int row = -1;

            // Turns the 0-based column into ResultRow's 1-based index: column 0 reads values[0].
            private CellValue cell(int column) {
                return parameterSets.getRow(row).getValue(column + 1);
            }

            // A new ObjectData on each call, with no connection; its null state follows cell.value
            // == null.
            private BaseData value(int column) {
                return new ObjectData(null, cell(column).sqlType, cell(column).value);
            }

            // Any other kind of ErrorFactory yields null, which is passed on to the conversion.
            private BaseCursor errors() {
                return errorFactory instanceof BaseCursor ? (BaseCursor) errorFactory : null;
            }

            // With 2 sets: -1 to 0 true, 0 to 1 true, 1 to 2 false.
            public boolean next() {
                return ++row < parameterSets.size();
            }

            // Taken from row 0; addBatch builds each copy with that set's parameter count.
            public int getColumnCount() {
                return parameterSets.getRow(0).getParameterCount();
            }

            public int getColumnType(int column) {
                return cell(column).sqlType;
            }

            // Tests the raw value without converting it.
            public boolean isNull(int column) {
                return cell(column).value == null;
            }

            public byte getByte(int column) throws SQLException {
                return value(column).getByte(errors());
            }

            public short getShort(int column) throws SQLException {
                return value(column).getShort(errors());
            }

            public boolean getBoolean(int column) throws SQLException {
                return value(column).getBoolean(errors());
            }

            public int getInt(int column) throws SQLException {
                return value(column).getInt(errors());
            }

            public long getLong(int column) throws SQLException {
                return value(column).getLong(errors());
            }

            public float getFloat(int column) throws SQLException {
                return value(column).getFloat(errors());
            }

            public double getDouble(int column) throws SQLException {
                return value(column).getDouble(errors());
            }

            public BigDecimal getBigDecimal(int column) throws SQLException {
                return value(column).getBigDecimal(errors());
            }

            // The target type is always VARCHAR, whatever the column's own sqlType.
            public String getString(int column) throws SQLException {
                return value(column).getString(java.sql.Types.VARCHAR, errors());
            }

            // Always asks for BINARY, with null for the second argument.
            public byte[] getBytes(int column) throws SQLException {
                return value(column).getBytes(java.sql.Types.BINARY, null, errors());
            }

            // Always asks for TIMESTAMP.
            public TimestampSource getTimestamp(int column) throws SQLException {
                return value(column).getTimestamp(java.sql.Types.TIMESTAMP, errors());
            }
        };
    }

    /**
     * Returns false once there are no more rows, and getters are read only after it has returned
     * true.
     */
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
