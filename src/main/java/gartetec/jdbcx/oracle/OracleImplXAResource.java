package gartetec.jdbcx.oracle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import gartetec.jdbc.oracle.OracleImplConnection;
import gartetec.jdbc.oracle.net8.CleanupRequest;
import gartetec.jdbc.oracle.net8.Net8Transport;
import gartetec.jdbc.oracle.net8.OracleResponse;
import gartetec.jdbc.oracle.net8.TxRequest;
import gartetec.jdbc.oracle.net8.XaRequest;
import gartetec.jdbc.oraclebase.BaseConnection;
import gartetec.jdbc.oraclebase.OracleSessionInfo;
import gartetec.jdbcx.oraclebase.BaseXAResource;
import gartetec.oracleutil.OracleHexUtil;

/**
 * Oracle specific code for managing standard distributed transaction (XA)
 * connections.
 *
 */
public class OracleImplXAResource extends BaseXAResource
{
    /**
     * Marker string only; nothing in this class reads it.
     */
    private static String
        footprint = "$Revision: #1 $";

    OracleImplConnection
        connection;

    OracleResponse
        response;

    XaRequest
        xaRequest;

    TxRequest
        txRequest;

    CleanupRequest
        cleanupRequest;

    Net8Transport
        transport;

    OracleSessionInfo
        sessionInfo;

    int
        timeout;

    /**
     * Branch this connection is working on between start and end. It stays set while another
     * branch is suspended, so prepare, commit, rollback and forget can suspend and then resume it.
     */
    Xid
        currentXid = null;

    /**
     * While true, nested start and end calls leave currentXid, autocommit and status errors alone;
     * autoCommitSaved holds the autocommit value from before the branch began.
     */
    boolean
        branchSwitching = false,
	autoCommitSaved;

    /**
     * Branches suspended through end with TMSUSPEND; start with TMRESUME removes them.
     */
    Vector
        suspendedXids = new Vector();

    /**
     * Server context from the last start that got past checkResponse. It stays null until then and
     * is sent with every later TxRequest.
     */
    private byte[]
        context;

    /**
     * Constructor.
     *
     * @param bc
     * 		The base connection.
     */
    public OracleImplXAResource (BaseConnection bc)
    {
	baseConnection = bc;
	sessionInfo = bc.getSessionInfo ();
	// Default timeout in seconds; 0 is also accepted by setTransactionTimeout.
	timeout = 60;
	state = 0;
	connection = (OracleImplConnection)bc.implementation;
        response = new OracleResponse (connection);
        transport = new Net8Transport (connection);
        xaRequest = new XaRequest (connection);
        txRequest = new TxRequest
	    ((OracleImplConnection)bc.implementation);
        cleanupRequest = new CleanupRequest ();
    }

    /**
     * Disables auto-commit again while a transaction branch is active.
     */
    protected void reset () throws SQLException
    {
	// Autocommit is forced off only while a branch is associated.
	if (currentXid == null)
	    return;

	disableAutoCommit ();
    }

    /**
     * Starts work on behalf of a transaction branch.  To start a new branch,
     * set flags to TMNOFLAGS or TMJOIN.  To re-start a suspended branch, set
     * flags to TMRESUME.
     *
     * @param xid
     *          A globally unique identifier for the XA transaction branch.
     * @param flags
     *          either TMRESUME, TMNOFLAGS, or TMJOIN.
     * @exception XAException
     *          Thrown if start failed.
     */
    protected void start (Xid xid, int flags)
	throws XAException
    {
    synchronized (baseConnection) {
        // Besides the three named flags, any value with bit 2 set passes; the switch then leaves
        // options at 0.
        if (flags != XAResource.TMNOFLAGS
            && flags != XAResource.TMRESUME
            && flags != XAResource.TMJOIN
            && (flags & 2) != 2)
            throw createError (1);

	// Autocommit goes off before the request, and is turned back on if the request fails.
	disableAutoCommit ();

        try {
	    int options = 0;

	    switch (flags) {
	      case XAResource.TMNOFLAGS:
		options = 1;
	        break;

	      case XAResource.TMRESUME:
	      case XAResource.TMJOIN:
		options = 4;
	        break;

	    }

	    xaRequest.init ((byte) 1,
			      timeout,
			      options,
			      xid);
            transport.write (xaRequest);
            transport.flush ();
            transport.receive ();
            connection.readResponse (xaRequest, response);

            checkResponse ();
	    context = xaRequest.getContext ();
	    setCurrentXid (xid);
        }
        catch (SQLException ex) {
            restoreAutoCommit ();

            // Only SQLState class 08 becomes XAER_RMFAIL. Other SQLExceptions fall through to the
            // status check below.
            if (ex.getSQLState ().regionMatches
                (false, 0, "08", 0, 2)) {
                XAException exception =
                    new XAException (ex.getMessage ());
                exception.errorCode = XAException.XAER_RMFAIL;

                throw exception;
            }
        }
        catch (XAException ex) {
            restoreAutoCommit ();
            throw ex;
        }

        if (flags == XAResource.TMRESUME)
            suspendedXids.remove (xid);

        // During a branch switch the server status is not thrown, so the outer prepare, commit or
        // rollback continues and judges its own result.
        if (branchSwitching)
            return;

        if (xaRequest.status != 0) {
            restoreAutoCommit ();
            throwOracleError (xaRequest.status);
        }
    }
    }

