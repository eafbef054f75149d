package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsSession;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.BaseDataAccessor;

/*
 * Base accessor that reads column values directly from the TDS session.
 * bind(TdsSession, int) attaches the accessor to a newly active result.
 * Subclasses that override reset() call super.reset().
 */ 
public class TdsBaseAccessor extends BaseDataAccessor {
	private static String footprint = "$Revision: #1 $"; //$NON-NLS-1$	
	TdsSession session;
	boolean closed;
	int resultId;
	@Override
	public void reset() {
		super.reset();
		closed = false;   
		session = null;		
	}
	public void bind(TdsSession aSession, int aResultId) {
			resultId = aResultId;
			session = aSession;
	}     

	/**
	 * Drains the remaining rows before ending the result. Setting closed then stops close() from
	 * doing this again.
	 */
	public void finishFetch() throws SQLException {
		session.finishRows(warnings);
		session.endResult();
		closed=true;			
	}

	
	@Override
	public void close() throws SQLException 
	{        
		if (!closed && session != null)
			finishFetch();
		// reset() drops the session, so the accessor must be bound again before it is reused.
		reset();		
	}
	@Override
	public void dispose() throws SQLException 
	{        
		reset();		
	}
	/* gets the kind of accessor
 	 */
	@Override
	public int getKind() {
        return 2;
	}

	@Override
	public boolean next(int fetchNextMode) throws SQLException
	{	
	
		if (closed)
			return false;
		// Running out of rows finishes the result at once, and later calls return false.
		if (session.nextRow(warnings)) {
			return true;
		} 
		finishFetch();
		return false;
	} 
	@Override
	public BaseData getAccessor(int column, int requestedType) throws SQLException
	{
		return session.getColumn(column, requestedType).value;
	}
}
