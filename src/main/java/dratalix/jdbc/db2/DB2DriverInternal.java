/*
 * Supplies the connection-opening step for the base driver: when the base driver asks to open a
 * connection, it returns a new DB2ImplConnection built from the properties and base connection.
 */
package dratalix.jdbc.db2;

import java.sql.SQLException;

import gartetec.jdbc.db2.DB2ImplConnection;
import gartetec.jdbc.db2base.BaseConnection;
import gartetec.jdbc.db2base.BaseConnection2;
import gartetec.jdbc.db2base.BaseDriver;
import gartetec.jdbc.db2base.ConnectionProperties;

/**
 * The DB2 driver behind DB2Driver: it connects through DB2ImplConnection.
 */
class DB2DriverInternal extends BaseDriver {

    @Override
    protected BaseConnection2 open(ConnectionProperties properties, BaseConnection connection) throws SQLException {
        return new DB2ImplConnection(properties, connection);
    }
}