    /**
     * Ends work on behalf of a transaction branch.  The flags define the
     * desired state for the branch upon return.  To end a normal work unit,
     * just set flags to TMSUCCESS.  If the work unit failed, set flags to
     * TMFAIL.  To suspend a work unit, set flags to TMSUSPEND.
     *
     * @param xid
     *          A globally unique identifier for the XA transaction branch.
     * @param flags
     *          either TMSUCCESS, TMFAIL, or TMSUSPEND.
     * @exception XAException
     *          Thrown if end failed.
     */
    protected void end (Xid xid, int flags)
	throws XAException
    {
    synchronized (baseConnection) {
        if (flags != XAResource.TMSUCCESS
            && flags != XAResource.TMFAIL
            && flags != XAResource.TMSUSPEND
            && (flags & 2) != 2)
            throw createError (1);

        try {
	    // Ending a suspended branch with success or failure first resumes it; that nested start
	    // also drops it from suspendedXids.
	    if ((flags == XAResource.TMFAIL || flags == XAResource.TMSUCCESS) &&
		suspendedXids.contains (xid))
		start (xid, XAResource.TMRESUME);

	    // Cleared before the request is sent, and only when xid matches the current branch.
	    clearCurrentXid (xid);

	    int options = 0;

	    switch (flags) {
	      case XAResource.TMSUCCESS:
		options = 0;
		break;

	      case XAResource.TMSUSPEND:
	      case XAResource.TMFAIL:
		options = 4;
		break;

	     }

	    xaRequest.init ((byte) 2,
			      timeout,
			      options,
			      xid);
            transport.write (xaRequest);
            transport.flush ();
            transport.receive ();
            connection.readResponse (xaRequest, response);
            checkResponse ();
        }
        catch (SQLException ex) {
            if (ex.getSQLState ().regionMatches
                (false, 0, "08", 0, 2)) {
                XAException exception =
                    new XAException (ex.getMessage ());
                exception.errorCode = XAException.XAER_RMFAIL;

                throw exception;
            }
        }

	if (branchSwitching)
	    return;

        if (xaRequest.status != 0)
            throwOracleError (xaRequest.status);

        // Reached only when the end succeeded outside a branch switch; autocommit is back on only
        // if it was on before start.
        restoreAutoCommit ();

	// Added last, so a failed suspend is not recorded.
	if (flags == XAResource.TMSUSPEND)
	    suspendedXids.add (xid);
    }
    }

