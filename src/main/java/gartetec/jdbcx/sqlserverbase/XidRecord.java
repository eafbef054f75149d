/*
 * Holds the three parts of a transaction branch id as given and returns them through the Xid
 * getters.
 */
package gartetec.jdbcx.sqlserverbase;

import java.io.Serializable;

import javax.transaction.xa.Xid;

/**
 * A transaction branch id read back from the server.
 */
public class XidRecord implements Xid, Serializable {

    private final int formatId;
    private final byte[] globalTransactionId;
    private final byte[] branchQualifier;

    public XidRecord(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
        this.formatId = formatId;
        // The arrays are kept and returned as passed, without copying, so a later change to them
        // by the caller shows in this record.
        this.globalTransactionId = globalTransactionId;
        this.branchQualifier = branchQualifier;
    }

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        return globalTransactionId;
    }

    public byte[] getBranchQualifier() {
        return branchQualifier;
    }
}
