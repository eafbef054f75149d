package gartetec.jdbcx.oracle;

import java.io.Serializable;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import gartetec.jdbcx.oraclebase.BaseXid;

/**
 * Oracle implementation of the Xid.
 *
 */
public class OracleXid extends BaseXid
    implements Serializable, Xid
{
    private static String
        footprint = "$Revision: #1 $";

    // Transaction Context.
    private byte[]
	txctx;

    private int
	state;

    /**
     * Constructor.
     *
     * @param format Format Id.
     * @param gt Global Transaction Id.
     * @param br branch id.
     */

    public OracleXid (int format, byte[] gt, byte[] br)
	throws XAException
    {
	// Used by recover; the transaction context is null.
	this (format, gt, br, null);
    }

    /**
     * Constructor.
     *
     * @param format Format Id.
     * @param gt Global Transaction Id.
     * @param br branch id.
     * @param txctx Transaction contexts.
     */

    OracleXid (int format, byte[] gt, byte[] br, byte[] txctx)
	throws XAException
    {
	// The arrays are kept as passed, not copied, so later changes by the caller show through.
	globalTransactionId = gt;
	branchQualifier = br;
	this.txctx = txctx;
	formatId = format;

	// Every new instance starts in state 0.
	state = 0;
    }

}
