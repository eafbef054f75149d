package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The accessor a result set reads its rows and values through. The positioning methods serve
 * scrollable results; a forward-only accessor has only next. The versions here position on the client:
 * they read the rows with next as far as needed and keep copies of them.
 */
public abstract class BaseDataAccessor extends ResultHandler {

    protected BaseWarnings warnings;
    protected BaseCursor exceptions;
    protected BaseImplResultSet resultSet;
    protected int kind;
    protected int position;
    protected int fetchMode;
    /**
     * The rows read so far, when the accessor positions itself (the result set's cursor mode is not 0).
     */
    private List<ResultValue[]> rows;
    private boolean end;

    /**
     * Takes the statement's warnings and the connection's error factory.
     */
    @Override
    public void setStatement(BaseStatement statement) {
        super.setStatement(statement);
        warnings = statement.warnings;
        exceptions = statement.connection.exceptionFactory;
    }

    public void setResultSet(BaseImplResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public abstract BaseData getAccessor(int column, int requestedType) throws SQLException;

    /**
     * The value of the current row: kept on the client when the accessor positions itself.
     */
    public ResultValue getValue(int row, int column) throws SQLException {
        return rows != null && isFetched() ? rows.get(position - 1)[column - 1] : getAccessor(column, 0);
    }

    public abstract int getKind();

    public abstract void dispose() throws SQLException;

    public void reset() {
        position = 0;
    }

    private SQLException notSupported(String method) {
        return exceptions.createException(6003, new String[] {"ResultSet." + method});
    }

    public void setOption(int position) {
    }

    /**
     * -1: the number of rows is not known.
     */
    public int getRowCount() {
        return -1;
    }

    public int getResultSetType() {
        return -1;
    }

    public void markEnd() throws SQLException {
    }

    public boolean hasNextResult() throws SQLException {
        return false;
    }

    public void clearCache() {
    }

    public void cacheValue(int column, BaseData value) throws SQLException { throw notSupported("update"); }
    public void sendCachedRows() throws SQLException { throw notSupported("updateRow"); }
    public void sendCancel() throws SQLException { throw notSupported("deleteRow"); }
    public void sendCacheRequest() throws SQLException { throw notSupported("insertRow"); }
    /**
     * Reads the next row with next and keeps a copy of its values; false at the end.
     */
    private boolean readRow() throws SQLException {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        if (end || !next(fetchMode)) {
            end = true;
            return false;
        }
        ResultValue[] row = new ResultValue[resultSet.columnCount];
        for (int i = 0; i < row.length; i++) {
            BaseData value = getAccessor(i + 1, 0);
            row[i] = new ObjectData(value.connection, value.type, value.getObject());
        }
        rows.add(row);
        return true;
    }

    /**
     * Moves to the row (from 1), reading rows as far as needed; 0 is before the first row, beyond the last
     * row after it.
     */
    private boolean moveTo(int row) throws SQLException {
        while (row > (rows == null ? 0 : rows.size()) && readRow()) {
        }
        position = Math.max(0, Math.min(row, rows == null ? 0 : rows.size() + 1));
        return isFetched();
    }

    protected boolean isFetched() throws SQLException {
        return rows != null && position >= 1 && position <= rows.size();
    }

    protected boolean fetchNext() throws SQLException {
        return moveTo(position + 1);
    }

    protected boolean fetchPrevious() throws SQLException {
        return moveTo(position - 1);
    }

    protected boolean fetchFirst() throws SQLException {
        return moveTo(1);
    }

    protected boolean fetchLast() throws SQLException {
        afterLast();
        return moveTo(rows.size());
    }

    protected void beforeFirst() throws SQLException {
        moveTo(0);
    }

    protected void afterLast() throws SQLException {
        moveTo(Integer.MAX_VALUE);
    }

    /**
     * A negative row counts from the end.
     */
    protected boolean fetchAbsolute(int row) throws SQLException {
        if (row < 0) {
            afterLast();
            return moveTo(rows.size() + 1 + row);
        }
        return moveTo(row);
    }

    protected boolean fetchRelative(int rows) throws SQLException {
        return moveTo(position + rows);
    }

    protected int getPosition() throws SQLException {
        return isFetched() ? position : 0;
    }

    protected boolean isFirst() throws SQLException {
        return isFetched() && position == 1;
    }

    protected boolean isLast() throws SQLException {
        return isFetched() && position == rows.size() && !readRow();
    }

    protected boolean isBeforeFirstRow() throws SQLException {
        return position == 0 && (rows != null && !rows.isEmpty() || readRow());
    }

    protected boolean isAfterLast() throws SQLException {
        return rows != null && !rows.isEmpty() && position > rows.size();
    }

    /**
     * The kept copy of the row stays as it is.
     */
    protected void refreshRow() throws SQLException {
    }

    protected int getRowIndex() throws SQLException {
        return getPosition();
    }
}
