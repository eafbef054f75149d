package gartetec.sqlserverutil;

/**
 * A failure below the JDBC layer, such as a read from the server that broke off; the connection's error
 * factory turns it into an SQLException.
 */
public class UtilException extends Exception {

    public UtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
