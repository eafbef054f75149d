package gartetec.oracleutil;

/**
 * A failure of the util and net8 layers, such as a read from the server that fails.
 */
public class UtilException extends Exception {

    public UtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
