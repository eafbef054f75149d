package gartetec.jdbc.sqlserverbase;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * The statement engine the driver's JDBC statements run on: the SQL, its parameters and the limits
 * set on the statement. The database's statement class does the work in the methods declared here.
 * nextResult answers the state of the next result: 0 none, 1 output parameters, 2 rows, 3 an update
 * count.
 */
public abstract class BaseStatement {

    protected BaseWarnings warnings = new BaseWarnings();
    protected SqlCommand command;
    protected ConnectionBase connection;
    protected ParameterSets parameterSets;
    protected int maxRows;
    protected int maxFieldSize;
    protected int executionKind;
    protected int fetchSize;
    protected String cursorName;
    protected boolean returnIdentity;
    protected String[] generatedKeyColumns;
    protected ResultMetadata parameterInfo;
    protected String bulkLoadMessage;

    protected void setCommand(SqlCommand command) throws SQLException {
        this.command = command;
    }

    public void close() throws SQLException {
        command = null;
    }

    public ParameterSets getCursorParameters() {
        return parameterSets;
    }

    public abstract void closeResults() throws SQLException;

    public abstract boolean requestInterrupt(int moreResults) throws SQLException;

    public abstract int getAccessMode(String accessMode);

    public abstract void markPrepared() throws SQLException;

    public abstract void execute() throws SQLException;

    public abstract void executeBatch() throws SQLException, BatchUpdateException;

    public abstract int[] getUpdateCounts() throws SQLException;

    public abstract boolean hasProcedureMetadata() throws SQLException;

    public abstract ResultMetadata describe(ResultMetadata reuseMetadata) throws SQLException;

    /**
     * The types of the parameters, as the server describes them.
     */
    public abstract ResultMetadata describeParameters() throws SQLException;

    public abstract int nextResult() throws SQLException;

    public abstract ResultMetadata getGeneratedKeysMetadata() throws SQLException;

    public abstract ResultHandler getGeneratedKeys() throws SQLException;

    public abstract ResultHandler createResultHandler(int resultHandlerType);

    public abstract int getResultHandlerType();

    public abstract ResultHandler newResultHandler();

    public abstract int getUpdateCount() throws SQLException;

    public abstract boolean needsCursorRequest(int resultSetType);

    public abstract boolean supportsUpdatableCursors();

    public abstract boolean supportsGeneratedKeys();

    public abstract void cancel() throws SQLException;

    public abstract void setConnection(ConnectionBase connection);

    public abstract BulkLoader getBulkLoader();

    /**
     * The statement's batches are not bulk loaded: it is a bulk loader's own.
     */
    public abstract void disableBulkLoad();

    public abstract boolean isTraceActive();
}
