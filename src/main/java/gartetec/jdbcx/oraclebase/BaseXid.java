/*
 * Holds the three parts of a transaction branch id and compares them by value, so it matches any
 * Xid with the same format id and equal byte contents. hashCode combines the same three parts.
 */
package gartetec.jdbcx.oraclebase;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * A transaction branch's id: format, global transaction id and branch qualifier; equal to any Xid with the
 * same three.
 */
public class BaseXid implements Serializable {

    protected int formatId;
    protected byte[] globalTransactionId;
    protected byte[] branchQualifier;

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        return globalTransactionId;
    }

    public byte[] getBranchQualifier() {
        return branchQualifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Xid && ((Xid) other).getFormatId() == formatId
                && Arrays.equals(((Xid) other).getGlobalTransactionId(), globalTransactionId)
                && Arrays.equals(((Xid) other).getBranchQualifier(), branchQualifier);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode gives 0 for a null array, so an id with unset parts still hashes without
        // error.
        return formatId * 31 + Arrays.hashCode(globalTransactionId) * 17 + Arrays.hashCode(branchQualifier);
    }
}
