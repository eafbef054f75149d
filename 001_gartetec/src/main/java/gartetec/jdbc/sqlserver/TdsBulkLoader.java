package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseWarnings;
import gartetec.jdbc.sqlserverbase.BulkLoader;

/**
 * Bulk load of a batched INSERT's rows into its table.
 */
public class TdsBulkLoader extends BulkLoader {

    final SqlServerStatement statement;
    ColumnMetadata[] columns;
    BaseWarnings warnings;
    int options;

    public TdsBulkLoader(SqlServerStatement statement) {
        super(statement.tdsConnection.context.connection.baseConnection);
        this.statement = statement;
    }

    public void setColumns(ColumnMetadata[] columns) {
        this.columns = columns;
    }

    public void setWarnings(BaseWarnings warnings) {
        this.warnings = warnings;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    @Override
    public long load() throws SQLException {
        throw statement.errorFactory.createException(6003, new String[] {"TdsBulkLoader.load"});
    }
}
