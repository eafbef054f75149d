/*
 * Runs SQL Server XA transaction branches by calling stored procedures in the master database over
 * a second, private connection opened in open(). Meanwhile the application's connection
 * (sourceConnection) is switched into and out of the branch through an XaState. open must run
 * first: it connects, prepares one CallableStatement per procedure and calls the open procedure,
 * and close releases them again. start, end, prepare, commit, rollback, forget and recover all go
 * through executeXaRpc, which binds parameters per procedure, turns SQL errors and negative return
 * codes into XAException, and stores start and recover output in fields. enlist and delist, locked
 * on sourceConnection, keep the XaState, the enlisted field and the connection's autoCommitAllowed
 * flag in step.
 */
package gartetec.jdbcx.sqlserver;

import java.net.Socket;
import java.net.SocketException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import gartetec.jdbc.sqlserver.SQLServerImplConnection;
import gartetec.jdbc.sqlserver.tds.XaState;
import gartetec.jdbc.sqlserver.tds.TdsSession;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.ConnectionProperties;
import gartetec.jdbc.sqlserverbase.ConnectionFactory;
import gartetec.jdbcx.sqlserverbase.XidRecord;
import gartetec.jdbcx.sqlserverbase.BaseXAResource;
import gartetec.sqlserverutil.ConnectionMonitor;

/** BaseXAResource subclass for SQL Server XA connections. It implements abstract
 *  methods with RPC calls to the xp_jdbc_ procedures.
 */
public final class SQLServerImplXAResource extends BaseXAResource
{
    private static String footprint = "$Revision: #1 $";

    /**
     * Indexed by the xa* constants below, so the two orders must match; in every call the first ?
     * is the procedure's return code, and executeXaRpc binds the remaining placeholders.
     */
    static final String[] xaProcedureSql = {
	"exec ? = master..xp_jdbc_open2",

	"exec ? = master..xp_jdbc_close2",

	"exec ? = master..xp_jdbc_start2 ?, ?, ?, ?, ?",

	"exec ? = master..xp_jdbc_end2 ?, ?",

	"exec ? = master..xp_jdbc_prepare2 ?, ?",

	"exec ? = master..xp_jdbc_commit2 ?, ?",

	"exec ? = master..xp_jdbc_rollback2 ?, ?",

	"exec ? = master..xp_jdbc_forget2 ?, ?",

	"exec ? = master..xp_jdbc_recover2 ?, ?, ?"
    };

    /**
     * Positions in xaProcedureSql and xaStatements; executeXaRpc switches on these to choose which
     * parameters to bind and which outputs to read.
     */
    static final short xaOpen = 0;
    static final short xaClose = 1;
    static final short xaStart = 2;
    static final short xaEnd = 3;
    static final short xaPrepare = 4;
    static final short xaCommit = 5;
    static final short xaRollback = 6;
    static final short xaForget = 7;
    static final short xaRecover = 8;

    /**
     * Filled in open with one prepared call per entry of xaProcedureSql, all on the private
     * connection, and closed in close.
     */
    CallableStatement[] xaStatements = new CallableStatement[xaProcedureSql.length];

    ConnectionProperties connectionProperties;
    /**
     * Seconds; sent as parameter 5 of every start call, and zero until setTransactionTimeout
     * stores another value.
     */
    int transactionTimeout;
    SQLServerDataSource dataSource;
    BaseConnection connection;

    /**
     * Output of the last recover call: the procedure's return code becomes xidCount, and recover
     * decodes the packed records in recoverData.
     */
    int xidCount;
    byte[] recoverData;
    /**
     * Binary output of the last start call, passed to xaState.begin when the connection enlists.
     */
    byte[] startData;

    /**
     * True between enlist and delist; start checks it to reject a second TMNOFLAGS start.
     */
    boolean enlisted = false;
    /**
     * Chooses where delist happens: at end when false, after commit, rollback or forget when true;
     * open sets it from the server version.
     */
    boolean legacyServer = true;

    XaState xaState = null;
    /**
     * Holds the SQLException behind the latest executeXaRpc failure, so open and close can rethrow
     * that original error instead of the XAException built from it.
     */
    SQLException lastError = null;
    boolean joining = false;
    long sessionId;

