package gartetec.jdbc.sqlserverbase;

/**
 * What the accessors of a result read of the result set: its connection, the catalog call it answers
 * (metadataKind, 0 for none) with that call's parameters, and the cursor mode (0: the server cursor
 * positions).
 */
public abstract class BaseImplResultSet {

    public ConnectionBase connection;
    public int metadataKind;
    public ResultRow parameters;

    public int getCursorMode() {
        return 0;
    }
}