    /**
     * Prepares an XA transaction to be committed.  If the resource manager
     * cannot make itself ready to commit this transaction branch then it should
     * throw exception.  Otherwise, it should prepare all resources updated by
     * this transaction branch so that they are recoverable and cannot be rolled
     * back.
     *
     * @param xid
     *          A valid XA transaction branch identifier.
     * @exception XAException
     *          Thrown if prepare failed.
     */
    protected int prepare (Xid xid)
	throws XAException
    {
    synchronized (baseConnection) {
        try {
	    // If another branch is active it is suspended for this request and resumed afterwards.
	    endOtherBranch (xid);
            txRequest.init
		((byte) 3,
		 timeout,
		 0,
		 context,
		 xid);
            transport.write (txRequest);
            transport.flush ();
            transport.receive ();
            connection.readResponse (txRequest, response);
            checkResponse ();
        }
        catch (SQLException ex) {
            if (ex.getSQLState ().regionMatches
                (false, 0, "08", 0, 2)) {
                XAException exception =
                    new XAException (ex.getMessage ());
                exception.errorCode = XAException.XAER_RMFAIL;

                throw exception;
            }
	}
	finally {
	    resumeOtherBranch (xid);
	}

        // Status 24767 is reported as XA_RDONLY here and also by throwOracleError; status 4 is
        // treated the same.
        if (txRequest.status == 24767 ||
            txRequest.status == 4)
            return XAResource.XA_RDONLY;
        else if (txRequest.status == 1)
            return XAResource.XA_OK;
        else if (txRequest.status != 0)
            throwOracleError (txRequest.status);

	return XAResource.XA_OK;
    }
    }

    /**
     * Makes a prepared work unit permanent.
     *
     * @param xid
     *          A globally unique identifier for the XA transaction branch.
     * @param onePhase
     *          If true the prepare phase can be ignored.
     * @exception XAException
     *          Thrown if commit failed.
     */
    protected void commit (Xid xid, boolean onePhase)
	throws XAException
    {
    synchronized (baseConnection) {
	boolean
	    clientCalledForget = false;

        try {
	    endOtherBranch (xid);

	    int options =
		onePhase ? 4
		: 2;
            txRequest.init
		((byte) 1,
		 timeout,
		 options,
		 context,
		 xid);

            transport.write (txRequest);
            transport.flush ();
            transport.receive ();
            connection.readResponse (txRequest, response);
            // throwOracleError maps 24756 to XAER_NOTA. If the branch is still listed as pending,
            // a type 5 request and then a cleanup request are sent instead of failing at once.
            if (response.errorNumber == 24756 &&
		isInDoubt (xid)) {
        	txRequest.init
		    ((byte) 5,
		     timeout,
		     3,
		     context,
		     xid);

		transport.write (txRequest);
		transport.flush ();
		transport.receive ();
		connection.readResponse (txRequest, response);
		// Set before the result is known, so status 3 counts as success even when this request
		// reports an error.
		clientCalledForget = true;
		if (response.errorNumber == 0) {

		    // Cleanup some server stuff.
		    transport.write (cleanupRequest);
		    transport.flush ();
		    transport.receive ();
		    connection.readResponse
			(cleanupRequest, response);

		}
	    }
            // The response object is reused, so this checks the last reply received: commit, type
            // 5 or cleanup.
            checkResponse ();
        }
        catch (SQLException ex) {
            if (ex.getSQLState ().regionMatches
                (false, 0, "08", 0, 2)) {
                XAException exception =
                    new XAException (ex.getMessage ());
                exception.errorCode = XAException.XAER_RMFAIL;

                throw exception;
            }
	}
	finally {
	    resumeOtherBranch (xid);
	}

	if (onePhase) {
	    // && binds tighter than ||, so status 3 needs clientCalledForget while 2 and 4 do not. For
	    // two-phase, 5 is accepted on its own.
	    if (txRequest.status == 2
		|| txRequest.status == 4
		|| txRequest.status == 3
		&& clientCalledForget)
		return;
	} else if (txRequest.status == 5
	    || txRequest.status == 3
	    && clientCalledForget)
	    return;

        if (txRequest.status != 0)
            throwOracleError (txRequest.status);
    }
    }

