package gartetec.jdbc.db2base;

import java.sql.SQLWarning;

/**
 * The warnings of a connection, in the order they came, as a chain from the first.
 */
public class WarningCollector {

    public SQLWarning first;

    public void addWarning(SQLWarning warning) {
        if (first == null) {
            first = warning;
        } else {
            first.setNextWarning(warning);
        }
    }

    /**
     * A warning of the driver's own, known by its number (SQLSTATE 01000).
     */
    public void addWarning(int id) {
        addWarning(new SQLWarning("[" + id + "]", "01000", id));
    }
}
