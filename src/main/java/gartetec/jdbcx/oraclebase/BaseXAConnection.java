/*
 * A pooled connection whose XA work goes to a BaseXAResource given at construction. Before each
 * logical connection is handed out, that resource is reset. Each getXAResource call returns a
 * fresh wrapper that forwards to the same shared resource. The wrapper changes only two calls.
 * recover returns the list at the start of a scan and an empty array otherwise, and isSameRM
 * compares resource manager ids.
 */
package gartetec.jdbcx.oraclebase;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import gartetec.jdbc.oraclebase.BaseConnection;

/**
 * A pooled connection that takes part in distributed transactions through its XAResource.
 */
public class BaseXAConnection extends BasePooledConnection implements XAConnection {

    final BaseXAResource resource;

    public BaseXAConnection(BaseConnection connection, BaseXAResource resource) {
        super(connection);
        this.resource = resource;
    }

    /**
     * getConnection runs this after closing the previous handle and before creating the new one,
     * so the XA side is reset for each handout.
     */
    @Override
    void reset() throws SQLException {
        resource.reset();
    }

    public XAResource getXAResource() throws SQLException {
        return new Resource();
    }

    /**
     * The XAResource handed out. The database's side lists every prepared branch on each recover, so a scan
     * gets them at its start (TMSTARTRSCAN) and none after.
     */
    class Resource implements XAResource {

        public void start(Xid xid, int flags) throws XAException { resource.start(xid, flags); }
        public void end(Xid xid, int flags) throws XAException { resource.end(xid, flags); }
        public int prepare(Xid xid) throws XAException { return resource.prepare(xid); }
        public void commit(Xid xid, boolean onePhase) throws XAException { resource.commit(xid, onePhase); }
        public void rollback(Xid xid) throws XAException { resource.rollback(xid); }
        public void forget(Xid xid) throws XAException { resource.forget(xid); }
        public boolean setTransactionTimeout(int seconds) throws XAException { return resource.setTransactionTimeout(seconds); }
        public int getTransactionTimeout() throws XAException { return resource.getTransactionTimeout(); }

        public Xid[] recover(int flags) throws XAException {
            Xid[] xids = resource.recover(flags);
            // Flags TMSTARTRSCAN|TMENDRSCAN return the list, while TMNOFLAGS or TMENDRSCAN alone
            // return an empty array. recover on the resource runs in every case.
            return (flags & TMSTARTRSCAN) != 0 ? xids : new Xid[0];
        }

        public boolean isSameRM(XAResource other) throws XAException {
            return other instanceof Resource
                    && resource.getRmIdentification().equals(((Resource) other).resource().getRmIdentification());
        }

        BaseXAResource resource() {
            return resource;
        }
    }
}