    /**
     * Rolls back a transaction's work.
     *
     * @param  xid  A globally unique identifier for the XA transaction branch.
     * @exception XAException
     *          Thrown if rollback failed.
     */
    protected void rollback (Xid xid)
	throws XAException
    {
    synchronized (baseConnection) {
        try {
	    endOtherBranch (xid);

            txRequest.init
		((byte) 2,
		 timeout,
		 3,
		 context,
		 xid);
            transport.write (txRequest);
            transport.flush ();
            transport.receive ();
            connection.readResponse (txRequest, response);
            // Same handling as in commit, but the follow-up uses option 0 and no flag is recorded.
            if (response.errorNumber == 24756 &&
		isInDoubt (xid)) {

	        // Unregister as this transaction will terminate.
        	txRequest.init
		    ((byte) 5,
		     timeout,
		     0,
		     context,
		     xid);

        	transport.write (txRequest);
        	transport.flush ();
        	transport.receive ();
		connection.readResponse (txRequest, response);
		if (response.errorNumber == 0) {

		    // Cleanup some server stuff.
        	    transport.write (cleanupRequest);
        	    transport.flush ();
        	    transport.receive ();
        	    connection.readResponse
			(cleanupRequest, response);

		}
	    }
            checkResponse ();
        }
        catch (SQLException ex) {
            if (ex.getSQLState ().regionMatches
                (false, 0, "08", 0, 2)) {
                XAException exception =
                    new XAException (ex.getMessage ());
                exception.errorCode = XAException.XAER_RMFAIL;

                throw exception;
            }
	}
	finally {
	    resumeOtherBranch (xid);
	}

        if (txRequest.status == 3)
            return;
        else if (txRequest.status != 0)
            throwOracleError (txRequest.status);
    }
    }

    /**
     * Forgets a prepared transaction, dissasociates resource.
     *
     * @param  xid  A globally unique identifier for the XA transaction branch.
     * @exception XAException
     *          Thrown if forget failed.
     */
    protected void forget (Xid xid)
	throws XAException
    {
    synchronized (baseConnection) {
        try {
	    endOtherBranch (xid);

            xaRequest.init
		((byte) 1,
		 timeout,
		 4,
		 xid);
            transport.write (xaRequest);
            transport.flush ();
            transport.receive ();
            connection.readResponse (xaRequest, response);
            checkResponse ();

            txRequest.init
		((byte) 5,
		 timeout,
		 2,
	         context,
		 xid);

            transport.write (txRequest);
            transport.flush ();
            transport.receive ();
            connection.readResponse (txRequest, response);
            checkResponse ();

	    // The cleanup runs only for status 5, before the other branch is resumed.
	    if (txRequest.status == 5) {

	        transport.write (cleanupRequest);
        	transport.flush ();
        	transport.receive ();
        	connection.readResponse (cleanupRequest, response);

	    }
        }
        catch (SQLException ex) {
            if (ex.getSQLState ().regionMatches
                (false, 0, "08", 0, 2)) {
                XAException exception =
                    new XAException (ex.getMessage ());
                exception.errorCode = XAException.XAER_RMFAIL;

                throw exception;
            }
	    throw createXAException (0, ex.getMessage ());
	}
	finally {
	    resumeOtherBranch (xid);
	}
    }
    }

    /**
     * Recover the XA transaction Xids that are in prepared state.
     *
     * @param flag
     *          Recovery scan flag: TMNOFLAGS, TMSTARTRSCAN or TMENDRSCAN.
     * @exception XAException
     *          Thrown if recovery failed.
     */
    protected Xid[] recover (int flag)
	throws XAException
    {
	int
	    pending = 0;

	Xid[]
	    xids = null;

        // The scan flag only passes validation; every call returns the full pending list.
        if (flag != XAResource.TMNOFLAGS
	    && (flag & XAResource.TMSTARTRSCAN) != XAResource.TMSTARTRSCAN
	    && (flag & XAResource.TMENDRSCAN) != XAResource.TMENDRSCAN) throw createError (1);

        try {
	    java.sql.ResultSet
		rs;

	    Statement
		st = baseConnection.createStatement ();

	    rs = st.executeQuery("SELECT count (*) FROM SYS.DBA_PENDING_TRANSACTIONS");
	    rs.next ();
	    pending = rs.getInt (1);
	    rs.close ();

	    // Sized from the first query. The loop stops at that count if rows were added in between;
	    // if rows vanished, the trailing slots stay null.
	    xids = new Xid[pending];

	    // No pending rows gives an empty array, never null.
	    if (pending == 0) {
		st.close ();
		return xids;
	    }

	    int
		n = 0;

	    rs = st.executeQuery (
		"SELECT formatid, globalid, branchid FROM " +
		"SYS.DBA_PENDING_TRANSACTIONS");
	    while (rs.next ()) {
		int
		    i = rs.getInt (1);

		byte[]
		    gt = rs.getBytes (2),
		    br = rs.getBytes (3);

		xids[n] = new OracleXid (i, gt, br);

		if (++n == pending)
		    break;

	    }

	    rs.close ();
	    st.close ();
        }
        catch (SQLException ex) {
    	    // Reason 0 falls to the default case: XAER_RMERR carrying the SQL message.
    	    throw createXAException (0, ex.getMessage ());
        }

	return xids;
    }