    public SQLServerImplXAResource(SQLServerDataSource dataSource, BaseConnection connection)
    {
	sourceConnection = connection;
	connectionProperties = connection.getConnectionProperties();
	this.dataSource = dataSource;

	// Set when enlisting; used to remove the session from the cache on delist.
	sessionId = 0;
    }

    @Override
    protected boolean recoverReturnsAllXidsAtOnce()
    {
	return false;
    }

    @Override
    protected void open(int timeout) throws SQLException
    {
	state = 1;

	String url = ConnectionFactory.buildUrl(this.toString(), "ImplXAResource");
	// Opens the private connection on which every XA procedure call is prepared; sourceConnection
	// only receives the transaction context.
	connection = ConnectionFactory.connect(url);

        ConnectionProperties connectionProperties = this.connectionProperties.copy();
        connectionProperties.setProperty("initializationString", "");
        connectionProperties.setProperty("stringInputParameterType", "nvarchar");

        connection.connect(connectionProperties,
                ConnectionFactory.defaultSettings.resolve(url),
		new ConnectionMonitor());

	Socket socket = null;
	int oldTimeout = 0;
	try
	{
	    // Apply the requested timeout while opening; the old value is restored below.
	    socket = ((SQLServerImplConnection)connection.implConnection).getSocket();
	    oldTimeout = socket.getSoTimeout();
	    // The timeout is in seconds and the socket option in milliseconds, so 30 becomes 30000;
	    // zero means no read timeout for a java.net.Socket.
	    socket.setSoTimeout(timeout * 1000);

		connection.setTransactionIsolation(2112);

		// SQL Server 7.0 is handled as a legacy server.
		String version = connection.getMetaData().getDatabaseProductVersion();
		legacyServer = false;
		if(version.startsWith("Microsoft SQL Server  7.00"))
			legacyServer = true;

		// Hook up with the regular connection
		xaState = ((SQLServerImplConnection)this.sourceConnection.implConnection).createXaState();

		// Set up our internal variables and prepare our statements
		for(int idx = 0; idx < xaProcedureSql.length; idx++)
			xaStatements[idx] = connection.prepareCall(xaProcedureSql[idx]);

		// Runs only after every statement is prepared, because executeXaRpc indexes xaStatements
		// directly.
		executeXaRpc(xaOpen);
	}
   	catch(SocketException e)
	{
	    throw exceptions.wrapIOException(e);
	}
	catch(XAException e)
	{
		// If the failure is message 6085, report error 6049 with SQLSTATE HYT00;
		// otherwise report the error caught

		String errorString = exceptions.getMessages().getMessage(6085, null, false);
		// executeXaRpc builds its XAException from lastError's message, so e carries the server's
		// text; comparing it with catalogue message 6085 singles out that one failure.
		if (e.getMessage().equalsIgnoreCase(errorString))
		{
			throw exceptions.newExceptionWithState(6049, "HYT00");
		}
		else if (lastError != null)
		{
			throw lastError;
		}
		else
		{
			throw new SQLException(e.getMessage());
		}
	}
	finally
	{
	    try
	    {
		// socket is still null if the cast or getSocket failed, so there is nothing to restore; an
		// error while restoring is swallowed so it does not replace the exception already in
		// flight.
		if(socket != null)
		    socket.setSoTimeout(oldTimeout);
	    }
	    catch(SocketException exception)
	    {
	    }
	}
    }

    @Override
    protected void close() throws SQLException
    {
        try
        {
            // The close procedure runs first; whatever it returns, the finally block still closes
            // the statements and the private connection.
            this.executeXaRpc(xaClose);
        }
        catch (XAException e)
	{
	    if (lastError != null)
	    {
		throw lastError;
	    }
	    else
	    {
		throw new SQLException(e.getMessage());
	    }
        }
	// Errors while releasing the statements and the connection are ignored.
        finally
        {
            try
            {
                // Close the statements and connections
                for (int idx = 0; idx < xaProcedureSql.length; idx++)
                {
                    try
                    {
                        // Each statement is closed in its own try, so one failure does not stop
                        // the rest from being closed.
                        xaStatements[idx].close();
                    }
                    catch (Exception e)
                    {
                    }
                }

                xaState = null;
                connection.close();


                connection = null;
            }
            catch (Exception e)
            {
            }
        }
    }

