package gartetec.jdbc.sqlserver;

/**
 * What requests are told of the server's types.
 */
public class TdsTypeInfo {
}
