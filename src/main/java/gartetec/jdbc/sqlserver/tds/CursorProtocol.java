package gartetec.jdbc.sqlserver.tds;

import java.sql.ResultSet;
import java.sql.SQLException;

import gartetec.jdbc.sqlserver.SessionState;
import gartetec.jdbc.sqlserver.TdsTypeInfo;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.BaseStatement;
import gartetec.jdbc.sqlserverbase.BaseWarnings;
import gartetec.jdbc.sqlserverbase.CellValue;
import gartetec.jdbc.sqlserverbase.ColumnDescriptor;
import gartetec.jdbc.sqlserverbase.ParameterSets;
import gartetec.jdbc.sqlserverbase.ResultRow;

/**
 * A statement run through a server cursor, for scrollable and updatable results and procedure calls
 * sent as RPCs. Each step is an RPC of the cursor procedures:
 * - sp_cursoropen @cursor OUTPUT, @stmt, @scrollopt (8 static for TYPE_SCROLL_INSENSITIVE, 1 keyset
 *   for TYPE_SCROLL_SENSITIVE), @ccopt (1 read only, 4 optimistic for CONCUR_UPDATABLE), @rowcount
 *   OUTPUT, then @params and the values of @P1... if the SQL has parameters. The reply gives the
 *   handle, the row count and the values of output parameters as RETURNVALUEs, then the columns
 *   (COLMETADATA without rows). A procedure call (EXEC) opens a cursor over the rows it selects.
 * - sp_cursorfetch @cursor, @fetchtype (1 first, 2 next, 4 previous, 8 last, 16 absolute, 32 relative,
 *   128 refresh), @rownum, @nrows 1. The reply's RETURNSTATUS is the position then (0 before the first
 *   row, the row count + 1 after the last), followed by the columns and the row, if the position has one.
 * - sp_cursor @cursor, @optype (1 update, 2 delete, 4 insert), @rownum, @table, then the changed values
 *   named by their columns. Its RETURNSTATUS is the row count after the change.
 * - sp_cursorclose @cursor.
 */
public class CursorProtocol extends TdsRequestBase {

    static final int OPEN = 0;
    static final int FETCH = 1;
    static final int ROWS = 2;
    static final int CLOSE = 3;
    static final int FETCH_FIRST = 1;
    static final int FETCH_NEXT = 2;
    static final int FETCH_PREVIOUS = 4;
    static final int FETCH_LAST = 8;
    static final int FETCH_ABSOLUTE = 16;
    static final int FETCH_RELATIVE = 32;
    static final int FETCH_REFRESH = 128;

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
    String cursorName;

    /**
     * The step the next request sends, with its arguments.
     */
    int operation;
    int argument;
    int rowNumber;
    BaseData[] row;
    int outputCount;
    int handle;
    int rowCount;
    int position;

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

    public void setCursorOption(int mode, int position) {
        optionMode = mode;
        optionPosition = position;
    }

    public int getResultSetType() throws SQLException {
        return resultSetType;
    }

    /**
     * The parameters of the statement and the cursor's name; the statement opens the cursor next.
     */
    public void setCursorOptions(ParameterSets parameters, String cursorName) throws SQLException {
        if (parameters != null) {
            parameterSets = parameters;
        }
        this.cursorName = cursorName;
        operation = OPEN;
    }

    private void writeInt(String name, int value, boolean output) {
        writer.writeUnicode(name, false);
        writer.write(output ? 1 : 0);
        writeValue("int", output ? null : (Object) value);
    }

    @Override
    protected int writeRequest(BaseStatement statement) throws SQLException {
        String[] procedures = {"sp_cursoropen", "sp_cursorfetch", "sp_cursor", "sp_cursorclose"};
        writer.writeUnicode(procedures[operation], true);
        writer.writeShort(0);
        outputCount = 0;
        writeInt("@cursor", handle, operation == OPEN);
        if (operation == OPEN) {
            ParameterSets sets = statement != null && statement.getCursorParameters() != null
                    ? statement.getCursorParameters() : parameterSets;
            ResultRow parameters = sets == null ? null : sets.getRow(0);
            writer.writeUnicode("@stmt", false);
            writer.write(0);
            writeValue(sql.length() > 4000 ? "nvarchar(max)" : "nvarchar(4000)", sql);
            writeInt("@scrollopt", resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE ? 8 : 1, false);
            writeInt("@ccopt", resultSetConcurrency == ResultSet.CONCUR_UPDATABLE ? 4 : 1, false);
            writeInt("@rowcount", 0, true);
            if (parameters != null && parameters.getParameterCount() > 0) {
                StringBuilder declarations = new StringBuilder();
                for (int i = 1; i <= parameters.getParameterCount(); i++) {
                    declarations.append(i > 1 ? "," : "").append("@P").append(i).append(' ')
                            .append(declaration(parameters.getValue(i)));
                }
                writer.writeUnicode("@params", false);
                writer.write(0);
                writeValue("nvarchar(4000)", declarations.toString());
                writeParameters(parameters);
            }
        } else if (operation == FETCH) {
            writeInt("@fetchtype", argument, false);
            writeInt("@rownum", rowNumber, false);
            writeInt("@nrows", 1, false);
        } else if (operation == ROWS) {
            writeInt("@optype", argument, false);
            writeInt("@rownum", position, false);
            writer.writeUnicode("@table", false);
            writer.write(0);
            writeValue("nvarchar(4000)", serverName == null ? "" : serverName);
            for (int i = 0; row != null && i < row.length; i++) {
                if (row[i] != null) {
                    ColumnDescriptor column = metadata.getColumn(i + 1);
                    CellValue cell = new CellValue();
                    cell.sqlType = column.sqlType;
                    cell.value = row[i].getObject();
                    writer.writeUnicode(column.columnName, false);
                    writer.write(0);
                    writeValue(declaration(cell), cell.value);
                }
            }
        }
        return RPC;
    }

