package gartetec.jdbc.db2base;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * A batch that stopped: the cause's message, SQLSTATE and code, with the counts of the rows done.
 */
public class BaseBatchUpdateException extends BatchUpdateException {

    public BaseBatchUpdateException(SQLException cause, int[] counts) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), counts, cause);
    }
}
