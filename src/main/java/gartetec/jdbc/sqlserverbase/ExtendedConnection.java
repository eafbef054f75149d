package gartetec.jdbc.sqlserverbase;

import java.sql.Connection;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * The driver's connection with the JDBC 4.0 object factories that pooled connections call.
 */
public interface ExtendedConnection extends Connection {

    NClob createNClob() throws SQLException;

    SQLXML createSQLXML() throws SQLException;
}
