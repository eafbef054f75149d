package gartetec.jdbc.oraclebase;

import java.io.IOException;
import java.sql.SQLException;

import gartetec.oracleutil.UtilException;

/**
 * Builds the driver's own errors. Their texts are known by number only: an error carries its number as
 * the vendor code, its SQLSTATE, and a message of the number and the arguments.
 */
public class ExceptionFactory {

    public SQLException error(int number) {
        return error(number, "HY000");
    }

    public SQLException error(int number, String sqlState) {
        return new SQLException("[" + number + "]", sqlState, number);
    }

    /**
     * 6003, an operation the driver does not support, has SQLSTATE HYC00; the others HY000.
     */
    public SQLException error(int number, String[] args) {
        return new SQLException("[" + number + "] " + String.join(", ", args), number == 6003 ? "HYC00" : "HY000",
                number);
    }

    /**
     * An error with the SQLSTATE and vendor code given, such as a server's error that the driver reports.
     */
    public SQLException error(int number, String[] args, String sqlState, int vendorCode) {
        return new SQLException("[" + number + "] " + String.join(", ", args), sqlState, vendorCode);
    }

    /**
     * An SQLException passes as it is; a failed read or write on the connection gives SQLSTATE 08S01.
     */
    public SQLException wrap(Exception e) {
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        if (e instanceof UtilException && e.getCause() instanceof IOException) {
            return new SQLException(e.getMessage(), "08S01", e);
        }
        return new SQLException(e.toString(), "HY000", e);
    }
}