    // XAResource implementation
    @Override
    protected void start(Xid xid, int flags) throws XAException
    {
	if(enlisted)
	{
	    // A TMNOFLAGS start while still enlisted is rejected as XAER_PROTO; any other flags, such
	    // as TMJOIN or TMRESUME, go on to the server.
	    if(flags == XAResource.TMNOFLAGS)
	    {
		XAException exception = new XAException(exceptions.createException(7018).getMessage());
		exception.errorCode = XAException.XAER_PROTO;
		throw exception;
	    }
	}

	// A join is remembered so that end can ignore XAER_RMERR for a joined branch.
	joining = (flags & XAResource.TMJOIN) != 0;

	// The server call must come before enlist, because enlist hands the startData this call
	// returns to xaState.begin.
	executeXaRpc(xaStart, xid, flags);

	enlist();
    }


    @Override
    protected void end(Xid xid, int flags) throws XAException
    {
        try
        {
            // delist sets this flag and enlist clears it, so this branch runs once the connection
            // has left the branch: enlisted is reset and auto-commit is turned off before the end
            // request.
            if (((SQLServerImplConnection)this.sourceConnection.implConnection).autoCommitAllowed == true)
            {
	        	enlisted = false;

                try
                {
                    wrapper.setAutoCommitInternal(false);
                }
		        catch(SQLException ex)
		        {
		            // Ignored; the end request is still sent.
            	}
            }


            executeXaRpc(xaEnd, xid, flags);

	    // Newer servers leave the branch at end; legacy servers stay enlisted until commit,
	    // rollback or forget.
	    if(!legacyServer)
            	delist();
        }
	catch (XAException e)
	{
	    // joining reflects only the most recent start, so this relaxation applies only when that
	    // start passed TMJOIN.
	    if (joining && e.errorCode == XAException.XAER_RMERR)
	    {
		// Ignored for a joined branch
	    }
	    else
	    {
		throw e;
	    }
	}
    }

    @Override
    protected int prepare(Xid xid) throws XAException
    {
        // The return code is the vote: XA_OK, or a positive code such as XA_RDONLY, is returned;
        // verifyReturnCode has already thrown for a negative one.
        return executeXaRpc(xaPrepare, xid, 0);
    }

    @Override
    protected void commit(Xid xid, boolean onePhase) throws XAException
    {
        int flags = onePhase ? XAResource.TMONEPHASE : 0;
        executeXaRpc(xaCommit, xid, flags);

	if(legacyServer)
		delist();
    }

    @Override
    protected void rollback(Xid xid) throws XAException
    {
        executeXaRpc(xaRollback, xid, 0);

	if(legacyServer)
		delist();
    }

    @Override
    protected void forget(Xid xid) throws XAException
    {
        executeXaRpc(xaForget, xid, 0);

	if(legacyServer)
		delist();
    }

    @Override
    protected Xid[] recover(int flags) throws XAException
    {
        // Fills xidCount and recoverData, which the loop below decodes, so the call has to come
        // first.
        executeXaRpc(xaRecover, null, flags);

        int pos = 0;
        // A return code of zero gives an empty array without reading recoverData.
        XidRecord[] xids = new XidRecord[xidCount];

	for (int i = 0; i < xidCount; i++)
	{
	    // Each record is a four-byte little-endian format id, one length byte each for gtrid and
	    // bqual, then those bytes; bytes 01 00 00 00, 03, 02 plus five data bytes give format id
	    // 1, a 3-byte gtrid and a 2-byte bqual, and pos advances by 11.
	    int formatId = (recoverData[pos+0] & 0xff) + ((recoverData[pos+1] & 0xff) << 8) + ((recoverData[pos+2] & 0xff) << 16) + ((recoverData[pos+3] & 0xff) << 24);	    pos += 4;
            byte gtridLength = recoverData[pos++];
            byte bqualLength = recoverData[pos++];

            byte[] gtrid = new byte[gtridLength];
            byte[] bqual = new byte[bqualLength];

            System.arraycopy(recoverData, pos, gtrid, 0, gtridLength);
            pos += gtridLength;

            System.arraycopy(recoverData, pos, bqual, 0, bqualLength);
            pos += bqualLength;

            xids[i] = new XidRecord(formatId, gtrid, bqual);
	}

        return xids;
    }

