/*
 * Serves rows of a server cursor: when the result set's cursor mode is 0, every navigation method
 * goes to the bound CursorProtocol and records in rowFetched whether a row is current, and for
 * other modes the inherited behavior is used. Column values passed to cacheValue are kept by
 * 1-based position and handed back by getAccessor before the session is read. The cache is then
 * sent back through sendRows with code 1, 2 or 4. bindCursor must run before any cursor call,
 * since fetcher is used without a null check. markEnd empties the cache and makes every uncached
 * read fail until clearCache runs again.
 */
package gartetec.jdbc.sqlserver;

import java.sql.ResultSet;
import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.CursorProtocol;
import gartetec.jdbc.sqlserverbase.BaseData;

public final class CachedRowAccessor extends TdsBaseAccessor {
	private static String footprint = "$Revision: #1 $"; //$NON-NLS-1$	
	/**
	 * After bindCursor this is the same object as the inherited session, kept under its cursor
	 * type for cursor calls.
	 */
	CursorProtocol fetcher;
	/**
	 * Set by every cursor-mode-0 fetch; fetchRelative refuses to move without it and isFetched
	 * reports it in that mode.
	 */
	boolean rowFetched;	
	/**
	 * Slot pos-1 holds the value cached for column pos; allocated on first use with one slot per
	 * fetcher column.
	 */
	private BaseData []  cachedValues;
	/**
	 * Counts cacheValue calls, not distinct columns, so caching column 2 twice gives 2; only a
	 * zero or non-zero test is made on it.
	 */
	private int cachedCount;		//no. of values cached
	private boolean fetchDone;
	CachedRowAccessor() {			
			kind = 2;
			
	}
	@Override
	public void reset() {
		super.reset();
		fetcher = null;					
		rowFetched = false;
		// clearCache also drops fetchDone, so a reset accessor reads from the session again.
		clearCache();
	}
	public void bindCursor(gartetec.jdbc.sqlserver.tds.CursorProtocol aFetcher, int resultId) {
		super.bind(aFetcher, resultId);
		fetcher = aFetcher;
	}  
	
	@Override
	public void close () throws SQLException {
		// The fetch is finished at most once: finishFetch sets closed, and reset then clears
		// session, so a second close skips this branch.
		if (!closed && session != null) {			
			finishFetch();			
		}
		reset();
	} 
	
