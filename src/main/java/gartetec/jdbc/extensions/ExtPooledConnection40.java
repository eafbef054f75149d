package gartetec.jdbc.extensions;

import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.sql.PooledConnection;

/**
 * A pooled connection that also creates the JDBC 4.0 objects of its physical connection.
 */
public interface ExtPooledConnection40 extends PooledConnection {

    NClob createNClob() throws SQLException;

    SQLXML createSQLXML() throws SQLException;
}
