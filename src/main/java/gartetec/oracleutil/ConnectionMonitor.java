package gartetec.oracleutil;

/**
 * Watches a connection's internal state; what the driver's static convertToDdl gives for a connection's
 * properties.
 */
public class ConnectionMonitor {
}
