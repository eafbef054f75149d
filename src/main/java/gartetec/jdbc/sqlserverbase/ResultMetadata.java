package gartetec.jdbc.sqlserverbase;

/**
 * The columns of a result, counted from 1.
 */
public class ResultMetadata {

    private final ColumnDescriptor[] columns;

    public ResultMetadata(int count) {
        columns = new ColumnDescriptor[count];
        for (int i = 0; i < count; i++) {
            columns[i] = new ColumnDescriptor();
        }
    }

    public ColumnDescriptor getColumn(int column) {
        return columns[column - 1];
    }

    /**
     * The number of columns; every mode counts all of them.
     */
    public int getColumnCount(int mode) {
        return columns.length;
    }

    /**
     * Forgets the described types, so that they are taken anew.
     */
    public void refresh() {
        for (ColumnDescriptor column : columns) {
            column.typeInfo = null;
        }
    }
}
