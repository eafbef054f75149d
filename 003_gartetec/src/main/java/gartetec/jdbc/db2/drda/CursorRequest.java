package gartetec.jdbc.db2.drda;

import java.util.Vector;

import gartetec.jdbc.db2.DB2ImplConnection;
import gartetec.jdbc.db2.DB2StatementImpl;

/**
 * Executes statements: prepared ones with their parameters, immediate ones, and procedure calls.
 */
public class CursorRequest extends DrdaRequest {

    public int[] updateCounts;
    public int completedCount;
    public boolean inBatch;
    public boolean batchComplete;
    public boolean reuseDescriptors;
    public boolean useIterator;
    public boolean prepareSent;
    public String procedureName;
    public SectionInfo secondarySection;
    final DB2StatementImpl statement;

    public CursorRequest(DB2ImplConnection implConnection, DrdaConnection drdaConnection, DrdaTransport transport,
            SessionContext sessionContext, DB2StatementImpl statement, SectionInfo sectionInfo) {
        super(implConnection, drdaConnection, transport, sessionContext, sectionInfo);
        this.statement = statement;
    }

    /**
     * Drops the commands not sent.
     */
    public void cancelPending() {
        reset();
    }

    public void addExecute(int correlator, boolean allRowsInOne, Vector batchParamSets) {
        add(EXCSQLSTT, null, false, 0);
    }

    public void addExecuteImmediate(String sql, int row) {
        add(EXCSQLIMM, sql, false, row);
    }

    public void addSetStatement(String sql, int row) {
        add(EXCSQLSET, sql, false, row);
    }
}
