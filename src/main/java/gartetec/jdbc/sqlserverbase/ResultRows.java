package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import gartetec.jdbc.sqlserver.tds.TdsContext;

/**
 * Rows that a statement read for itself, such as generated keys: their metadata, and their values, which
 * are read from the handler when it is set, so that the statement can read on.
 */
public class ResultRows extends ResultHandler {

    final TdsContext context;
    ResultMetadata metadata;
    final List<ResultValue[]> rows = new ArrayList<>();
    int position;

    public ResultRows(TdsContext context) {
        this.context = context;
    }

    public void setMetadata(ResultMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Reads the rows of the handler, whose columns the metadata describes.
     */
    public void setHandler(ResultHandler handler) throws SQLException {
        while (handler.next(0)) {
            ResultValue[] row = new ResultValue[metadata.getColumnCount(0)];
            for (int i = 0; i < row.length; i++) {
                BaseData value = (BaseData) handler.getValue(0, i + 1);
                row[i] = new ObjectData(context.connection.baseConnection, metadata.getColumn(i + 1).sqlType,
                        value.getObject());
            }
            rows.add(row);
        }
    }

    /**
     * -1 places the rows before the first one.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public boolean next(int fetchNextMode) throws SQLException {
        return ++position < rows.size();
    }

    public ResultValue getValue(int row, int column) throws SQLException {
        return rows.get(position)[column - 1];
    }

    public void close() throws SQLException {
    }
}
