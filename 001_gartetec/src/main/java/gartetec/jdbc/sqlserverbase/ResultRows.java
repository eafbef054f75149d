package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsContext;

/**
 * Rows that a statement read for itself, such as generated keys: their metadata and the handler that
 * walks them.
 */
public class ResultRows extends ResultHandler {

    final TdsContext context;
    ResultMetadata metadata;
    ResultHandler handler;
    int position;

    public ResultRows(TdsContext context) {
        this.context = context;
    }

    public void setMetadata(ResultMetadata metadata) {
        this.metadata = metadata;
    }

    public void setHandler(ResultHandler handler) {
        this.handler = handler;
    }

    /**
     * -1 places the rows before the first one.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public boolean next(int fetchNextMode) throws SQLException {
        position++;
        return handler.next(fetchNextMode);
    }

    public ResultValue getValue(int row, int column) throws SQLException {
        return handler.getValue(row, column);
    }

    public void close() throws SQLException {
        handler.close();
    }
}
