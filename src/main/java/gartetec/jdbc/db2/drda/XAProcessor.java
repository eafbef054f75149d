package gartetec.jdbc.db2.drda;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.Xid;

import gartetec.db2util.UtilException;
import gartetec.jdbc.db2.DB2ImplConnection;
import gartetec.jdbc.db2base.WarningCollector;
import gartetec.jdbcx.db2.DB2Xid;

/**
 * The XA requests of a connection. Each call writes one SYNCCTL on the connection's writer: SYNCTYPE
 * (start 0x09, end 0x0B, prepare 0x01, commit 0x03, rollback 0x04, recover 0x0C), the XID (format id,
 * the lengths of the global transaction id and of the branch qualifier, 4 bytes each, then the two) and
 * XAFLAGS (the transaction manager's flags; TMONEPHASE for a one-phase commit). flush sends it and reads
 * the SYNCCRD on the resource's own reader: XARETVAL is the return code; a recover's in-doubt list
 * (PRPHRCLST) holds XIDCNT and one XID each. While a branch is started on the connection, its
 * auto-commit is off.
 */
public class XAProcessor implements CodePoints {

    static final int SYNCCTL = 0x1055, SYNCTYPE = 0x1187, XID = 0x1801, XAFLAGS = 0x1903, SYNCCRD = 0x1248,
        XARETVAL = 0x1904, PRPHRCLST = 0x1905;
    static final int TMONEPHASE = 0x40000000;

    public int returnCode;
    public Xid[] recoveredXids = new Xid[0];
    private final DB2ImplConnection connection;
    private final DrdaConnection drdaConnection;
    private final DrdaTransport reader;
    private final SessionContext writer;
    private SQLWarning warning;
    /** The connection's auto-commit before the branch was started; null outside a branch. */
    private Boolean autoCommit;
    /** Whether the last start put the connection into a branch (not one it was in already). */
    private boolean entered;
    private int syncType;

    public XAProcessor(DB2ImplConnection connection, DrdaConnection drdaConnection, DrdaTransport reader,
            SessionContext writer) {
        this.connection = connection;
        this.drdaConnection = drdaConnection;
        this.reader = reader;
        this.writer = writer;
    }

    public void start(Xid xid, int flags) throws SQLException {
        entered = autoCommit == null;
        if (entered) {
            autoCommit = connection.autoCommit;
            connection.autoCommit = false;
        }
        request(0x09, xid, flags);
    }

    public void end(Xid xid, int flags) throws SQLException {
        resumeAutoCommit();
        request(0x0B, xid, flags);
    }

    public void prepare(Xid xid) throws SQLException {
        request(0x01, xid, 0);
    }

    public void commit(Xid xid, boolean onePhase) throws SQLException {
        request(0x03, xid, onePhase ? TMONEPHASE : 0);
    }

    public void rollback(Xid xid) throws SQLException {
        request(0x04, xid, 0);
    }

    public void recover() throws SQLException {
        request(0x0C, null, 0);
    }

    private void request(int type, Xid xid, int flags) {
        syncType = type;
        writer.begin(1, 1, SYNCCTL);
        writer.writeParam(SYNCTYPE, new byte[] {(byte) type});
        if (xid != null) {
            byte[] gtrid = xid.getGlobalTransactionId();
            byte[] bqual = xid.getBranchQualifier();
            writer.writeParam(XID, ByteBuffer.allocate(12 + gtrid.length + bqual.length).putInt(xid.getFormatId())
                    .putInt(gtrid.length).putInt(bqual.length).put(gtrid).put(bqual).array());
        }
        writer.writeParam(XAFLAGS, ByteBuffer.allocate(4).putInt(flags).array());
    }

    private void resumeAutoCommit() {
        if (autoCommit != null) {
            connection.autoCommit = autoCommit;
            connection.uncommittedWork = false;
            autoCommit = null;
        }
    }

    /**
     * Sends the request and reads its reply; the server's error is thrown, its warning kept for
     * handleWarnings. A start that fails leaves the connection where it was.
     */
    public void flush() throws SQLException {
        SQLException error = null;
        returnCode = 0;
        try {
            writer.send();
            do {
                byte[] body = reader.readObject();
                if (reader.codePoint == SYNCCRD) {
                    returnCode = ByteBuffer.wrap(DrdaConnection.params(body).get(XARETVAL)).getInt();
                    byte[] list = DrdaConnection.params(body).get(PRPHRCLST);
                    if (list != null) {
                        recoveredXids = readXids(ByteBuffer.wrap(list));
                    }
                } else if (reader.codePoint == SQLCARD) {
                    Sqlca sqlca = Sqlca.read(new DrdaTransport(body));
                    if (sqlca.isError()) {
                        error = sqlca.toException();
                    } else if (sqlca.sqlcode > 0) {
                        warning = (SQLWarning) sqlca.toException();
                    }
                }
            } while (!reader.chainEnded());
        } catch (UtilException e) {
            error = drdaConnection.exceptionFactory.wrap(e);
        }
        if (syncType == 0x09 && entered && (error != null || returnCode != 0)) {
            resumeAutoCommit();
        }
        if (error != null) {
            throw error;
        }
    }

    /**
     * The XIDs of an in-doubt list, which starts with their count.
     */
    static Xid[] readXids(ByteBuffer in) {
        List<Xid> xids = new ArrayList<>();
        while (in.remaining() >= 4) {
            int end = in.position() + (in.getShort() & 0xFFFF);
            if ((in.getShort() & 0xFFFF) == XID) {
                int formatId = in.getInt();
                byte[] gtrid = new byte[in.getInt()];
                byte[] bqual = new byte[in.getInt()];
                in.get(gtrid).get(bqual);
                xids.add(new DB2Xid(formatId, gtrid, bqual));
            }
            in.position(end);
        }
        return xids.toArray(new Xid[0]);
    }

    public void handleWarnings(WarningCollector warnings) {
        if (warning != null) {
            warnings.addWarning(warning);
            warning = null;
        }
    }
}