	@Override
	public void dispose() throws SQLException {
		// Unlike close, the server-side rows are left unfinished.
		reset(); 			
	} 
	@Override
	public void setOption(int pos) {
			this.fetcher.setCursorOption(resultSet.getCursorMode(), pos);
	}
	@Override
	public int getRowCount() {
		try {
			// A failing fetcher yields -1 and the exception is dropped; -1 matches no ResultSet
			// type, so getResultSetType callers take their scrollable branches.
			return fetcher.getRowCount();
		}
		catch (SQLException e) {
			;
		}
		return -1;
	}
	@Override
	public int getResultSetType() {
		try {
			return fetcher.getResultSetType();
		}
		catch (SQLException e) {
			;
		}
		return -1;
	}
	@Override
	public void markEnd() throws SQLException {
		clearCache();	
		fetchDone = true;
	}
	@Override
	public BaseData getAccessor(int column, int requestedType) throws SQLException {
		//use already-cached values and if not cached read from the session
		if((cachedCount == 0 || cachedValues == null || (column > cachedValues.length) || cachedValues[column -1] == null))
		{
			// After markEnd the cache is empty, so any column read throws error 6102 with the
			// column number as its argument.
			if (fetchDone) {
				String [] args = {Integer.toString (column)};
				throw exceptions.createException (6102, args);
			}	
			return super.getAccessor(column, requestedType);
		}
		return cachedValues[column -1];
	}
	@Override
	public boolean next(int fetchNextMode) throws SQLException{		
		if (closed)
			return false;
		// forward-only results use the base behavior
		if (getResultSetType() == ResultSet.TYPE_FORWARD_ONLY)
			return super.next(fetchNextMode);		
		boolean nextPresent = ( (CursorProtocol) session).fetch(fetchNextMode, warnings, resultId);
		// Only a miss in the accessor's current fetch mode makes the fetcher choose a new mode for
		// later calls.
		if (!nextPresent && fetchNextMode == fetchMode) {							
			fetchMode = fetcher.resolveFetchMode(warnings);
		}
		return nextPresent;
	}
	@Override
	protected boolean isFetched() throws SQLException {
			if (resultSet.getCursorMode() != 0) 
				return super.isFetched();
			return rowFetched;
	}
	@Override
	protected boolean fetchNext() throws SQLException {
		if (resultSet.getCursorMode() != 0)  
			return super.fetchNext(); 
		if (closed) 
			return false; 
		// In forward-only results position counts delivered rows, so three successful fetches
		// leave it at 3.
		if (fetcher.fetchNext(warnings, resultId)) {
			rowFetched = true;
			//set position for forward-only results
			if (getResultSetType() == ResultSet.TYPE_FORWARD_ONLY) {
				position++;
			}
			return true;
		}	
		else if (getResultSetType() == ResultSet.TYPE_FORWARD_ONLY) {
			// Running off the end of a forward-only result finishes the fetch and sets closed, so
			// later fetches return false.
			finishFetch();					
		}
		rowFetched = false;
		return false;		
	}
	@Override
	protected boolean fetchPrevious() throws SQLException {	
		if (resultSet.getCursorMode() != 0) 
			return super.fetchPrevious();
		if (closed) 
			return false; 
		if (fetcher.fetchPrevious(warnings, resultId)) {
			rowFetched = true; 
			return true;
		}
		rowFetched = false;
		return false;		
	}
	@Override
	protected boolean fetchFirst() throws SQLException{		
		if (resultSet.getCursorMode() != 0) 
			return super.fetchFirst();
		if (closed) 
			return false; 
		if (fetcher.fetchFirst(warnings, resultId)) {
			rowFetched = true; 
			return true;
		}
		rowFetched = false;
		return false;		
	}
	@Override
	protected boolean fetchLast() throws SQLException{
		if (resultSet.getCursorMode() != 0) 
			return super.fetchLast();
		if (closed) 
			return false; 
		if (fetcher.fetchLast(warnings, resultId)) {
				rowFetched = true; 
				return true;
			}
		rowFetched = false;
		return false; 		
	}
	@Override
	protected void beforeFirst() throws SQLException {
		if (resultSet.getCursorMode() != 0) 
			super.beforeFirst();
		else { 
			if (closed) 
				return; 
			fetcher.beforeFirst(warnings);
			rowFetched = false;
		}
	}
	@Override
	protected void afterLast() throws SQLException {
		if (resultSet.getCursorMode() != 0) 
			super.afterLast();		 
		else { 
			if (closed) 
				return; 
			fetcher.afterLast(warnings);
			rowFetched = false;
		} 
	}
	
