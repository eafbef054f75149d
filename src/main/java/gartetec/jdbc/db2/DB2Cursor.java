package gartetec.jdbc.db2;

import java.sql.SQLException;

import gartetec.db2util.UtilException;
import gartetec.jdbc.db2.drda.DataDescriptor;
import gartetec.jdbc.db2.drda.DrdaConnection;
import gartetec.jdbc.db2.drda.DrdaRequest;
import gartetec.jdbc.db2.drda.DrdaTransport;
import gartetec.jdbc.db2base.BaseConnection;
import gartetec.jdbc.db2base.BaseData;
import gartetec.jdbc.db2base.CursorResult;
import gartetec.jdbc.db2base.ResultDescriptor;
import gartetec.jdbc.db2base.Value;

/**
 * The rows of a query, read forward from the request's query data: each row is an SQLCA null
 * indicator and the values of the columns.
 */
public class DB2Cursor extends CursorResult {

    public boolean hasOwnDescriptor;
    public DrdaRequest request;
    protected final DrdaConnection drdaConnection;
    private DataDescriptor[] columns;
    private DrdaTransport rows;
    private BaseData[] row;
    private ResultDescriptor ownDescriptor;

    /**
     * A cursor without rows.
     */
    public DB2Cursor() {
        drdaConnection = null;
    }

    public DB2Cursor(DrdaRequest request, DrdaConnection drdaConnection) throws SQLException {
        this.request = request;
        this.drdaConnection = drdaConnection;
        setRows(request.getColumns(), request.getRows());
    }

    /**
     * Reads these rows rather than the request's; for one of the results of a call, whose columns
     * are its own.
     */
    public void setRows(DataDescriptor[] columns, byte[] rows) {
        this.columns = columns;
        this.rows = rows == null ? null : new DrdaTransport(rows);
        if (columns != request.getColumns()) {
            hasOwnDescriptor = true;
            ownDescriptor = new ResultDescriptor(columns);
        }
    }

    public ResultDescriptor getResultDescriptor() {
        return ownDescriptor != null ? ownDescriptor : request == null ? null : request.getResultDescriptor();
    }

    @Override
    public boolean next(int orientation) throws SQLException {
        try {
            if (rows == null || rows.atEnd()) {
                row = null;
                return false;
            }
            rows.readByte();
            row = new BaseData[columns.length];
            BaseConnection connection = (BaseConnection) request.implConnection.jdbcConnection;
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].dataType.readValue(request, rows, columns[i], connection);
            }
            return true;
        } catch (UtilException e) {
            throw drdaConnection.exceptionFactory.wrap(e);
        }
    }

    @Override
    public Value getValue(int column, int type) throws SQLException {
        return row[column - 1];
    }

    /**
     * The server closed the cursor when it sent the last row; the statement learns that this one is
     * closed.
     */
    @Override
    public void close() {
        rows = null;
        row = null;
        if (statement != null) {
            ((DB2StatementImpl) statement).cursorClosed(this);
        }
    }

    /**
     * Makes the cursor current again; its rows are all at hand.
     */
    public void resume() {
    }
}
