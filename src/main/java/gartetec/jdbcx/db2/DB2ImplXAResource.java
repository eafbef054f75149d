/*
 * Carries out the XA transaction verbs for a DB2 connection by driving an XAProcessor over that
 * connection's DRDA channel. Each verb locks the owning BaseConnection and passes the xid to the
 * processor wrapped in a DB2Xid. It then flushes, copies processor warnings into the connection's
 * collector and maps the processor's returnCode to success, a warning or an XAException. A local
 * list records suspended branches, so that end on a branch already suspended does not reach the
 * server and start with TMRESUME clears the record. Caught SQLExceptions become XAExceptions built
 * from a numbered connection message, except in prepare, which reuses the exception's own text.
 */
package gartetec.jdbcx.db2;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import gartetec.db2util.XidList;
import gartetec.jdbc.db2.DB2ImplConnection;
import gartetec.jdbc.db2.drda.DrdaTransport;
import gartetec.jdbc.db2.drda.SessionContext;
import gartetec.jdbc.db2.drda.XAProcessor;
import gartetec.jdbc.db2base.BaseConnection;
import gartetec.jdbc.db2base.WarningCollector;
import gartetec.jdbcx.db2base.BaseXAResource;

public class DB2ImplXAResource extends BaseXAResource 
{
	private static String footprint =
			"$Revision: #1 $";

	/**
	 * Serves as the lock every XA verb synchronizes on, which keeps XA traffic on one connection
	 * serialized.
	 */
	BaseConnection connection;
	/**
	 * Supplies the DRDA connection, session context, warning collector, message catalog and the
	 * xaEnded and xaRequestCount fields that the verbs update.
	 */
	DB2ImplConnection implConnection;

	XAProcessor xaProcessor;

	/**
	 * Only stored and reported back; nothing in this class passes it to the server.
	 */
	int transactionTimeout;
	private WarningCollector warnings;

	/**
	 * Holds xids ended with TMSUSPEND and not yet resumed or ended with success or failure; it is
	 * read and changed only while the connection is locked.
	 */
	private gartetec.db2util.XidList suspendedXids;

	public SessionContext writer;
	public DrdaTransport reader;
		
	/**
	 * The connection's implConnection must be a DB2ImplConnection, or the cast below throws
	 * ClassCastException.
	 */
	public DB2ImplXAResource(BaseConnection connection)
	{
		this.connection     = connection;
		this.implConnection = (DB2ImplConnection)connection.implConnection;
		suspendedXids         = new gartetec.db2util.XidList();
		
		// A fresh reader is created per resource, while the writer is the connection's shared
		// session context; both go to the XAProcessor.
		reader = 
			this.implConnection
			.drdaConnection
			.createReader();
		writer = 
			this.implConnection
				.sessionContext;
		
		warnings = this.implConnection.warnings;
		xaProcessor = new XAProcessor(this.implConnection,
				this.implConnection.drdaConnection,
				reader,
				writer);
	}

	@Override
	protected void open() throws SQLException
	{
	}

	@Override
	protected void start(Xid xid, int flags) throws XAException
	{
		synchronized (connection)
		{
			try
			{
				if (flags == XAResource.TMRESUME)
				{
					// Resuming: the xid is no longer suspended.
					for (int i = 0; i < suspendedXids.size(); i++)
						if (suspendedXids.get(i).equals(xid))
							suspendedXids.remove(i);
				}

				// Cleared before the request goes out, and end sets it back to true, so it follows
				// whether the branch was last started or ended.
				implConnection.xaEnded = false;

				xaProcessor.start (new DB2Xid(xid), flags);
				// Results come back only after the flush, so warnings and returnCode are read
				// after it.
				xaProcessor.flush ();

				xaProcessor.handleWarnings (warnings);

				checkXAStatus ();	
			}
			catch (SQLException ex)
			{
				// The SQLException's detail and cause are dropped; the caller sees only the
				// numbered message.
				throw new XAException (implConnection.messages
						.create(7100).getMessage());
			}
		}
	}

	@Override
	protected void rollback(Xid xid) throws XAException
	{
		synchronized (connection)
		{
			try
			{
				// Only rollback and commit raise this counter; start, end, prepare and recover
				// leave it unchanged.
				implConnection.xaRequestCount++;
				xaProcessor.rollback (new DB2Xid(xid));
				xaProcessor.flush ();

				xaProcessor.handleWarnings (warnings);

				checkXAStatus ();	
			}
			catch (SQLException ex)
			{
				throw new XAException (implConnection.messages
						.create(7101).getMessage());
			}
		}
	}

	@Override
	protected void commit(Xid xid, boolean onePhase) throws XAException
	{
		synchronized (connection)
		{
			try
			{
				implConnection.xaRequestCount++;
				xaProcessor.commit (new DB2Xid(xid), onePhase);
				xaProcessor.flush ();

				xaProcessor.handleWarnings (warnings);

				checkXAStatus ();	
			}
			catch (SQLException ex)
			{
				throw new XAException (implConnection.messages
						.create(7102).getMessage());
			}
		}
	}

