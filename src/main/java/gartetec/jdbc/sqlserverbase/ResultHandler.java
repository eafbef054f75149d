package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Walks the rows of a result for a result set.
 */
public abstract class ResultHandler {

    protected BaseStatement statement;

    public abstract boolean next(int fetchNextMode) throws SQLException;

    public abstract ResultValue getValue(int row, int column) throws SQLException;

    public abstract void close() throws SQLException;

    public void setStatement(BaseStatement statement) {
        this.statement = statement;
    }
}
