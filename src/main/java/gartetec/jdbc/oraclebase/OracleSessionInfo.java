package gartetec.jdbc.oraclebase;

import java.nio.charset.StandardCharsets;

/**
 * What identifies a connection's session: the properties it connected with and the database's global name.
 */
public class OracleSessionInfo {

    final BaseConnection connection;

    OracleSessionInfo(BaseConnection connection) {
        this.connection = connection;
    }

    public String getProperty(String name) {
        return connection.properties.getProperty(name);
    }

    public byte[] getGlobalDbName() {
        return connection.implementation.globalDbName.getBytes(StandardCharsets.UTF_8);
    }
}