    /**
     * Tells whether the transaction is listed in SYS.DBA_2PC_PENDING.
     */
    final boolean isInDoubt (Xid xid)
    {
	int
	    pending = 0;

	try {
	    java.sql.ResultSet
		rs;

	    StringBuilder
		sb;

	    byte[]
		b;

	    Statement
		st = baseConnection.createStatement ();

	    // Key is formatId, a dot, then the global id as uppercase hex. With formatId 7, bytes 0x0a
	    // 0xff and two hex digits per byte, the key is "7.0AFF".
	    sb = new StringBuilder (xid.getFormatId () + ".");

	    b = xid.getGlobalTransactionId ();
	    for (int i=0; i<b.length; i++)
		sb.append (OracleHexUtil.toHex(b[i]).toUpperCase ());

	    String
		sqlCount =
			"SELECT count (*) " +
				"FROM SYS.DBA_2PC_PENDING " +
				"WHERE GLOBAL_TRAN_ID = '" + sb + "'";

	    rs = st.executeQuery(sqlCount);
	    rs.next ();
	    pending = rs.getInt (1);
	    rs.close ();
	    st.close ();

	    // Any SQLException also ends in false.
	    if (pending != 0)
		return true;
	}
	catch (SQLException ex) { }

	return false;
    }

    final void disableAutoCommit ()
    {
	// Skipped during a branch switch so the nested start cannot overwrite autoCommitSaved of the
	// suspended branch.
	if (branchSwitching)
	    return;

	try {
	    autoCommitSaved = baseConnection.getAutoCommit ();
	    if (autoCommitSaved)
		baseConnection.setAutoCommit (false);
	}
	catch (SQLException ex){ }
    }

    final void restoreAutoCommit ()
    {
	// Turns autocommit on only if it was on when the branch started.
	if (! branchSwitching && autoCommitSaved) {
	    try {
		baseConnection.setAutoCommit (true);
	    }
	    catch (SQLException ex) { }
	}
    }

    final void setCurrentXid (Xid xid)
    {
	// Kept unchanged during a branch switch; otherwise the nested end would clear currentXid and
	// resumeOtherBranch would find nothing to resume.
	if (branchSwitching)
	    return;

	currentXid = xid;
    }

    final void clearCurrentXid (Xid xid)
    {
	if (branchSwitching)
	    return;

	if (currentXid == null || ! currentXid.equals (xid))
	    return;

	currentXid = null;
    }

    /**
     * Suspends the current branch if it differs from the given one.
     */
    final void endOtherBranch (Xid xid)
	throws XAException
    {
	if (currentXid == null || currentXid.equals (xid))
	    return;

	// The flag makes the nested end skip its state updates and status errors.
	branchSwitching = true;
	try {
	    end (currentXid, XAResource.TMSUSPEND);
	}
	finally {
	    branchSwitching = false;
	}
    }

    /**
     * Resumes the current branch if it differs from the given one.
     */
    final void resumeOtherBranch (Xid xid)
	throws XAException
    {
	if (currentXid == null || currentXid.equals (xid))
	    return;

	// Resumes the branch suspended by endOtherBranch; currentXid still names it because of the
	// flag.
	branchSwitching = true;
	try {
	    start (currentXid, XAResource.TMRESUME);
	}
	finally {
	    branchSwitching = false;
	}
    }

    /**
     * Sets transaction timeout.
     *
     * @param  seconds  timeout time in seconds
     * @return  success or failure
     * @exception XAException
     *          Thrown if the timeout is negative.
     */
    protected boolean setTransactionTimeout (int seconds)
	throws XAException
    {
	if (seconds < 0)
	    throw createError (5);

	timeout = seconds;

	return true;
    }

    /**
     * Gets the current transaction timeout.  Default timeout is 60 seconds.
     *
     * @return timeout time in seconds
     */
    protected int getTransactionTimeout ()
	throws XAException
    {
	return timeout;
    }

