/*
 * Turns an SQLException into a BatchUpdateException that keeps the cause's message, SQLSTATE,
 * vendor code and the cause itself. It also holds update counts that setUpdateCounts can replace
 * after construction.
 */
package gartetec.jdbc.sqlserverbase;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * A failed batch: the error, and the update counts read until then.
 */
public class BatchException extends BatchUpdateException {

    private int[] updateCounts;

    public BatchException(SQLException cause, int[] updateCounts) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts, cause);
        this.updateCounts = updateCounts;
    }

    public void setUpdateCounts(int[] updateCounts) {
        this.updateCounts = updateCounts;
    }

    /**
     * Returns the field, so the counts from the latest setUpdateCounts are what callers see.
     */
    @Override
    public int[] getUpdateCounts() {
        return updateCounts;
    }
}
