package gartetec.jdbc.sqlserverbase;

/**
 * A value of a result: the root of the value classes.
 */
public abstract class ResultValue {
}
