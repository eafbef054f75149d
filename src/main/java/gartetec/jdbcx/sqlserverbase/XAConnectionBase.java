/*
 * Joins a pooled physical connection to distributed transactions. init must run before
 * getXAResource, because the owner data source makes the resource from the physical connection.
 * That resource is created once and shared by every Resource handed out. Each Resource call points
 * it at the current logical handle and opens it on demand, and close shuts an open resource before
 * the physical connection.
 */
package gartetec.jdbcx.sqlserverbase;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import gartetec.jdbc.sqlserverbase.BaseConnection;

/**
 * A pooled connection that takes part in distributed transactions through its XAResource.
 */
public abstract class XAConnectionBase extends PooledConnectionBase implements XAConnection {

    XAConnectionOwner owner;
    BaseXAResource resource;

    public void init(XAConnectionOwner owner, BaseConnection connection) throws SQLException {
        init(connection);
        this.owner = owner;
    }

    public XAResource getXAResource() throws SQLException {
        if (resource == null) {
            resource = owner.createImplXAResource(connection);
        }
        // A fresh wrapper on each call, all delegating to the same resource.
        return new Resource();
    }

    @Override
    public void close() throws SQLException {
        try {
            if (resource != null && resource.state == 1) {
                resource.close();
            }
        } finally {
            super.close();
        }
    }

    /**
     * The XAResource handed out: each call opens the resource first, if it is not open yet.
     */
    class Resource implements XAResource {

        BaseXAResource open() throws XAException {
            // Set on every call, so the resource follows the logical connection most recently
            // handed out by getConnection; it is null until one has been.
            resource.wrapper = handle;
            if (resource.state == 0) {
                try {
                    resource.open(owner.getLoginTimeout());
                } catch (SQLException e) {
                    // XAResource methods may throw only XAException, so the SQLException is
                    // wrapped: XAER_RMERR marks a resource manager error and the cause keeps the
                    // original.
                    XAException exception = new XAException(e.getMessage());
                    exception.errorCode = XAException.XAER_RMERR;
                    exception.initCause(e);
                    throw exception;
                }
            }
            return resource;
        }

        public void start(Xid xid, int flags) throws XAException { open().start(xid, flags); }
        public void end(Xid xid, int flags) throws XAException { open().end(xid, flags); }
        public int prepare(Xid xid) throws XAException { return open().prepare(xid); }
        public void commit(Xid xid, boolean onePhase) throws XAException { open().commit(xid, onePhase); }
        public void rollback(Xid xid) throws XAException { open().rollback(xid); }
        public void forget(Xid xid) throws XAException { open().forget(xid); }
        public Xid[] recover(int flags) throws XAException { return open().recover(flags); }
        public boolean setTransactionTimeout(int seconds) throws XAException { return open().setTransactionTimeout(seconds); }
        public int getTransactionTimeout() throws XAException { return open().getTransactionTimeout(); }

        public boolean isSameRM(XAResource other) throws XAException {
            // Only another Resource can match, and both are opened so their identifications can be
            // compared.
            return other instanceof Resource
                    && open().getRmIdentification().equals(((Resource) other).open().getRmIdentification());
        }
    }
}
