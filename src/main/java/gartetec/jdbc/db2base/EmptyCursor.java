package gartetec.jdbc.db2base;

/**
 * A result without rows.
 */
public class EmptyCursor extends ArrayCursor {

    public EmptyCursor() {
        super(new Value[0][]);
    }
}