    @Override
    protected boolean setTransactionTimeout(int seconds) throws XAException
    {
	// Negative values fail with XAER_INVAL; zero is accepted and stored like any other value.
	if(seconds < 0)
	    throw new XAException(XAException.XAER_INVAL);

        transactionTimeout = seconds;

        return true;
    }

    @Override
    protected int getTransactionTimeout() throws XAException
    {
        return transactionTimeout;
    }

    @Override
    protected String getRmIdentification() throws XAException
    {
        String server = connectionProperties.getProperty("serverName");
        String port = connectionProperties.getProperty("portNumber");
        String database = connectionProperties.getProperty("databaseName");

        // For example serverName srv, portNumber 1433 and databaseName sales give srv_1433_sales;
        // a missing property appears as the text null.
        return server + "_" + port + "_" + database;
    }

    // RPC handling
    private final int executeXaRpc(short rpc) throws XAException
    {
        return(executeXaRpc(rpc, null, 0));
    }

    private final int executeXaRpc(short rpc, Xid xid, int flags) throws XAException
    {
        int returnValue = 0;
	byte[] responseData = null;

	// Cleared first so that a failure left over from an earlier call cannot be reported for this
	// one.
	lastError = null;

	try
	{
	    CallableStatement statement = xaStatements[rpc];
	    statement.registerOutParameter(1, Types.INTEGER);	// The return code

	    switch(rpc)
	    {
	    case xaStart:	// Needs a binary buffer back and timeout and group inputs
		statement.registerOutParameter(4, Types.BINARY); // The start data buffer.
		statement.setInt(5, transactionTimeout);  // The timeout value
		// Both branches bind the same xid and flags; they differ only in whether parameter 6 is
		// the xaTransactionGroup property or SQL NULL.
		if (connectionProperties.getProperty("xaTransactionGroup") == null)
                {
                    statement.setNull(6, Types.VARCHAR);

                    // Then the xid and flags
                    statement.setBytes(2, getXidBytes(xid)); // The xid
                    statement.setInt(3, flags);              // The flags
                }
                else
		{
                    statement.setString(6, connectionProperties.getProperty("xaTransactionGroup"));

                    // Then the xid and flags
                    statement.setBytes(2, getXidBytes(xid)); // The xid
                    statement.setInt(3, flags);              // The flags
                }
		break;
	    case xaPrepare:
	    case xaRollback:
	    case xaForget:
	    case xaCommit:
	    case xaEnd:		// Just the xid and flags
		// Only open, close and recover pass a null xid, and none of them reaches getXidBytes.
		statement.setBytes(2, getXidBytes(xid)); // The xid
		statement.setInt(3, flags);              // The flags
		break;
	    case xaRecover:	// Just the flags and a response buffer
		statement.setInt(2, flags);              // The flags
		statement.registerOutParameter(3, Types.BINARY); // The response buffer
                if (connectionProperties.getProperty("xaTransactionGroup") == null)
                {
                    statement.setNull(4, Types.VARCHAR);
                }
                else
		{
                    statement.setString(4, connectionProperties.getProperty("xaTransactionGroup"));
                }
		break;
	    default:
	    case xaOpen:	// Just execute the srv
	    case xaClose:
		break;
	    }

	    statement.executeUpdate();

	    returnValue = statement.getInt(1);

	    switch(rpc)
	    {
	    default:
	    case xaForget:
	    case xaCommit:
	    case xaRollback:
	    case xaEnd:
	    case xaOpen:
	    case xaClose:
	    case xaPrepare:
		// Do nothing, no response data
		break;

	    case xaStart:
		startData = statement.getBytes(4);
		break;

	    case xaRecover:
		// For recover the return code is the number of records in the buffer, not a status.
		xidCount = returnValue;

		recoverData = statement.getBytes(3);
	    }
	}
	catch(SQLException exception)
	{
		lastError = exception;
	}
        finally
	{
            // Any SQLException becomes an XAException: if its message contains "returns", the text
            // after "returns " is parsed as the code, so "... returns -5" gives errorCode -5;
            // otherwise XAER_RMERR is used.
            if (lastError != null)
            {
                String s = lastError.getMessage();
                XAException xaException = new XAException(s);

                int pos = s.indexOf("returns");

                if(pos == -1)
                    xaException.errorCode = XAException.XAER_RMERR;
                else
                    xaException.errorCode = Integer.parseInt(s.substring(pos + 8));
                throw xaException;
            }
        }

	// Check retval and throw exception / return
	verifyReturnCode("", returnValue);

        return returnValue;
    }

