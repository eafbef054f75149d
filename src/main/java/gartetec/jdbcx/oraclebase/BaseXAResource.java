package gartetec.jdbcx.oraclebase;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import gartetec.jdbc.oraclebase.BaseConnection;
import gartetec.jdbc.oraclebase.ExceptionFactory;

/**
 * The database's side of an XA connection's XAResource: the XA calls on the connection it serves
 * (baseConnection). BaseXAConnection hands out the public XAResource that calls it.
 */
public abstract class BaseXAResource {

    protected BaseConnection baseConnection;
    protected int state;
    protected final ExceptionFactory exceptions = new ExceptionFactory();

    /**
     * Called when the pooled connection hands out a new logical connection.
     */
    protected void reset() throws SQLException {
    }

    protected abstract void start(Xid xid, int flags) throws XAException;

    protected abstract void end(Xid xid, int flags) throws XAException;

    protected abstract int prepare(Xid xid) throws XAException;

    protected abstract void commit(Xid xid, boolean onePhase) throws XAException;

    protected abstract void rollback(Xid xid) throws XAException;

    protected abstract void forget(Xid xid) throws XAException;

    protected abstract Xid[] recover(int flags) throws XAException;

    protected abstract boolean setTransactionTimeout(int seconds) throws XAException;

    protected abstract int getTransactionTimeout() throws XAException;

    protected abstract String getRmIdentification() throws XAException;
}
