package gartetec.jdbc.db2.drda;

import gartetec.jdbc.db2.DB2Cursor;
import gartetec.jdbc.db2.data.ReleasableData;

/**
 * The state a statement reads and sets on its requests. replyMode: 0 execute or batch, 1 open-query
 * data, 2 prepare and describe, 3 prepare then open in one chain, 4 describe input. lastInChain false
 * keeps the unit of work open after the chain.
 */
public abstract class RequestBase {

    public DrdaTransport transport;
    public SessionContext sessionContext;
    public int replyMode;
    public boolean lastInChain = true;
    public boolean cursorPending;
    public boolean returnValuePresent;
    public boolean countPending;
    public boolean isCall;
    public int pendingResultType;
    public SectionInfo sectionInfo;
    public DB2Cursor activeCursor;
    public ReleasableData pendingStream;
    public TypeMapper typeMapper;
}
