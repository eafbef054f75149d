package gartetec.sqlserverutil;

/**
 * The Windows authentication library (SSPI) can't be used.
 */
public class SspiException extends Exception {

    public SspiException(String message) {
        super(message);
    }
}
