/*
 * Holds the state that a statement engine shares with the JDBC statement wrappers: the query, any
 * batch of parameter sets, the execution context and fetch mode, and the owning connections.
 * Subclasses do all server work through the abstract operations. reset clears only the batch and
 * the generated-keys request.
 */
package gartetec.jdbc.db2base;

import java.sql.SQLException;
import java.util.Vector;

/**
 * The statement engine of a driver, which the JDBC statements drive: setQuery, describeParams, execute,
 * then nextResult until it gives 1 (2: a cursor is current, getCursor; 3: an update count,
 * getUpdateCount).
 */
public abstract class BaseStatement {

    protected SqlQuery query;
    /**
     * Set to null by reset.
     */
    protected Vector<ParamSet> batchParamSets;
    protected Conversion executionContext;
    protected int fetchMode;
    protected boolean generatedKeysRequested;
    protected BasePreparedStatement parameterSource;
    public BaseConnection2 connection;
    public BaseConnection baseConnection;
    public int functionId;

    /**
     * Defaults to false; subclasses may override it.
     */
    protected boolean isBatchErrorRecoverable() {
        return false;
    }

    public abstract void cancelRequest() throws SQLException;
    public abstract boolean canHoldCursors();
    public abstract boolean canHoldCursorsAcrossCommit();
    public abstract ResultDescriptor describeResults(ResultDescriptor descriptor) throws SQLException;
    public abstract ResultDescriptor getGeneratedKeysDescriptor() throws SQLException;
    public abstract CursorResult getGeneratedKeys() throws SQLException;
    public abstract void describeParams(ParamSet paramSet) throws SQLException;
    public abstract CursorResult getCursor() throws SQLException;
    public abstract int nextResult() throws SQLException;
    public abstract int getResultKind();
    public abstract int getUpdateCount() throws SQLException;
    public abstract int[] getBatchUpdateCounts() throws SQLException;
    public abstract void executeBatch() throws SQLException;
    public abstract void execute() throws SQLException;
    protected abstract void setQuery(SqlQuery query) throws SQLException;
    public abstract void sendPendingRequest() throws SQLException;
    public abstract void close() throws SQLException;
    public abstract void setConnection(BaseConnection2 connection);
    public abstract void setCurrentCursor(CursorResult cursor) throws SQLException;

    /**
     * Forgets the batch and the generated-keys request of the last execution.
     */
    public void reset() throws SQLException {
        // The query, fetch mode, execution context, parameter source and connections stay as they
        // are.
        batchParamSets = null;
        generatedKeysRequested = false;
    }
}
