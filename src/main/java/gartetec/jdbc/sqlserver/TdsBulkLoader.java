package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.extensions.DDBulkLoad;
import gartetec.jdbc.sqlserverbase.BaseWarnings;
import gartetec.jdbc.sqlserverbase.BulkLoader;

/**
 * Bulk load of rows into a table: the rows of a batched INSERT, or those of a program's RowSource. It
 * loads through BulkLoader's batched inserts, whose statement does not bulk load again.
 */
public class TdsBulkLoader extends BulkLoader implements DDBulkLoad {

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
        return super.load();
    }
}
