package gartetec.jdbc.db2.drda;

import java.sql.SQLException;
import java.util.Vector;

import gartetec.jdbc.db2.DB2ImplConnection;
import gartetec.jdbc.db2.DB2StatementImpl;
import gartetec.jdbc.db2base.Conversion;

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
    private int rows;

    public CursorRequest(DB2ImplConnection implConnection, DrdaConnection drdaConnection, DrdaTransport transport,
            SessionContext sessionContext, DB2StatementImpl statement, SectionInfo sectionInfo) {
        super(implConnection, drdaConnection, transport, sessionContext, sectionInfo);
        this.statement = statement;
    }

    /**
     * Drops the commands not sent; while the server runs a chain of the connection (which runs one
     * at a time), interrupts it.
     */
    public void cancelPending() throws SQLException {
        reset();
        if (drdaConnection.running != null) {
            drdaConnection.interrupt();
        }
    }

    /**
     * Executes the prepared statement with the parameters set last; in a batch each execute is the
     * next row.
     */
    public void addExecute(int correlator, boolean allRowsInOne, Vector batchParamSets) {
        add(EXCSQLSTT, null, false, rows++);
    }

    @Override
    protected int functionId() {
        return statement.functionId;
    }

    @Override
    public void reset() {
        super.reset();
        rows = 0;
    }

    /**
     * A batch keeps each row's count; a row that failed and those after it count -3.
     */
    @Override
    protected void replied(Command command, int count) {
        if (inBatch && updateCounts != null && command.row < updateCounts.length) {
            updateCounts[command.row] = count;
            completedCount++;
        }
    }

    @Override
    public void process(Conversion context) throws SQLException {
        try {
            super.process(context);
        } catch (SQLException e) {
            for (int i = completedCount; inBatch && updateCounts != null && i < updateCounts.length; i++) {
                updateCounts[i] = -3;
            }
            throw e;
        }
    }

    public void addExecuteImmediate(String sql, int row) {
        add(EXCSQLIMM, sql, false, row);
    }

    public void addSetStatement(String sql, int row) {
        add(EXCSQLSET, sql, false, row);
    }
}
