/*
 * Serves an in-memory array of rows, moving forward only and reading columns by 1-based index.
 */
package gartetec.jdbc.db2base;

/**
 * Rows held in memory.
 */
public class ArrayCursor extends CursorResult {

    private final Value[][] rows;
    /**
     * The cursor starts before the first row, and each next call advances it by one.
     */
    private int row = -1;

    public ArrayCursor(Value[][] rows) {
        this.rows = rows;
    }

    public boolean next(int orientation) {
        return ++row < rows.length;
    }

    public Value getValue(int column, int type) {
        return rows[row][column - 1];
    }

    public void close() {
    }
}