    /**
     * The outputs of sp_cursoropen: the handle, the row count, then the statement's output parameters.
     */
    @Override
    protected void outputValue(Object value) {
        if (outputCount == 0) {
            handle = ((Number) value).intValue();
            active = true;
        } else if (outputCount == 1) {
            rowCount = ((Number) value).intValue();
        } else {
            super.outputValue(value);
        }
        outputCount++;
    }

    public boolean isComplete() throws SQLException {
        return true;
    }

    public int getRowCount() throws SQLException {
        return rowCount;
    }

    /**
     * Fetches the row the fetch type and row number give; true if there is one, on which the request then
     * stands.
     */
    boolean fetchRow(int fetchType, int rowNumber, BaseWarnings warnings) throws SQLException {
        operation = FETCH;
        argument = fetchType;
        this.rowNumber = rowNumber;
        setStatement(null);
        readResults(1, warnings);
        position = returnStatus;
        return state == 2 && nextRow(warnings);
    }

    /**
     * 0 fetches the next row, another number the row of that number.
     */
    public boolean fetch(int mode, BaseWarnings warnings, int resultId) throws SQLException {
        return mode == 0 ? fetchRow(FETCH_NEXT, 0, warnings) : fetchRow(FETCH_ABSOLUTE, mode, warnings);
    }

    public int resolveFetchMode(BaseWarnings warnings) throws SQLException {
        return 0;
    }

    public boolean fetchNext(BaseWarnings warnings, int resultId) throws SQLException {
        return fetchRow(FETCH_NEXT, 0, warnings);
    }

    public boolean fetchPrevious(BaseWarnings warnings, int resultId) throws SQLException {
        return fetchRow(FETCH_PREVIOUS, 0, warnings);
    }

    public boolean fetchFirst(BaseWarnings warnings, int resultId) throws SQLException {
        return fetchRow(FETCH_FIRST, 0, warnings);
    }

    public boolean fetchLast(BaseWarnings warnings, int resultId) throws SQLException {
        return fetchRow(FETCH_LAST, 0, warnings);
    }

    /**
     * 0 fetches the current row again.
     */
    public boolean fetchRelative(int rows, BaseWarnings warnings, int resultId) throws SQLException {
        return rows == 0 ? fetchRow(FETCH_REFRESH, 0, warnings) : fetchRow(FETCH_RELATIVE, rows, warnings);
    }

    public void beforeFirst(BaseWarnings warnings) throws SQLException {
        fetchRow(FETCH_ABSOLUTE, 0, warnings);
    }

    public void afterLast(BaseWarnings warnings) throws SQLException {
        fetchRow(FETCH_ABSOLUTE, rowCount + 1, warnings);
    }

    /**
     * The number of the current row, 0 when there is none.
     */
    public int getPosition(BaseWarnings warnings) throws SQLException {
        return position > rowCount ? 0 : position;
    }

    public boolean isFirst(BaseWarnings warnings) throws SQLException {
        return position == 1 && rowCount > 0;
    }

    public boolean isLast(BaseWarnings warnings) throws SQLException {
        return position == rowCount && rowCount > 0;
    }

    public boolean isBeforeFirst(BaseWarnings warnings) throws SQLException {
        return position == 0 && rowCount > 0;
    }

    public boolean isAfterLast(BaseWarnings warnings) throws SQLException {
        return position > rowCount && rowCount > 0;
    }

    public boolean hasBufferedResults() throws SQLException {
        return false;
    }

    public boolean hasNextBufferedResult() throws SQLException {
        return false;
    }

    /**
     * The cursor's results carry no status column.
     */
    public int getStatusColumn() throws SQLException {
        return 0;
    }

    /**
     * Updates (1), deletes (2) or inserts (4) a row on the server with the values given (null: unchanged),
     * then fetches the current row again.
     */
    public void sendRows(int operation, BaseData[] row, BaseWarnings warnings, int resultId) throws SQLException {
        this.operation = ROWS;
        argument = operation;
        this.row = row;
        setStatement(null);
        readResults(3, warnings);
        rowCount = returnStatus;
        if (position > 0 && position <= rowCount) {
            fetchRow(FETCH_ABSOLUTE, position, warnings);
        }
    }

    @Override
    public void closeOnServer(BaseWarnings warnings) throws SQLException {
        operation = CLOSE;
        setStatement(null);
        readResults(3, warnings);
        active = false;
    }
}
