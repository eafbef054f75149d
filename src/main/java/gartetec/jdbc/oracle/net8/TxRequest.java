package gartetec.jdbc.oracle.net8;

import javax.transaction.xa.Xid;

import gartetec.jdbc.oracle.OracleImplConnection;

/**
 * Ends a transaction branch: commit (operation 1), rollback (2), prepare (3), or finish one in doubt (5).
 */
public class TxRequest extends OracleRequest {

    public TxRequest(OracleImplConnection connection) {
        super(2);
    }

    public void init(byte operation, int timeout, int options, byte[] context, Xid xid) {
        set(operation, timeout, options, context, xid);
    }
}
