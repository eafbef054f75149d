package gartetec.jdbc.sqlserverbase;

import java.io.IOException;
import java.sql.SQLException;

import gartetec.sqlserverutil.UtilException;

/**
 * Builds the driver's own errors. Their texts are known by number only: an error carries its number as
 * the vendor code, its SQLSTATE, and a message of the number and the arguments.
 */
public class ErrorFactory {

    public SQLException createException(int number) {
        return newExceptionWithState(number, "HY000");
    }

    public SQLException newExceptionWithState(int number, String sqlState) {
        return new SQLException("[" + number + "]", sqlState, number);
    }

    /**
     * The catalog of the driver's messages: this factory, which knows them by number.
     */
    public ErrorFactory getMessages() {
        return this;
    }

    /**
     * The text of message number with its arguments: the number and the arguments.
     */
    public String getMessage(int number, String[] args, boolean withState) {
        return "[" + number + "]" + (args == null ? "" : " " + String.join(", ", args));
    }

    /**
     * 6003, an operation the driver does not support, has SQLSTATE HYC00; the others HY000.
     */
    public SQLException createException(int number, String[] args) {
        String state = number == 6003 ? "HYC00" : "HY000";
        return new SQLException("[" + number + "] " + String.join(", ", args), state, number);
    }

    /**
     * A failed read or write on the connection to the server: SQLSTATE 08S01.
     */
    public SQLException wrapIOException(IOException e) {
        return new SQLException(e.getMessage(), "08S01", e);
    }

    public SQLException toSQLException(UtilException e) {
        if (e.getCause() instanceof IOException) {
            return wrapIOException((IOException) e.getCause());
        }
        return new SQLException(e.getMessage(), "HY000", e);
    }
}
