package gartetec.jdbc.db2.drda;

import gartetec.jdbc.db2.DB2ImplConnection;
import gartetec.jdbc.db2base.Conversion;

/**
 * Prepares and opens queries.
 */
public class ExecRequest extends DrdaRequest {

    public boolean statementChanged;

    public ExecRequest(DB2ImplConnection implConnection, DrdaConnection drdaConnection, DrdaTransport transport,
            SessionContext sessionContext, SectionInfo sectionInfo) {
        super(implConnection, drdaConnection, transport, sessionContext, sectionInfo);
    }

    /**
     * Opens the prepared query with the parameters; the server sends all its rows.
     */
    public void addOpenQuery(Conversion context, boolean scrollable, short correlator) {
        add(OPNQRY, null, false, 0);
        statementChanged = false;
    }
}
