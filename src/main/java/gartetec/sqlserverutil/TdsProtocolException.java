package gartetec.sqlserverutil;

/**
 * A failure while writing a request to the server.
 */
public class TdsProtocolException extends UtilException {

    public TdsProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
