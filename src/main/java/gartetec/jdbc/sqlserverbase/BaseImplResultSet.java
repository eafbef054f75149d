package gartetec.jdbc.sqlserverbase;

import gartetec.jdbc.sqlserver.SQLServerImplConnection;

/**
 * What the accessors of a result read of the result set: its connection, the catalog call it answers
 * (metadataKind, 0 for none) with that call's parameters, its number of columns, and the cursor mode
 * (0: the server cursor positions, else the accessor on the client).
 */
public abstract class BaseImplResultSet {

    public ConnectionBase connection;
    public int metadataKind;
    public ResultRow parameters;

    public int columnCount;

    /**
     * The connection's cursor mode (the selectMethod setting: 1 for direct, else 0).
     */
    public int getCursorMode() {
        return connection instanceof SQLServerImplConnection ? ((SQLServerImplConnection) connection).cursorMode : 0;
    }
}