	@Override
	protected boolean fetchAbsolute(int rowno) throws SQLException{
		if (resultSet.getCursorMode() != 0) 
			return super.fetchAbsolute(rowno);
		if (closed) 
			return false; 		
		if (fetcher.fetch(rowno, warnings, resultId)) {
			rowFetched = true; 
			return true;
		}
		rowFetched = false;
		return false;
	}
	@Override
	protected boolean fetchRelative(int rowno) throws SQLException{
		if (resultSet.getCursorMode() != 0) 
			return super.fetchRelative(rowno);
		if (closed) 
			return false; 		
		// A relative move needs a current row; without one, error 6042 is raised with SQLSTATE
		// HY109.
		if (!rowFetched) 
			throw exceptions.newExceptionWithState (6042, "HY109"); //$NON-NLS-1$
		if (fetcher.fetchRelative(rowno, warnings, resultId)) {
			rowFetched = true;
			return true;
		}
		rowFetched = false;
		return false;
	}	
	@Override
	protected int getPosition() throws SQLException{
		if (resultSet.getCursorMode() != 0) 
			return super.getPosition();
		if (closed) 
			return 0; 
		
		if (getResultSetType() == ResultSet.TYPE_FORWARD_ONLY) {
			return position;
		
		}
		return fetcher.getPosition(warnings);
	}
	@Override
	protected boolean isFirst() throws SQLException{
		if (resultSet.getCursorMode() != 0) 
			return super.isFirst();
		
		//set position for forward-only results
		if (getResultSetType() == ResultSet.TYPE_FORWARD_ONLY) {
			// Row 1 counts as first only while a row is still held; once fetchNext fails,
			// rowFetched is false and this returns false.
			if (position!=1 || !rowFetched)
				return false;
			return true;
		}

		if (closed) 
			return false; 
		return fetcher.isFirst(warnings);
	}
	@Override
	protected boolean isLast() throws SQLException{
		if (resultSet.getCursorMode() != 0) 
			return super.isLast();
		
		//set position for forward-only results
		if (getResultSetType() == ResultSet.TYPE_FORWARD_ONLY) {
			if (position==0)
				return true;
			return false;
		}

		if (closed) 
			return false; 
		return fetcher.isLast(warnings);
	
	}
	@Override
	protected boolean isBeforeFirstRow() throws SQLException{
		// The condition is the reverse of the other overrides: the cursor answers only for
		// scrollable results in mode 0.
		if (resultSet.getCursorMode() == 0 && getResultSetType() != ResultSet.TYPE_FORWARD_ONLY) {
			if (closed) 
				return false; 
			return fetcher.isBeforeFirst(warnings);
		}
		return super.isBeforeFirstRow();		
	}
	@Override
	protected boolean isAfterLast() throws SQLException{
		if (resultSet.getCursorMode() != 0) 
			return super.isAfterLast();
		if (closed) 
			return false; 
		return fetcher.isAfterLast(warnings);
	
	}
	@Override
	protected void refreshRow() throws SQLException{
		if (resultSet.getCursorMode() != 0) 
			super.refreshRow();
		else {
			// A relative move of 0 re-reads the current row, so this throws error 6042 when no row
			// is current.
			if (!fetchRelative(0)) {
				// a missing row is not reported
			}
		}
	
	}
	@Override
	public boolean hasNextResult() throws SQLException {
		// buffered results first
		if (fetcher.hasBufferedResults())
			return fetcher.hasNextBufferedResult();
		if (getResultSetType() != ResultSet.TYPE_SCROLL_SENSITIVE)
			return false;
		BaseData statusValue = getAccessor (fetcher.getStatusColumn(), 4);
		int status = statusValue.getInt(exceptions);
		// Only a status value of 2 in the fetcher's status column reports another result.
		if (status == 2) {
			return true;
		}
		return false;
	}
	@Override
		public void clearCache() {
			// Slots are cleared but the array is kept, so its size carries over to the next row.
			if (cachedValues != null) {
				for (int i = 0; i < cachedValues.length; i++)
					cachedValues[i] = null;
			}
			cachedCount = 0;
			fetchDone = false;
	}
	@Override
	public void cacheValue(int pos, BaseData valueObject) throws SQLException {  
				// With five fetcher columns, a first call for pos 3 allocates five slots and
				// stores the value at index 2.
				if (cachedValues == null)   {
					cachedValues = new BaseData[fetcher.columns.length];
				}
				else if (pos > cachedValues.length) {
					BaseData values[] = new BaseData[fetcher.columns.length];
					for (int j = 0; j < cachedValues.length; j++)
							values[j] = cachedValues[j];
					cachedValues = values;
				}
			cachedValues[pos -1] = valueObject;
			cachedCount++;
	}
	@Override
	public void sendCachedRows() throws SQLException {
		// Nothing is sent while the cache is empty.
		if (cachedCount > 0)				
			fetcher.sendRows(1, cachedValues, warnings, resultId);
	} 
	@Override
	public void sendCancel() throws SQLException {
		fetcher.sendRows(2, null, warnings, resultId);
	} 
	@Override
	public void sendCacheRequest() throws SQLException {		
		// Unlike sendCachedRows, code 4 is always sent, with null values when the cache is empty.
		if (cachedCount > 0)				
			fetcher.sendRows(4, cachedValues, warnings, resultId);
		else fetcher.sendRows(4, null, warnings, resultId);
	} 
	@Override
	protected int getRowIndex() throws SQLException {
			return getPosition();
	}	
}
