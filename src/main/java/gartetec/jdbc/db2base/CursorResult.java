package gartetec.jdbc.db2base;

import java.sql.SQLException;

/**
 * The rows of a result, read forward.
 */
public abstract class CursorResult {

    public int descriptorMode;
    protected BaseStatement statement;
    protected Conversion context;

    public void setStatement(BaseStatement statement) {
        this.statement = statement;
    }

    public void setContext(Conversion context) {
        this.context = context;
    }

    /**
     * Moves to the next row; false past the last.
     */
    public abstract boolean next(int orientation) throws SQLException;

    /**
     * The value of column (from 1) of the current row.
     */
    public abstract Value getValue(int column, int type) throws SQLException;

    public abstract void close() throws SQLException;
}
