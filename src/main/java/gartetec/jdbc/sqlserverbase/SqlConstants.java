package gartetec.jdbc.sqlserverbase;

/**
 * Constants of the statement engine.
 */
public final class SqlConstants {

    /**
     * A value made with the default options.
     */
    public static final int DEFAULT = 0;

    private SqlConstants() {
    }
}
