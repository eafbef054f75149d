package gartetec.jdbc.db2base;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The driver's own errors. Their texts are known by number only: an error carries its number as the
 * vendor code, its SQLSTATE, and a message of the number and the arguments.
 */
public class MessageCatalog {

    public SQLException create(int id) {
        return createWithArgs(id, null, id == 6003 ? "HYC00" : "HY000", id);
    }

    public SQLException create(int id, String[] args) {
        return createWithArgs(id, args, id == 6003 ? "HYC00" : "HY000", id);
    }

    public SQLException createWithArgs(int id, String[] args, String sqlState, int vendorCode) {
        String message = "[" + id + "]" + (args == null ? "" : " " + String.join(", ", args));
        return new SQLException(message, sqlState, vendorCode);
    }

    /**
     * A failure below JDBC; a failed read or write on the connection has SQLSTATE 08S01.
     */
    public SQLException wrap(Exception e) {
        Throwable cause = e.getCause() == null ? e : e.getCause();
        if (cause instanceof SQLException) {
            return (SQLException) cause;
        }
        return new SQLException(cause.getMessage(), cause instanceof IOException ? "08S01" : "HY000", e);
    }

    public SQLException notSupported(String method) {
        return create(6003, new String[] {method});
    }
}
