package gartetec.db2util;

/**
 * A failure below JDBC: reading or writing the connection, or converting characters.
 */
public class UtilException extends Exception {

    public UtilException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
