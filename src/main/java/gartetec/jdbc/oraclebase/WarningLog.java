/*
 * Keeps a statement's warnings as one SQLWarning chain headed by first, in the order added; first
 * is null until the first add.
 */
package gartetec.jdbc.oraclebase;

import java.sql.SQLWarning;

/**
 * The warnings of a statement, by number.
 */
public class WarningLog {

    SQLWarning first;

    public void add(int number) {
        SQLWarning warning = new SQLWarning("[" + number + "]", "01000", number);
        if (first == null) {
            first = warning;
        } else {
            first.setNextWarning(warning);
        }
    }
}
