package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The warnings of a statement or connection, as a chain. The driver's own warnings are known by number,
 * like its errors.
 */
public class BaseWarnings {

    private SQLWarning first;

    public void add(SQLWarning warning) {
        if (first == null) {
            first = warning;
        } else {
            first.setNextWarning(warning);
        }
    }

    public void addWarning(int number) {
        add(new SQLWarning("[" + number + "]", "01000", number));
    }

    /**
     * Keeps an error that was not thrown, as a warning.
     */
    public void record(SQLException error) {
        add(new SQLWarning(error.getMessage(), error.getSQLState(), error.getErrorCode(), error));
    }

    public SQLWarning getWarnings() {
        return first;
    }

    public void clear() {
        first = null;
    }
}
