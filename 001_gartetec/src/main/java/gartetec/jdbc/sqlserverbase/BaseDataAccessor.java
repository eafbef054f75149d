package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The accessor a result set reads its rows and values through. The positioning methods serve
 * scrollable results; a forward-only accessor has only next.
 */
public abstract class BaseDataAccessor extends ResultHandler {

    protected BaseWarnings warnings;
    protected BaseCursor exceptions;
    protected BaseImplResultSet resultSet;
    protected int kind;
    protected int position;
    protected int fetchMode;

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

    public ResultValue getValue(int row, int column) throws SQLException {
        return getAccessor(column, 0);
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

    public int getTotalRows() {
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
    protected boolean isFetched() throws SQLException { throw notSupported("isFetched"); }
    protected boolean fetchNext() throws SQLException { throw notSupported("next"); }
    protected boolean fetchPrevious() throws SQLException { throw notSupported("previous"); }
    protected boolean fetchFirst() throws SQLException { throw notSupported("first"); }
    protected boolean fetchLast() throws SQLException { throw notSupported("last"); }
    protected void beforeFirst() throws SQLException { throw notSupported("beforeFirst"); }
    protected void afterLast() throws SQLException { throw notSupported("afterLast"); }
    protected boolean fetchAbsolute(int row) throws SQLException { throw notSupported("absolute"); }
    protected boolean fetchRelative(int rows) throws SQLException { throw notSupported("relative"); }
    protected int getPosition() throws SQLException { throw notSupported("getRow"); }
    protected boolean isFirst() throws SQLException { throw notSupported("isFirst"); }
    protected boolean isLast() throws SQLException { throw notSupported("isLast"); }
    protected boolean isBeforeFirstRow() throws SQLException { throw notSupported("isBeforeFirst"); }
    protected boolean isAfterLast() throws SQLException { throw notSupported("isAfterLast"); }
    protected void refreshRow() throws SQLException { throw notSupported("refreshRow"); }
    protected int getRowIndex() throws SQLException { throw notSupported("getRow"); }
}