    private final void verifyReturnCode(String s, int returnValue) throws XAException
    {
        // XA_OK is 0, so any non-negative code passes, and a negative one becomes the errorCode of
        // an XAException with an empty message.
        if (returnValue >= XAResource.XA_OK)
            return;

        XAException exception = new XAException(s);
        exception.errorCode = returnValue;

        throw exception;
    }

    private final byte[] getXidBytes(Xid xid)
    {
        int formatId = xid.getFormatId();
        byte[] gtrid = xid.getGlobalTransactionId();
        byte[] bqual = xid.getBranchQualifier();

        // Same layout that recover decodes: a 3-byte gtrid and a 2-byte bqual give an 11-byte
        // buffer, with the format id low byte first in bytes 0 to 3.
        byte[] buffer = new byte[6 + gtrid.length + bqual.length];

        buffer[0] = (byte)(formatId & 0xff);
        buffer[1] = (byte)((formatId >>> 8) & 0xff);
        buffer[2] = (byte)((formatId >>> 16) & 0xff);
        buffer[3] = (byte)((formatId >>> 24) & 0xff);

        // One byte per length is enough for the 64-byte maximum that javax.transaction.xa.Xid
        // allows.
        buffer[4] = (byte)gtrid.length;
        buffer[5] = (byte)bqual.length;

        System.arraycopy(gtrid, 0, buffer, 6, gtrid.length);
        System.arraycopy(bqual, 0, buffer, 6 + gtrid.length, bqual.length);

        return buffer;
    }

    final void enlist() throws XAException
    {
        synchronized (sourceConnection)
	{
	    // Returns at once when already enlisted, so a start with TMJOIN or TMRESUME does not begin
	    // the context a second time.
	    if(enlisted) return;

	    try
            {
		// Read before xaState.begin so the level can be put back afterwards.
		int isolationLevel = sourceConnection.getTransactionIsolation();

                // Begin using the saved transaction context in xaState
                xaState.begin(startData);

                /* After enlisting, restore the isolation level the connection had
                 * before, unless it was serializable.
                 */
                if (isolationLevel != Connection.TRANSACTION_SERIALIZABLE)
                {
                    sourceConnection.setTransactionIsolation(isolationLevel);
                }

                enlisted = true;
		((SQLServerImplConnection)this.sourceConnection.implConnection).autoCommitAllowed = false;
		sessionId = ((SQLServerImplConnection)this.sourceConnection.implConnection).getSession().sessionId;
            }
            catch(SQLException exception)
            {
                // Any SQL failure while switching the connection into the branch is reported as
                // XAER_RMERR.
                XAException exc = new XAException(exception.getMessage());
                exc.errorCode = XAException.XAER_RMERR;
                throw exc;
            }
        }
    }

    final void delist() throws XAException
    {
	synchronized (sourceConnection)
	{
	    try
	    {
		// The cache entry is removed before xaState.end; if end throws, enlisted and sessionId
		// keep their values and the error surfaces as XAER_RMERR.
		TdsSession.sessionCache.remove(sessionId);
		xaState.end();

		enlisted = false;
		sessionId = 0;
		((SQLServerImplConnection)this.sourceConnection.implConnection).autoCommitAllowed = true;
	    }
	    catch(SQLException exception)
	    {
		XAException exc = new XAException(exception.getMessage());
		exc.errorCode = XAException.XAER_RMERR;
		throw exc;
	    }
	}
    }
}
