package gartetec.jdbc.oracle.net8;

import javax.transaction.xa.Xid;

import gartetec.jdbc.oracle.OracleImplConnection;

/**
 * Attaches the session to a transaction branch (operation 1) or detaches it (operation 2); the reply gives
 * the branch's context.
 */
public class XaRequest extends OracleRequest {

    public XaRequest(OracleImplConnection connection) {
        super(1);
    }

    public void init(byte operation, int timeout, int options, Xid xid) {
        set(operation, timeout, options, null, xid);
    }

    public byte[] getContext() {
        return context;
    }
}
