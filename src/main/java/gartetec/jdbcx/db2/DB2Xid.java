package gartetec.jdbcx.db2;

import javax.transaction.xa.Xid;

/**
 * An xid as the DRDA requests carry it: format id, global transaction id and branch qualifier.
 */
public class DB2Xid implements Xid {

    private final int formatId;
    private final byte[] globalTransactionId;
    private final byte[] branchQualifier;

    public DB2Xid(Xid xid) {
        this(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    public DB2Xid(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
        this.formatId = formatId;
        this.globalTransactionId = globalTransactionId;
        this.branchQualifier = branchQualifier;
    }

    public int getFormatId() { return formatId; }
    public byte[] getGlobalTransactionId() { return globalTransactionId; }
    public byte[] getBranchQualifier() { return branchQualifier; }
}
