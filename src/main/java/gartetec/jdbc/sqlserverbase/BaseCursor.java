package gartetec.jdbc.sqlserverbase;

/**
 * What a value's getters are given to report a failed conversion with: the error factory of the
 * result they are read from.
 */
public class BaseCursor extends ErrorFactory {
}
