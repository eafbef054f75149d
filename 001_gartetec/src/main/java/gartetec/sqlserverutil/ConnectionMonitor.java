package gartetec.sqlserverutil;

/**
 * Watches a connection's internal state.
 */
public class ConnectionMonitor {
}