	@Override
	protected Xid[] recover(int flag) throws XAException
	{
		synchronized (connection)
		{
			try
			{
				// The flag argument is ignored, and every recover call sends the same request.
				xaProcessor.recover ();
				xaProcessor.flush ();

				xaProcessor.handleWarnings (warnings);
			}
			catch (SQLException ex)
			{
				throw new XAException (implConnection.messages
						.create(7099).getMessage());
			}

			// returnCode is not checked here, so a failed scan surfaces only through an
			// SQLException, not through checkXAStatus.
			return xaProcessor.recoveredXids; // no errors here
		}
	}

	@Override
	protected int prepare(Xid xid) throws XAException
	{
		synchronized (connection)
		{
			try
			{
				xaProcessor.prepare (new DB2Xid(xid));
				xaProcessor.flush ();

				xaProcessor.handleWarnings (warnings);

				// XA_RDONLY goes back to the caller as the prepare vote; any other code goes through
				// checkXAStatus, and the vote is XA_OK.
				if (xaProcessor.returnCode == XAResource.XA_RDONLY)
					return XAResource.XA_RDONLY;
				checkXAStatus ();
				return XAResource.XA_OK;
			}
			catch (SQLException ex)
			{
				// Unlike the other verbs, prepare passes the server's own message text through.
				throw new XAException (ex.getMessage ());
			}
		}
	}

	@Override
	protected void end(Xid xid, int flags) throws XAException
	{
		synchronized (connection)
		{
			try
			{
				// An already suspended xid is only dropped from the list on success or failure.
				if (!isXidSuspended(xid))
				{
					// Track suspended xids.
					if (flags == XAResource.TMSUSPEND)
						suspendedXids.add(xid);

					// Set before the server call, so it stays true even if end then fails. For
					// example, end with TMSUSPEND records the xid and sends the request, and a
					// later end with TMSUCCESS only removes the record without contacting the
					// server.
					implConnection.xaEnded = true;

					xaProcessor.end (new DB2Xid(xid), flags);
					xaProcessor.flush ();

					xaProcessor.handleWarnings (warnings);

					checkXAStatus ();	
				}
				else
				{
					// Any other flag on a suspended xid, such as a second TMSUSPEND, does nothing
					// at all.
					if (flags == XAResource.TMSUCCESS || flags == XAResource.TMFAIL)
					{
						// Remove the suspended xid.
						for (int i = 0; i < suspendedXids.size(); i++)
							if (suspendedXids.get(i).equals(xid))
								suspendedXids.remove(i);
					}
				}
			}
			catch (SQLException ex)
			{
				throw new XAException (implConnection.messages
						.create(7103).getMessage());
			}
		}
	}

	@Override
	protected void forget(Xid xid) throws XAException
	{
	}

	@Override
	protected int getTransactionTimeout() throws XAException
	{
		return transactionTimeout;
	}

	@Override
	protected boolean setTransactionTimeout(int seconds) throws XAException
	{
		// Zero is accepted; only negative values are rejected, with XAER_INVAL.
		if (seconds < 0)
		{
			throw new XAException(XAException.XAER_INVAL);
		}

		transactionTimeout = seconds;
		// The value is kept, but false tells the caller that no timeout was set on the resource
		// manager.
		return false;
	}

	@Override
	protected String getRmIdentification() throws XAException {
		// Joins name, instance and location with underscores, so "A", "B" and "C" yield "A_B_C".
		StringBuilder builder = new StringBuilder();
		builder.append(implConnection.rmName);
		builder.append("_");
		builder.append(implConnection.rmInstance);
		builder.append("_");
		builder.append(implConnection.rmLocation);
		return builder.toString();
	}

	/**
	 * A linear scan that uses the stored xids' equals, so a match depends on how those Xid objects
	 * define equality.
	 */
	private final boolean isXidSuspended(Xid xid)
	{
		boolean result = false;

		for (int i = 0; i < suspendedXids.size(); i++)
			if (suspendedXids.get(i).equals(xid))
				result = true;

		return result;
	}

	/** Throws an XAException carrying the processor's return code,
	 *  unless that code is 0 (ok) or 99 (recorded as a warning). */
	private final void checkXAStatus() throws XAException
	{
		// Any other code, XA_RDONLY included, is thrown as the XAException's error code, which is
		// why prepare tests for read-only before calling this.
		switch (xaProcessor.returnCode)
		{
			case 0:
				break;
			case 99:
				{
				warnings.addWarning(7111);
				break;
				}
			default:
				{
				throw new XAException(xaProcessor.returnCode);
				}
		}
	}
}