    /**
     * Returns an identifier of the resource manager instance used to associate
     * exceptions with the corresponding resource manager instances.
     *
     * @return The Resource Manager identification.
     * @exception XAException
     *          Thrown if getRmIdentification failed.
     */
    protected String getRmIdentification ()
	throws XAException
    {
	String
	    serverName = sessionInfo.getProperty ("serverName"),
	    portNumber = sessionInfo.getProperty ("portNumber"),
	    sid = sessionInfo.getProperty ("SID"),
	    globalDbName = new String (sessionInfo.getGlobalDbName ());

	// Properties that are not set appear as the text "null". For example "dbhost_1521_S1_g1".
	return serverName + "_" + portNumber + "_" + sid + "_" +
	       globalDbName;
    }

    /**
     * Throws if the last server response carries an error.
     */
    final void checkResponse ()
	throws XAException, SQLException
    {
	if (response.errorNumber == 0)
	    return;

	// These four numbers become XAExceptions through throwOracleError. Any other error is thrown
	// as SQLException 6001, which callers convert only for SQLState class 08.
	if (response.errorNumber == 2091 ||
	    response.errorNumber == 24756 ||
	    response.errorNumber == 24757 ||
	    response.errorNumber == 24776) {
	    throwOracleError (response.errorNumber);
	} else {
	    String[]
		args = new String[1];

	    args[0] = response.errorText;
	    throw connection.baseConnection.getExceptions().error
		(6001, args,
		 response.getErrorDetail (), response.errorNumber);
	}
    }

    /**
     * Maps an Oracle error number to an XA error code and throws it.
     */
    final void throwOracleError (int errorNum)
	throws XAException
    {
	int
	    resultCode = XAException.XAER_RMERR;

	XAException
	    exception = null;

	// Only the low 16 bits select the code, so 0x10000 + 2091 maps like 2091. The message still
	// shows the full number, and unlisted numbers give XAER_RMERR.
	switch (errorNum & 0xFFFF) {
	    case 2091 :
		resultCode = XAException.XA_RBROLLBACK;
		break;
	    case 3113 :
	    case 3114 :
		resultCode = XAException.XAER_RMFAIL;
		break;
	    case 24756 :
		resultCode = XAException.XAER_NOTA;
		break;
	    case 24757 :
		resultCode = XAException.XAER_DUPID;
		break;
	    case 24763 :
	    case 24769 :
	    case 24770 :
	    case 24776 :
		resultCode = XAException.XAER_PROTO;
		break;
	    case 24764 :
		resultCode = XAException.XA_HEURCOM;
		break;
	    case 24765 :
		resultCode = XAException.XA_HEURRB;
		break;
	    case 24766 :
		resultCode = XAException.XA_HEURMIX;
		break;
	    case 24767 :
		resultCode = XAException.XA_RDONLY;
		break;
	    case 25351 :
		resultCode = XAException.XA_RETRY;
		break;
	}

	String[]
	    args = { Integer.toString (errorNum) };
	exception = new XAException
	    (exceptions.error (7013, args).getMessage ());
	exception.errorCode = resultCode;

	throw exception;
    }

    final XAException createError (int reason)
    {
        return createXAException (reason, null);
    }

    final XAException createXAException (int reason, String msg)
    {
	XAException
	    exception;

	// Reasons 1 and 5 give XAER_INVAL, 2 and 3 XAER_PROTO, 4 XAER_RMERR. Any other reason gives
	// XAER_RMERR with msg as its text.
	switch (reason) {
	    case 1 :
		exception = new XAException
		    (exceptions.error (7014).getMessage ());
        	exception.errorCode = XAException.XAER_INVAL;
		break;
	    case 2 :
		exception = new XAException
		    (exceptions.error
			(7015).getMessage ());
        	exception.errorCode = XAException.XAER_PROTO;
		break;
	    case 3 :
		exception = new XAException
		    (exceptions.error
			(7016).getMessage ());
        	exception.errorCode = XAException.XAER_PROTO;
		break;
	    case 4 :
		exception = new XAException
		    (exceptions.error
			(7017).getMessage ());
        	exception.errorCode = XAException.XAER_RMERR;
		break;
	    case 5 :
		exception = new XAException
		    (exceptions.error
			(7018).getMessage ());
        	exception.errorCode = XAException.XAER_INVAL;
		break;
	    default :
		exception = new XAException (msg);
        	exception.errorCode = XAException.XAER_RMERR;
		break;
	}

	return exception;
    }

}
