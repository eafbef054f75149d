package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsConnection;
import gartetec.jdbc.sqlserverbase.ErrorFactory;
import gartetec.sqlserverutil.LongList;

/**
 * Asks the server for the types of a statement's parameters and fixes the parameter metadata.
 */
public class SqlAnalyzer {

    final ErrorFactory errorFactory;
    final TdsConnection tdsConnection;
    final SessionState sessionState;
    final TdsTypeInfo typeInfo;
    final String sql;
    final LongList parameterMetadata;
    final boolean rpc;

    public SqlAnalyzer(ErrorFactory errorFactory, TdsConnection tdsConnection, SessionState sessionState,
            TdsTypeInfo typeInfo, String sql, LongList parameterMetadata, boolean rpc) {
        this.errorFactory = errorFactory;
        this.tdsConnection = tdsConnection;
        this.sessionState = sessionState;
        this.typeInfo = typeInfo;
        this.sql = sql;
        this.parameterMetadata = parameterMetadata;
        this.rpc = rpc;
    }

    public void analyze() throws SQLException {
        throw errorFactory.createException(6003, new String[] {"SqlAnalyzer.analyze"});
    }
}
