package gartetec.jdbc.db2base;

/**
 * One value of a result row.
 */
public abstract class Value {

    public abstract boolean isNull();
}
