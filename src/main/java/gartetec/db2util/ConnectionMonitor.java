package gartetec.db2util;

/**
 * What DB2Driver.toDdn hands out for a connection's properties.
 */
public class ConnectionMonitor {
}
