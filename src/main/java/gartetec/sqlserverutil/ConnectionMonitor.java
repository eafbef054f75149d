package gartetec.sqlserverutil;

/**
 * Watches a connection's internal state: check stops at once on a state that must not occur.
 */
public class ConnectionMonitor {

    public static void check(String message, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
