package gartetec.jdbc.oraclebase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * What a statement runs with on the server: the session, and the output values of its last call, which
 * the session read from the reply and which ensureLoaded hands to the registered parameters.
 */
public class ConnectionContext {

    public final ServerInfo serverInfo;
    final BaseStatement statement;
    /** Per output value: its index (0 when named), its name, its value. */
    public final List<Object[]> outputs = new ArrayList<>();

    ConnectionContext(ServerInfo serverInfo, BaseStatement statement) {
        this.serverInfo = serverInfo;
        this.statement = statement;
    }

    public void ensureLoaded() throws SQLException {
        for (Object[] output : outputs) {
            int index = (Integer) output[0];
            ParamValue param = index > 0 ? statement.params.find(index, 2) : statement.params.find((String) output[1], 2);
            if (param != null) {
                param.setOutput((BaseData) output[2]);
            }
        }
        outputs.clear();
    }
}
