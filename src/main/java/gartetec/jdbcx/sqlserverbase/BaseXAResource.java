package gartetec.jdbcx.sqlserverbase;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.ErrorFactory;

/**
 * The database's side of an XA connection's XAResource: the XA calls on the connection it serves
 * (sourceConnection). The XAResource that the connection hands out opens it on first use (state 1).
 */
public abstract class BaseXAResource {

    protected BaseConnection sourceConnection;
    protected int state;
    protected final ErrorFactory exceptions = new ErrorFactory();

    /**
     * The logical connection handed out last, if any.
     */
    protected LogicalConnection wrapper;

    protected abstract boolean recoverReturnsAllXidsAtOnce();

    protected abstract void open(int timeoutSeconds) throws SQLException;

    protected abstract void close() throws SQLException;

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
