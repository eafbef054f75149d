package gartetec.jdbc.oracle.net8;

import java.sql.SQLException;

import gartetec.oracleutil.UtilException;

/**
 * What a reply leaves open after a value is read: close ends the cursor on the server, flush drops the
 * rest of the reply.
 */
public interface Net8Channel {

    void close() throws UtilException, SQLException;

    void flush() throws UtilException, SQLException;
}
