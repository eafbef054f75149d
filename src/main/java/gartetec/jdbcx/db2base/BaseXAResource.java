/*
 * Wraps a database's XA operations so that each call through front first makes sure the resource
 * is open. Front forwards every XAResource method except isSameRM, through opened(), to the
 * matching abstract method of its enclosing resource. opened() calls open once and maps its
 * SQLException to an XAException. The abstract methods are protected, so code outside the package
 * and its subclasses reaches them through front.
 */
package gartetec.jdbcx.db2base;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The database's side of an XA connection's XAResource. The XAResource that the connection hands out
 * (front) opens it on first use.
 */
public abstract class BaseXAResource {

    /**
     * Set only after open succeeds, so a failed open is tried again on the next call.
     */
    private boolean opened;

    /**
     * Runs before the first call reaches the operations below; once it has succeeded it is not
     * called again.
     */
    protected abstract void open() throws SQLException;

    protected abstract void start(Xid xid, int flags) throws XAException;

    protected abstract void end(Xid xid, int flags) throws XAException;

    protected abstract int prepare(Xid xid) throws XAException;

    protected abstract void commit(Xid xid, boolean onePhase) throws XAException;

    protected abstract void rollback(Xid xid) throws XAException;

    protected abstract void forget(Xid xid) throws XAException;

    protected abstract Xid[] recover(int flag) throws XAException;

    protected abstract boolean setTransactionTimeout(int seconds) throws XAException;

    protected abstract int getTransactionTimeout() throws XAException;

    protected abstract String getRmIdentification() throws XAException;

    /**
     * Example: open throws an SQLException with message m, and the caller of front.start gets an
     * XAException with message m and errorCode XAER_RMERR, without the SQLException attached as
     * cause.
     */
    BaseXAResource opened() throws XAException {
        if (!opened) {
            try {
                open();
                opened = true;
            } catch (SQLException e) {
                XAException exception = new XAException(e.getMessage());
                exception.errorCode = XAException.XAER_RMERR;
                throw exception;
            }
        }
        return this;
    }

    /**
     * The XAResource of the XA connection.
     */
    public final XAResource front = new Front();

    class Front implements XAResource {
        public void start(Xid xid, int flags) throws XAException { opened().start(xid, flags); }
        public void end(Xid xid, int flags) throws XAException { opened().end(xid, flags); }
        public int prepare(Xid xid) throws XAException { return opened().prepare(xid); }
        public void commit(Xid xid, boolean onePhase) throws XAException { opened().commit(xid, onePhase); }
        public void rollback(Xid xid) throws XAException { opened().rollback(xid); }
        public void forget(Xid xid) throws XAException { opened().forget(xid); }
        public Xid[] recover(int flag) throws XAException { return opened().recover(flag); }
        public boolean setTransactionTimeout(int seconds) throws XAException { return opened().setTransactionTimeout(seconds); }
        public int getTransactionTimeout() throws XAException { return opened().getTransactionTimeout(); }

        /**
         * Lets isSameRM reach the resource behind another Front.
         */
        BaseXAResource resource() {
            return BaseXAResource.this;
        }

        /**
         * Two resources are of the same resource manager when their identifications are equal.
         */
        public boolean isSameRM(XAResource other) throws XAException {
            // getRmIdentification here is the enclosing resource's. Neither side is opened to
            // answer it, and any XAResource that is not a Front gives false.
            return other instanceof Front
                    && getRmIdentification().equals(((Front) other).resource().getRmIdentification());
        }
    }
}
