package gartetec.jdbc.sqlserver.tds;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.SessionState;
import gartetec.jdbc.sqlserver.TdsTypeInfo;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.BaseStatement;
import gartetec.jdbc.sqlserverbase.BaseWarnings;
import gartetec.jdbc.sqlserverbase.ParameterSets;

/**
 * A statement run through a server cursor, for scrollable and updatable results and procedure calls
 * sent as RPCs.
 */
public class CursorProtocol extends TdsRequestBase {

    final boolean prepared;
    final int resultSetType;
    final int resultSetConcurrency;
    final String serverName;
    final boolean updatable;
    final int cursorMode;
    final boolean scrolling;
    final boolean updates;
    int optionMode;
    int optionPosition;

    public CursorProtocol(TdsConnection tdsConnection, SessionState sessionState, TdsTypeInfo typeInfo,
            boolean prepared, int resultSetType, int resultSetConcurrency, String serverName, boolean updatable,
            int cursorMode, boolean scrolling, boolean updates) {
        super(tdsConnection, sessionState, typeInfo);
        this.prepared = prepared;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.serverName = serverName;
        this.updatable = updatable;
        this.cursorMode = cursorMode;
        this.scrolling = scrolling;
        this.updates = updates;
    }

    private SQLException notSupported(String method) {
        return tdsConnection.exceptions.createException(6003, new String[] {"CursorProtocol." + method});
    }

    public void setCursorOption(int mode, int position) {
        optionMode = mode;
        optionPosition = position;
    }

    public int getResultSetType() throws SQLException {
        return resultSetType;
    }

    @Override
    protected int writeRequest(BaseStatement statement) throws SQLException { throw notSupported("execute"); }
    public void setCursorOptions(ParameterSets parameters, String cursorName) throws SQLException { throw notSupported("setCursorOptions"); }
    public boolean isComplete() throws SQLException { throw notSupported("isComplete"); }
    public int getRowCount() throws SQLException { throw notSupported("getRowCount"); }
    public boolean fetch(int mode, BaseWarnings warnings, int resultId) throws SQLException { throw notSupported("fetch"); }
    public int resolveFetchMode(BaseWarnings warnings) throws SQLException { throw notSupported("resolveFetchMode"); }
    public boolean fetchNext(BaseWarnings warnings, int resultId) throws SQLException { throw notSupported("fetchNext"); }
    public boolean fetchPrevious(BaseWarnings warnings, int resultId) throws SQLException { throw notSupported("fetchPrevious"); }
    public boolean fetchFirst(BaseWarnings warnings, int resultId) throws SQLException { throw notSupported("fetchFirst"); }
    public boolean fetchLast(BaseWarnings warnings, int resultId) throws SQLException { throw notSupported("fetchLast"); }
    public boolean fetchRelative(int rows, BaseWarnings warnings, int resultId) throws SQLException { throw notSupported("fetchRelative"); }
    public void beforeFirst(BaseWarnings warnings) throws SQLException { throw notSupported("beforeFirst"); }
    public void afterLast(BaseWarnings warnings) throws SQLException { throw notSupported("afterLast"); }
    public int getPosition(BaseWarnings warnings) throws SQLException { throw notSupported("getPosition"); }
    public boolean isFirst(BaseWarnings warnings) throws SQLException { throw notSupported("isFirst"); }
    public boolean isLast(BaseWarnings warnings) throws SQLException { throw notSupported("isLast"); }
    public boolean isBeforeFirst(BaseWarnings warnings) throws SQLException { throw notSupported("isBeforeFirst"); }
    public boolean isAfterLast(BaseWarnings warnings) throws SQLException { throw notSupported("isAfterLast"); }
    public boolean hasBufferedResults() throws SQLException { throw notSupported("hasBufferedResults"); }
    public boolean hasNextBufferedResult() throws SQLException { throw notSupported("hasNextBufferedResult"); }
    public int getStatusColumn() throws SQLException { throw notSupported("getStatusColumn"); }
    public void sendRows(int operation, BaseData[] row, BaseWarnings warnings, int resultId) throws SQLException { throw notSupported("sendRows"); }
}
