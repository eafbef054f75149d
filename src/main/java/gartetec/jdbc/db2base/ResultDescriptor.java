/*
 * Holds a result's column descriptors as the array given; getColumn maps 1-based column numbers
 * onto it.
 */
package gartetec.jdbc.db2base;

/**
 * The columns of a result.
 */
public class ResultDescriptor {

    private final ColumnDescriptor[] columns;

    public ResultDescriptor(ColumnDescriptor[] columns) {
        this.columns = columns;
    }

    public int getColumnCount(int kind) {
        return columns.length;
    }

    /**
     * column counts from 1.
     */
    public ColumnDescriptor getColumn(int column) {
        // Column 0 or a number past the count throws ArrayIndexOutOfBoundsException.
        return columns[column - 1];
    }
}
