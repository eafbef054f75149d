/*
 * Runs SQL for a JDBC statement over a DRDA connection by building request chains on one of two
 * request objects: execRequest for type 1 queries, which open a cursor, and fetchRequest for all
 * other work. setQuery resets the prepare and describe flags. execute, executeBatch or
 * executeCallBatch then builds and sends a chain, and nextResult, getCursor and getUpdateCount
 * read back the replies held by whichever request was last stored in request. The int state field,
 * the cursors array and cursorIndex are shared by these methods to walk through several results,
 * and sectionInfo binds the statement to a server section that close gives back. setQuery
 * dereferences execRequest, so setTransport and setSessionContext, or setConnection, must have
 * created the request objects first.
 */
package gartetec.jdbc.db2;

import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import gartetec.db2util.UtilException;
import gartetec.jdbc.db2.data.ReleasableData;
import gartetec.jdbc.db2.drda.CursorRequest;
import gartetec.jdbc.db2.drda.DrdaConnection;
import gartetec.jdbc.db2.drda.DrdaRequest;
import gartetec.jdbc.db2.drda.DrdaTransport;
import gartetec.jdbc.db2.drda.ExecRequest;
import gartetec.jdbc.db2.drda.SectionInfo;
import gartetec.jdbc.db2.drda.SessionContext;
import gartetec.jdbc.db2.drda.datatypes.DrdaDataType;
import gartetec.jdbc.db2base.ColumnDescriptor;
import gartetec.jdbc.db2base.ResultDescriptor;
import gartetec.jdbc.db2base.Value;
import gartetec.jdbc.db2base.BaseConnection2;
import gartetec.jdbc.db2base.CursorResult;
import gartetec.jdbc.db2base.ArrayCursor;
import gartetec.jdbc.db2base.EmptyCursor;
import gartetec.jdbc.db2base.MessageCatalog;
import gartetec.jdbc.db2base.BaseStatement;
import gartetec.jdbc.db2base.ValueHolder;
import gartetec.jdbc.db2base.ParamDescriptor;
import gartetec.jdbc.db2base.ParamSet;
import gartetec.jdbc.db2base.SqlQuery;
import gartetec.jdbc.db2base.BaseBatchUpdateException;

/**
 * Statement state machine over two reusable request objects; the flags below decide whether the
 * next execute must chain a prepare, a describe or only an execute.
 */
public class DB2StatementImpl extends BaseStatement
{
  private static String footprint=
    "$Revision: #7 $";
  public DrdaConnection drdaConnection;
  public DB2ImplConnection implConnection;
  DrdaRequest request;
  CursorRequest fetchRequest;
  ExecRequest execRequest;
  /**
   * Result cursors taken from a call or multi-result request; closeCursors and close walk the
   * first request.resultCursorCount slots.
   */
  DB2Cursor[] cursors;
  /**
   * Index into cursors of the result now exposed; nextResult advances it for calls and
   * closeCursors sets it back to 0.
   */
  int cursorIndex;
  DB2Cursor currentCursor;
  /**
   * Result-walk state: execute leaves 0, nextResult returns at once when it is 1, 2 marks an open
   * cursor result and 3 an update count (request result type 1 is turned into 3).
   */
  int state;
  int[] updateCounts;
  /**
   * Update count seen when describeParams prepares a call; getUpdateCount prefers it when the
   * later count is smaller.
   */
  int lastCount;

  /**
   * Parameter descriptors from the last describe input, kept so that batch rows and reexecute can
   * reuse them without another round trip.
   */
  ParamDescriptor[] batchParams;
  /**
   * Set by describeStatement once a section is allocated; setQuery clears it, and so does
   * execute-immediate after it releases the section.
   */
  boolean described;
  boolean executed;
  String sqlText;
  /**
   * Length taken in setQuery; stripNewlines swaps one character for one, so the length still
   * matches the text that is sent.
   */
  int sqlLength;
  int maxSqlLength;
  /**
   * True once the parameters of the current query have been described; setQuery, reset and the end
   * of executeBatch clear it.
   */
  boolean paramsSent;
  /**
   * True on the call path, where results come through the cursors array; also passed to the
   * section manager when a section is released.
   */
  boolean cursorMode;
  public String procedureName;
  public String catalogName;
  public boolean inProcedureCall;
  String suffix;
  String sectionName;
  public SectionInfo sectionInfo;
  int resultSetType;
  int resultSetConcurrency;
  public MessageCatalog messages;
  /**
   * When set, the next chain must carry a prepare before its execute, and the execute or describe
   * is numbered 2 instead of 1.
   */
  private boolean needsDescribe;
  private boolean needsPrepare;
  /**
   * True after an open-query chain on execRequest; nextResult then only moves state from 0 to 2 to
   * 1 and does not read replies.
   */
  boolean usesOpenCursor;
  /**
   * Type of the query replaced by setQuery; prepareIfNeeded releases and reallocates the section
   * when the type changes.
   */
  int previousType;
  boolean holdCursor;
  public ParamSet currentParams; // The params used in the current execute.
  public SessionContext sessionContext; // The session context.
  public DrdaTransport transport;
  /**
   * Helper statement made by getGeneratedKeysDescriptor and closed by getGeneratedKeys, so the two
   * calls must come in that order.
   */
  private DB2StatementImpl identityStatement;
  /**
   * True only while execute handles a type 3 call, which steers describeParams to the
   * describe-input branch rather than the catalog lookup.
   */
  private boolean inCall;
  public boolean hasReturnValue;
  public String returnValueSql;
  public boolean setOption;
  /**
   * Connection batchId seen at the last check; a change forces a new describe when batch-id
   * tracking is on.
   */
  int lastBatchId;


  /**
   * Callback from a cursor that closes. Calls (type 3) are ignored. If the cursor is the current
   * one and state is 2, it is dropped, and for open-query results state goes to 1 so nextResult
   * reports the end. Otherwise its slot in cursors is cleared so closeCursors and close do not
   * close it a second time.
   */
  public void cursorClosed(DB2Cursor cursor)
  {
    if (query.getType()!=3)
    {
      if (currentCursor==cursor && state==2)
      {
	if (usesOpenCursor) state=1;
	currentCursor=null;
      }
      else if (cursors!=null)
	for (int i=0;i<request.resultCursorCount;i++)
	  if (cursors[i]==cursor) cursors[i]=null;
    }
  }

  /**
   * Sets only connection-level fields and marks the statement as needing prepare and describe; the
   * transport, session context and request objects come later from setTransport and
   * setSessionContext.
   */
  public DB2StatementImpl(DB2ImplConnection connection,int resultSetType,int resultSetConcurrency,MessageCatalog messages) throws SQLException
  {
    implConnection=connection;
    drdaConnection=connection.drdaConnection;
    this.resultSetType=resultSetType;
    this.resultSetConcurrency=resultSetConcurrency;
    state=0;
    this.messages=messages;
    needsDescribe=true;
    needsPrepare=true;
    // The limit depends on server version: version 7 and later take up to 2097152 characters,
    // older ones 32765, and prepareIfNeeded rejects longer text.
    if(drdaConnection.serverVersion >= 7)
      maxSqlLength = 2097152; // 2 MB.
    else
      maxSqlLength = 32765;
  }

  public boolean hasNoBatch()
  {
    return batchParamSets == null;
  }

  /**
   * Creates each request object the first time, using whatever sessionContext and sectionInfo
   * exist now, and on later calls only moves both onto the new transport.
   */
  public void setTransport(DrdaTransport transport)
  {
    this.transport=transport;

    if (execRequest == null)
      execRequest = new ExecRequest(implConnection, drdaConnection, this.transport,
			    sessionContext, sectionInfo);
    if (fetchRequest == null)
      fetchRequest = new CursorRequest(implConnection, drdaConnection, this.transport,
				       sessionContext, this, sectionInfo);

    fetchRequest.transport=this.transport;
    execRequest.transport=this.transport;
  }

  /**
   * Mirror of setTransport: creates any missing request, then points both requests at the new
   * session context, which also covers requests built earlier with a null context.
   */
  public void setSessionContext(SessionContext sessionContext)
  {
    this.sessionContext = sessionContext;
    if (execRequest == null)
      execRequest = new ExecRequest(implConnection, drdaConnection, transport,
			    this.sessionContext, sectionInfo);
    if (fetchRequest == null)
      fetchRequest =
	new CursorRequest(implConnection, drdaConnection, transport,
			  this.sessionContext, this, sectionInfo);
    execRequest.sessionContext = this.sessionContext;
    fetchRequest.sessionContext = this.sessionContext;
  }

  public void setHoldCursor(boolean holdCursor)
  {
    this.holdCursor=holdCursor;
  }

  /**
   * Only fetchRequest has its pending work cancelled; execRequest is left as is.
   */
  @Override
  public void cancelRequest()
    throws SQLException
  {
    fetchRequest.cancelPending();
  }

  public void setSuffix(String suffix)
  {
    this.suffix=suffix;
  }
 
  @Override
  public boolean canHoldCursors()
  {
    return drdaConnection.holdCursorsSupported;
  }

  @Override
  public boolean canHoldCursorsAcrossCommit()
  {
      return drdaConnection.holdCursorsSupported;
  }

  /**
   * Builds the column descriptor of the current result, preparing a type 1 query first if it has
   * never been prepared, then fills in table and schema names and adjusts read-only flags and
   * names by connection mode.
   */
  @Override
  public ResultDescriptor describeResults(ResultDescriptor descriptor) throws SQLException
  {
    // Both default to empty, so when no table name can be derived every column gets empty table
    // and schema names.
    String table="";
    String schema="";
    int dot;
    ResultDescriptor output;

    if (query!=null)
    {
      if (implConnection.tableNameMode==0)
      {
	table=query.getTableName(implConnection.jdbcConnection);
	if (table==null) table="";
	if (table!="")
	{
	  // The name may carry up to two qualifiers; the one right in
	  // front of the table name is taken as the schema.
	  if ((dot=table.indexOf("."))!=-1)
	  {
	    schema=table.substring(0,dot);
	    table=table.substring(dot+1,table.length());
	  }
	  // Worked case: CAT.SCH.TAB is split first into schema CAT and table SCH.TAB, then here into
	  // schema SCH and table TAB; a single-dot name finds nothing here.
	  if ((dot=table.indexOf("."))!=-1)
	  {
	    schema=table.substring(0,dot);
	    table=table.substring(dot+1,table.length());
	  }
	}
      }

      // An unprepared type 1 query is prepared with describe on execRequest so a descriptor exists
      // before it is executed. Types 0 and 3 go on unchanged, and any other type returns the
      // caller's descriptor untouched.
      if (needsPrepare)
      {
	// Closes the previous request before execRequest is reused for the prepare chain.
	if (request!=null) request.close();
	if (!described) describeStatement();
	switch (query.getType())
	{
	  case 0:
	  case 3:
		  break;
	  case 1:
		  request=execRequest;
		  request.addPrepare(sqlText,true,true,true,resultSetConcurrency==ResultSet.CONCUR_READ_ONLY);
		  request.endChain();
		  request.replyMode=2;
		  request.process(executionContext);

		  needsDescribe=false;
		  needsPrepare=false;
		  usesOpenCursor=true;
		  break;
	  default:
		  return descriptor;
	}
      }

      // With fetchMode 0, a call cursor that carries its own descriptor supplies it, otherwise the
      // last request's reply does; under any other fetchMode the caller's descriptor is kept.
      if (cursorMode && currentCursor!=null && fetchMode==0)
      {
	if (currentCursor.hasOwnDescriptor)
	  output=cursors[cursorIndex].getResultDescriptor();
	else
	  output=request.getResultDescriptor();
      }
      else if (fetchMode==0 && request!=null)
	output=request.getResultDescriptor();
      else
	output=descriptor;
    }
    else
      output=descriptor;
    // Edits each column in place: adds table and schema when tableNameMode is 0, marks columns
    // read-only for servers before version 7 when that option is set, and copies name into label
    // (mode 1) or label into name (mode 2).
    if (output!=null)
    {
      for (int i=0;i<output.getColumnCount(0);i++)
      {
	if (implConnection.tableNameMode == 0)
	{
	  output.getColumn(i+1).tableName=table;
	  output.getColumn(i+1).schemaName=schema;
	}
	if (drdaConnection.serverVersion < 7 && drdaConnection.markColumnsReadOnly)
	  output.getColumn(i+1).readOnly=true;
	if (implConnection.columnNameMode==1)
	  output.getColumn(i+1).label=output.getColumn(i+1).name;
	else if (implConnection.columnNameMode==2)
	  output.getColumn(i+1).name=output.getColumn(i+1).label;
      }
    }
    return output; 
  }

  /**
   * Runs identity_val_local() on a second statement of the same connection, with a query text
   * chosen by server type, and returns its descriptor when the result is a cursor (type 2); any
   * other result gives null.
   */
  @Override
  public ResultDescriptor getGeneratedKeysDescriptor() throws SQLException
  {
    identityStatement = (DB2StatementImpl) implConnection.createStatement(resultSetType,
		       resultSetConcurrency);
    SqlQuery identityQuery;
    if (drdaConnection.serverType == 3)
      identityQuery = new SqlQuery("select identity_val_local() from SYSIBM.SYSDUMMY1",
		     0,implConnection.statementOptions,new DB2SqlHelper(implConnection),
		     implConnection.escapeOptions);
    else if (drdaConnection.serverType == 8)
      identityQuery = new SqlQuery("select identity_val_local() from QSYS2.SYSPACKAGE WHERE PACKAGE_NAME = 'DDJC360A'",
		     0,implConnection.statementOptions,new DB2SqlHelper(implConnection),
		     implConnection.escapeOptions);
    else
      identityQuery = new SqlQuery("select t.* from table(values(identity_val_local())) as t(key_value)",
		     0,implConnection.statementOptions,new DB2SqlHelper(implConnection),
		     implConnection.escapeOptions);
    identityStatement.setQuery(identityQuery);
    identityStatement.execute();

    int resultType=identityStatement.nextResult();
    // execute leaves fetchRequest.lastInChain false under chained commit with generated keys
    // requested; after the commit here it is set back to true.
    if (drdaConnection.chainedCommit && implConnection.autoCommit)
    {
      implConnection.commit();
      fetchRequest.lastInChain=true;
    }
    if (resultType==2)
    {
      if (drdaConnection.serverType!=8 && drdaConnection.serverType!=3)
	return identityStatement.describeResults(null);
      // These servers name the key column differently, so it is
      // renamed to KEY_VALUE.
      ResultDescriptor identityResultSet=identityStatement.describeResults(null);
      ColumnDescriptor desc=identityResultSet.getColumn(1);
      identityResultSet.getColumn(1).label="KEY_VALUE";
      desc.name="KEY_VALUE";
      return identityResultSet;
    }

    return null;
  }

  /**
   * Reads the single key row from the statement opened by getGeneratedKeysDescriptor. A missing
   * row or a null key both give an EmptyCursor, and the helper statement is closed and dropped
   * either way.
   */
  @Override
  public CursorResult getGeneratedKeys() throws SQLException
  {
    Value identityValue=null;
    CursorResult result=null;
    DB2Cursor cursor=(DB2Cursor) identityStatement.getCursor();

    if (cursor.next(0))
    {
      identityValue=cursor.getValue(1,4);
      if (!identityValue.isNull())
      {
	Value[][] values=new Value[1][1];
	values[0][0]=identityValue;
	result=new ArrayCursor(values);
      }
      else result=new EmptyCursor();
    }
    else result=new EmptyCursor();
    identityStatement.close();
    identityStatement=null;

    return result;
  }

  /**
   * Fills paramSet with descriptors. Without describe-input support nothing is sent. A call
   * outside execute takes them from catalog metadata. Any other case sends DESCRIBE INPUT,
   * preceded by a prepare when the statement still needs a describe, and the results are copied
   * into batchParams.
   */
  @Override
  public void describeParams(ParamSet paramSet) throws SQLException
  {
    if (!drdaConnection.describeInputSupported)
      paramsSent=true;
    else
    {
      if (query.getType()==3 && !inCall)
      {
	if (!inProcedureCall) loadProcedureParams(paramSet);
      }
      else
      {
	if (!paramsSent)
	{
	  batchParams=new ParamDescriptor[paramSet.getCount()];
	  for (int i=0;i<paramSet.getCount();i++)
	    paramSet.setDescriptor(i,new ParamDescriptor());
	  if (!described) describeStatement();
	  // A changed connection batchId means the prepared statement may be stale, so a prepare is
	  // chained again.
	  if (drdaConnection.batchIdTracking && !needsDescribe)
	  {
	    boolean batchIdChanged=(lastBatchId!=implConnection.batchId);
	    lastBatchId=implConnection.batchId;
	    if (batchIdChanged) needsDescribe=true;
	  }
	  // Passed to addDescribeInput: 1 when the describe goes alone, 2 when a prepare is chained
	  // ahead of it.
	  short descs=1;
	  if (needsDescribe)
	  {
	    descs++;
	    switch (query.getType())
	    {
	      // Type 1 queries are prepared on execRequest with a cursor; all other types go through
	      // fetchRequest, and for a call the count from that reply is saved in lastCount.
	      case 1:
		      execRequest.reset();
		      execRequest.setParams(paramSet);
		      request=execRequest;
		      request.addPrepare(sqlText,true,true,true,resultSetConcurrency==ResultSet.CONCUR_READ_ONLY);
		      request.endChain();
		      request.replyMode=2;
		      request.process(executionContext);

		      needsDescribe=false;
		      needsPrepare=false;
		      usesOpenCursor=true;
		      break;
	      default:
		      fetchRequest.reset();
		      fetchRequest.setParams(paramSet);

		      request=fetchRequest;
		      request.addPrepare(sqlText,true,true,false,false);
		      request.endChain();
		      request.replyMode=2;
		      request.process(executionContext);

		      needsDescribe=false;
		      needsPrepare=false;
		      usesOpenCursor=false;
		      if (query.getType()==3)
			lastCount=request.getUpdateCount();
		      break;
	    }
	  }
	  request.setParams(paramSet);
	  request.addDescribeInput(descs);
	  request.endChain();
	  // Reply mode 4 processes the describe reply, which fills the descriptors set on paramSet
	  // above.
	  request.replyMode=4;
	  request.process(executionContext);
	}
	// Runs even when paramsSent was already true, refreshing batchParams from the descriptors
	// paramSet holds now.
	for (int i=0;i<paramSet.getCount();i++)
	  batchParams[i]=paramSet.getDescriptor(i);
      }
    }
    paramsSent=true;
  }

  /**
   * Same cursor choice as getCursor, but it reads no replies: the cursor is built over the request
   * as it stands and cursorPending is cleared.
   */
  public CursorResult describeCursor() throws SQLException
  {
    if (query==null)
      currentCursor=new DB2Cursor();
    else if (query.getType()==3)
      currentCursor=cursors[cursorIndex];
    else if (request.transport.getProtocolLevel()<4 && request.resultCursors!=null)
    {
      // Keep all the result cursors returned by the request.
      cursors=request.resultCursors;
      currentCursor=cursors[cursorIndex];
      cursorMode=true;
    }
    else
    {
      if (fetchMode!=0)
	currentCursor=new DB2CursorVariant(request,drdaConnection);
      else
	currentCursor=new DB2Cursor(request,drdaConnection);
      request.cursorPending=false;
    }
    return currentCursor;
  }

  /**
   * Reads the request's replies and wraps them in a cursor, after first looking at the call and
   * multi-cursor cases, which need no processing.
   */
  @Override
  public CursorResult getCursor() throws SQLException
  {
    if (query==null)
      currentCursor=new DB2Cursor();
    else if (query.getType()==3)
      currentCursor=cursors[cursorIndex];
    else if (request.transport.getProtocolLevel()<4 && request.resultCursors!=null)
    {
      // Keep all the result cursors returned by the request.
      cursors=request.resultCursors;
      currentCursor=cursors[cursorIndex];
      cursorMode=true;
    }
    else
    {
      try
      {
	request.process(executionContext);
      }
      catch(SQLException sqle)
      {
	// SQL code -301 with describe-input support triggers a re-execute with described parameters,
	// and the new result type becomes state; on 802 a cursor is still built so the caller can
	// reach it before the error is rethrown.
	if (sqle.getErrorCode() == -301 && drdaConnection.describeInputSupported)
	{
	  request.reexecuting = true;
	  state = reexecute();
	}
	else if (sqle.getErrorCode() == 802) {
	  currentCursor=new DB2Cursor(request,drdaConnection);
	  throw sqle;
	}
	else throw sqle;
      }

      if (fetchMode!=0)
	currentCursor=new DB2CursorVariant(request,drdaConnection);
      else
	currentCursor=drdaConnection.cursorFactory.create(DB2Cursor.class,request);
      request.cursorPending=false;
    }
    return currentCursor;
  }

  /**
   * Moves to the next result and returns its kind as the new state. Calls walk the cursors array,
   * open-query statements only toggle state, and everything else processes the next reply from
   * request.
   */
  @Override
  public int nextResult() throws SQLException
  {
    if (state==1) return 1;

    if (this.query==null)
      return 2;
    else if (this.query.getType()==3)
    {
      if (state==0) {
	request.process(executionContext);
	state=request.getResultType();

	// Output holder 1 takes the return value as INTEGER; it is set to null first so that a missing
	// return value reads as SQL NULL.
	if (hasReturnValue) {
	  currentParams.getOutputHolder(1).setValue(Types.INTEGER,null);
	  if (request.returnValuePresent)
	    currentParams.getOutputHolder(1).setValue(Types.INTEGER, new Integer (request.getReturnValue()));
	  currentParams.getOutputHolder(1).sqlType = Types.INTEGER;
	}

	if (state==1) state=3;
	if (request.resultCursorCount>=1) cursors=request.resultCursors;
	else
	{
	  try
	  {
	    if (implConnection.autoCommit)
	    {
	      // A busy transport still has replies waiting, so they are read in reply mode 2 before
	      // the commit goes out.
	      if (request.transport.isIdle())
		implConnection.commit();
	      else
	      {
		request.replyMode=2;
		request.process(executionContext);
		implConnection.commit();
	      }
	    }
	  }
	  catch (UtilException e)
	  {
	    throw drdaConnection.exceptionFactory.wrap(e);
	  }
	}
      }
      else
      {
	// Later calls: a pending update count is processed first, then cursorIndex moves forward. With
	// two cursors the first call exposes cursor 0, the next exposes cursor 1, and the next returns
	// 1.
	if (state==3) request.process(executionContext);

	if (request.resultCursorCount-1<=cursorIndex) state=1;
	else
	{
	  cursorIndex++;
	  state=2;
	}
      }
    }
    else
    {
      // A cursor left open is closed before moving on; if none was ever built, getCursor builds
      // one only so the server-side cursor gets closed.
      if (state==2)
      {
	if (currentCursor==null)
	{
	  currentCursor=(DB2Cursor) getCursor();
	  currentCursor.setContext(executionContext);
	  currentCursor.setStatement(this);
	}
	currentCursor.close();
	currentCursor=null;
      }
      if (!usesOpenCursor)
      {
	try
	{
	  request.process(executionContext);
	  // The first reply, when it is a count, is reported as 3 with the count left pending for
	  // getUpdateCount; state stays 0.
	  if (request.getResultType()==1 && state==0)
	  {
	    request.countPending=true;
	    request.pendingResultType=3;
	    return 3;
	  }
	  state=request.getResultType();
	}
	catch (SQLException sqle)
	{
	  // Only -301, -332 and -420 are retried, and only when parameters exist and can be described;
	  // the retry replaces state with the new result type.
	  if(drdaConnection.describeInputSupported && currentParams != null
	     && currentParams.getCount() > 0
	     && (sqle.getErrorCode() == -301 || sqle.getErrorCode() == -332
	     || sqle.getErrorCode() ==  -420))
	    {
	      request.reexecuting = true;
	      state = reexecute();
	    }
	  else
	    throw sqle;
	}
      }
      else
      {
	// An open query yields one cursor result (2) right after execute, then the end (1).
	if (state==0) state=2;
	else state=1;
      }
    }
    return state;
  }

  /**
   * Reports 1 only for an open cursor under a non-default fetchMode, the same case in which
   * getCursor builds DB2CursorVariant.
   */
  @Override
  public int getResultKind()
  {
    if (state==2 && fetchMode!=0)
      return 1;
    else
      return 0;
  }

  @Override
  public int getUpdateCount() throws SQLException
  {
    // For calls, the count from the prepare in describeParams wins when the execute reply reports
    // fewer rows.
    if (this.query.getType()==3 && request.getUpdateCount()<lastCount)
      return lastCount;
    else
      return request.getUpdateCount();
  }

  @Override
  public int[] getBatchUpdateCounts()
    throws SQLException
  {
    // Assumes request is a CursorRequest, as executeBatch leaves it; with no counts recorded an
    // empty array is returned.
    CursorRequest cursorRequest=(CursorRequest) request;
    if (cursorRequest.updateCounts==null)
      return new int[0];
    else
      return cursorRequest.updateCounts;
  }

  /**
   * Common start of execute and executeBatch: closes earlier cursors, allocates a section or
   * reallocates it after a type change, decides whether a describe is needed and checks the
   * length. Returns false only when no query is set.
   */
  private final boolean prepareIfNeeded() throws SQLException
  {
    if (this.query==null) return false;
    closeCursors();
    if (sectionInfo==null)
      describeStatement();
    else if (this.query.getType() != previousType && previousType!=0)
    {
      implConnection.drdaConnection.sectionManager.release(sectionInfo.sectionNumber,cursorMode);
      describeStatement();
    }
    // Under autocommit with uncommitted work a describe is always chained; otherwise only a
    // changed batchId asks for one.
    if (drdaConnection.batchIdTracking && !needsDescribe)
    {
      boolean batchIdChanged=(lastBatchId!=implConnection.batchId);
      lastBatchId=implConnection.batchId;
      if (implConnection.autoCommit && implConnection.uncommittedWork)
	needsDescribe=true;
      else
	needsDescribe=batchIdChanged;
    }
    // Any whitespaceOption other than "false" (case ignored) removes line breaks and tabs from
    // sqlText.
    if (!implConnection.whitespaceOption.equalsIgnoreCase("false"))
      sqlText=stripNewlines(sqlText);

    if (sqlLength > maxSqlLength)
    {
      String [] messageArgs = {Integer.toString(sqlLength), Integer.toString(maxSqlLength)};
      throw drdaConnection.exceptionFactory.create(7093, messageArgs);
    }

    return true;
  }

  /**
   * With a return value, builds a set one shorter, leaving out position 0, and switches sqlText to
   * returnValueSql. For three params, descriptors 1 and 2 move to 0 and 1, and holders 2 and 3 of
   * currentParams move to 1 and 2. Without a return value the input set is returned as is.
   */
  private final ParamSet bindReturnParams(ParamSet paramSet) throws SQLException
  {
    // Bind the return parms.
    ParamSet params=null;
    if (hasReturnValue) {
      // Create a new ParamSet with one less param and modify the SQL text.
      sqlText=returnValueSql;
      int paramCount=paramSet.getCount()-1;
      params=new ParamSet(paramSet.getCount()-1, messages,implConnection.jdbcConnection);
      // Copy parameters.
      for (int i=0;i<paramCount;i++) {
	ParamDescriptor descriptor=paramSet.getDescriptor(i+1);
	params.setDescriptor(i,descriptor);
	// Holder kind follows mode: mode 1 carries kind 1, mode 2 kind 4 and mode 4 kind 2; other
	// modes get no holder.
	switch (descriptor.mode)
	{
	  case 1:
	    params.setHolder(i+1,1,currentParams.getHolder(i+2, 1));
	    break;
	  case 2:
	    params.setHolder(i+1,4,currentParams.getHolder(i+2, 4));
	    break;
	  case 4:
	    params.setHolder(i+1,2,currentParams.getHolder(i+2, 2));
	    break;
	  default:
	    break;
	}
      }
    }
    else
      params=paramSet;
    return params;
  }

  /**
   * Makes batch row batchRow current. If parameters are already described, the descriptors of the
   * previous set are copied onto the new row so no describe is needed; a row with no parameters
   * leaves currentParams unchanged.
   */
  private final void loadBatchRow(int batchRow) throws SQLException
  {
    if (batchParamSets!=null && batchParamSets.elementAt(batchRow).getCount() > 0)
    {
      // Carry the current descriptors over to the new row.
      if (currentParams!=null && (inProcedureCall || paramsSent))
      {
	ParamSet newParams=batchParamSets.elementAt(batchRow);
	for (int i=0;i<newParams.getCount();i++)
	  newParams.setDescriptor(i,currentParams.getDescriptor(i));
	currentParams=newParams;
      }
      else
	currentParams=batchParamSets.elementAt(batchRow);
    }
  }

  @Override
  public void executeBatch() throws SQLException, BatchUpdateException
  {
    // Runs the batch as one chain: either one SQL text per row of the query, or the same statement
    // executed once per parameter set. Counts go into updateCounts, and some failures are retried
    // row by row in recoverBatch.
    if (!prepareIfNeeded()) return;

    int batchCount;
    boolean withParams;
    // Without parameter sets the batch is the query's list of SQL texts; a single empty parameter
    // set is treated the same way.
    if (batchParamSets==null)
    {
      batchCount=query.getBatchCount();
      withParams=false;
    }
    else
    {
      batchCount=batchParamSets.size();
      if (batchCount == 1 && batchParamSets.elementAt(0).getCount() == 0) withParams=false;
      else withParams=true;
    }
    updateCounts=new int[batchCount];
    // An empty batch sends nothing; state 1 ends the results and the null counts make
    // getBatchUpdateCounts return an empty array.
    if (batchCount==0)
    {
      state=1;
      request=fetchRequest;
      fetchRequest.updateCounts=null;
      return;
    }

    usesOpenCursor=false;
    fetchRequest.reset();
    request=fetchRequest;
    fetchRequest.inBatch=true;
    fetchRequest.batchComplete=false;
    fetchRequest.completedCount=0;
    request.lastInChain=false;
    if (withParams)
    {
      // A SELECT statement cannot be executed in a batch.
      if (query.getType()==1)
	throw new BaseBatchUpdateException(messages.create(6090),new int[0]);
      // Calls are sent one row at a time by executeCallBatch, so batch mode is turned off first.
      if (query.getType()==3)
      {
	fetchRequest.inBatch=false;
	fetchRequest.batchComplete=true;
	executeCallBatch();
	return;
      }
      // Number of the first execute in the chain; it becomes 2 when a prepare is chained ahead.
      int descs=1;
      fetchRequest.reuseDescriptors=false;
      fetchRequest.useIterator=false;
      // When the server allows reuse, the iterator is preferred if the request supports it;
      // otherwise descriptors are reused across rows.
      if (drdaConnection.batchReuseSupported && batchParamSets != null && batchParamSets.size() > 0)
      {
	if (request.iteratorSupported)
	  fetchRequest.useIterator=true;
	else
	  fetchRequest.reuseDescriptors=true;
      }

      if (fetchRequest.reuseDescriptors)
      {
	currentParams=batchParamSets.elementAt(0);
	// Saved descriptors are reused when no describe is needed and the first row has no parameters
	// or deferred data is waiting; otherwise the first row is described now.
	if (!needsDescribe && (currentParams==null
	    || currentParams.getCount() <= 0 ||
	    request.deferredData != null && request.deferredData.size()!=0))
	{
	  if (batchParams != null)
	  {
	    for (int i=0;i<currentParams.getCount();i++)
	      currentParams.setDescriptor(i,batchParams[i]);
	  }
	}
	else // New parameter set, send describe_input.
	{
	  describeParams(currentParams);
	  needsDescribe=false;
	  fetchRequest.inBatch=true;
	  if (request.iteratorSupported)
	  {
	    fetchRequest.reuseDescriptors=false;
	    fetchRequest.batchComplete=false;
	    fetchRequest.useIterator=true;
	  }
	  else
	    fetchRequest.reuseDescriptors=true;
	}

	// In reuse mode the whole batch is sent as one execute carrying every parameter set.
	if(fetchRequest.reuseDescriptors)
	{
	  fetchRequest.lastInChain=true;
	  fetchRequest.setParams(batchParamSets.elementAt(0));
	  fetchRequest.batchComplete=true;
	  fetchRequest.addExecute(1,true,batchParamSets);
	}
      }

      if(!fetchRequest.reuseDescriptors)
      {
	if(needsDescribe)
	{
	  fetchRequest.addPrepare(sqlText,false,false,false, false);
	  fetchRequest.prepareSent=true;
	  needsDescribe=false;
	  descs++;
	}
	// Without the iterator, describe and execute the first row on its
	// own before sending the remaining rows.
	if(!fetchRequest.useIterator && batchParamSets.size() > 1 &&
	   drdaConnection.serverType==3 && drdaConnection.serverRelease>8)
	{
	  ParamSet myParams=batchParamSets.elementAt(0);
	  fetchRequest.setParams(myParams);
	  if(!paramsSent)
	    batchParams=new ParamDescriptor[myParams.getCount()];
	  for (int t=0;t<myParams.getCount();t++)
	    myParams.setDescriptor(t, new ParamDescriptor());
	  fetchRequest.addDescribeInput((short) 2);
	  fetchRequest.endChain();
	  fetchRequest.replyMode=4;
	  fetchRequest.process(executionContext);
	  for (int t=0;t<myParams.getCount();t++)
	    batchParams[t] = myParams.getDescriptor(t);
	  paramsSent=true;
	  fetchRequest.prepareSent=false;
	  fetchRequest.inBatch=true;
	  fetchRequest.batchComplete=false;
	  fetchRequest.useIterator=true;
	}

	// One execute per row, numbered from descs; with a prepare, three rows give a prepare at 1 and
	// executes at 2, 3 and 4. The last row closes the chain.
	for (int i=0;i<batchCount;i++)
	{
	  if(i==batchCount-1)
	  {
	    fetchRequest.lastInChain=true;
	    fetchRequest.batchComplete=true;
	  }
	  ParamSet myParams = batchParamSets.elementAt(i);
	  fetchRequest.setParams(myParams);
	  fetchRequest.addExecute(i+descs,false,batchParamSets);
	}
      }
    }
    else
    {
	// Text batches check each statement against the fixed 32765 limit whatever the server version,
	// and a type 1 query aborts the batch after resetting the session context.
	for (int i=0;i<batchCount;i++)
	{
	  if (i==batchCount-1)
	  {
	    request.lastInChain=true;
	    fetchRequest.batchComplete=true;
	  }
	  query.next();
	  String sql=query.getSql();
	  if (!implConnection.whitespaceOption.equalsIgnoreCase("false")) sql=stripNewlines(sql);

	  if(sql.length() > 32765)
	  {
	    String [] messageArgs = {Integer.toString(sql.length()), Integer.toString(32765)};
	    throw drdaConnection.exceptionFactory.create(7093, messageArgs);
	  }

	  else
	  {
	    if (query.getType()==1)
	    {
	      try { sessionContext.reset();} catch (UtilException e) {}
	      throw new BaseBatchUpdateException(messages.create(6053),new int[0]);
	    }
	    fetchRequest.addExecuteImmediate(sql,i);
	  }
	}
    }

    // Reply mode 0 lets the request fill updateCounts and completedCount as replies arrive.
    fetchRequest.endChain();
    fetchRequest.replyMode=0;
    fetchRequest.updateCounts=updateCounts;
    executed=true;
    try
    {
      fetchRequest.process(executionContext);
    }
    catch (SQLException sqle)
    {
      int errorCode=sqle.getErrorCode();
      // -301 is retried when continueOnBatchError is set or the batch is recoverable; -181 only
      // when it is recoverable. Any other error ends the batch.
      if ((errorCode==-301 &&
           (implConnection.continueOnBatchError || isBatchErrorRecoverable())))
      {
	fetchRequest.reexecuting = true;
	recoverBatch();
      }
      else if (errorCode == -181 && isBatchErrorRecoverable())
      {
	request.reexecuting = true;
	recoverBatch();
      }
      else
      {
	// Only report the counts of the statements that completed.
	if (fetchRequest.updateCounts.length > fetchRequest.completedCount)
	{
	  // With 5 rows of which 2 completed, the exception carries a 2-element array holding the
	  // first two counts.
	  int[] updateC= new int[fetchRequest.completedCount];
	  for (int i=0; i<fetchRequest.completedCount; i++)
	    updateC[i] = fetchRequest.updateCounts[i];
	  fetchRequest.updateCounts=updateC;
	}
	throw new BaseBatchUpdateException(sqle,fetchRequest.updateCounts);
      }
    }
    finally
    {
      // Runs on success and failure: re-evaluates needsDescribe, leaves batch mode, reports an
      // update-count state and forgets the described parameters.
      if (drdaConnection.batchIdTracking && !needsDescribe)
      {
	boolean batchIdChanged=(lastBatchId!=implConnection.batchId);
	lastBatchId=implConnection.batchId;
	if (implConnection.autoCommit && implConnection.uncommittedWork)
	  needsDescribe=true;
	else
	  needsDescribe=batchIdChanged;
      }
      fetchRequest.inBatch=false;
      fetchRequest.batchComplete=true;
      state=3;
      paramsSent=false;
    }
  }

  /**
   * Executes a call once per batch row with a separate round trip each time. A row that returns a
   * result set aborts the batch, and every row that succeeds is counted as SUCCESS_NO_INFO.
   */
  public void executeCallBatch() throws SQLException, BatchUpdateException
  {
    int batchCount=batchParamSets.size();
    cursorMode=true;
    usesOpenCursor=false;
    updateCounts=new int[batchCount];

    for (int batchRow=0;batchRow<batchCount;batchRow++)
    {
      loadBatchRow(batchRow);

      if (!inProcedureCall && currentParams!=null)
	loadProcedureParams(currentParams);

      ParamSet modifiedParams=bindReturnParams(currentParams);
      fetchRequest.reset();
      fetchRequest.setParams(modifiedParams);
      fetchRequest.isCall=true;
      fetchRequest.procedureName=procedureName;
      request=fetchRequest;
      if (drdaConnection.extendedCallSupport)
      {
	// Only the first row after a change chains the prepare, with its execute numbered 2; later
	// rows send the execute alone.
	if (needsDescribe)
	{
	  fetchRequest.addPrepare(sqlText,false,false,false, false);
	  needsDescribe=false;
	  fetchRequest.addExecute(2,false,batchParamSets);
	}
	else fetchRequest.addExecute(1,false,batchParamSets);
      }
      else fetchRequest.addExecute(1,false,batchParamSets);
      fetchRequest.replyMode=0;

      fetchRequest.endChain();
      executed=true;
      needsPrepare=false;
      fetchRequest.returnValuePresent=false;
      fetchRequest.process(executionContext);
      state=fetchRequest.getResultType();

      // Each row's return value lands in that row's output holder 1, using the same
      // null-then-value order as nextResult.
      if (hasReturnValue)
      {
	currentParams.getOutputHolder(1).setValue(Types.INTEGER,null);
	if (request.returnValuePresent)
	  currentParams.getOutputHolder(1).setValue(Types.INTEGER, new Integer (request.getReturnValue()));
	currentParams.getOutputHolder(1).sqlType = Types.INTEGER;
      }

      if (state==1) state=3;
      else if (state==2 || request.resultCursorCount>0)
      {
        throw new BaseBatchUpdateException(messages.create(6053),new int[0]);
      }

      updateCounts[batchRow]=Statement.SUCCESS_NO_INFO;
    }

    fetchRequest.updateCounts=updateCounts;
  }

  /**
   * Prepares and queues the request chain for the current query but reads no reply, except for a
   * first-time type 1 prepare; nextResult or getCursor then process the replies.
   */
  @Override
  public void execute() throws SQLException
  {
    if (!prepareIfNeeded()) return;

    // Only the first parameter set is used; the others belong to executeBatch.
    loadBatchRow(0);

    switch (query.getType())
    {
      case 1:
	execRequest.reset();
	execRequest.setParams(currentParams);
	request=execRequest;
	if (needsDescribe)
	{
	  // A full prepare with cursor is needed when the statement is new or no prepared section
	  // exists; then the open query is numbered 2 after the prepare.
	  if (needsPrepare || request.preparedSection==null)
	  {
	    execRequest.close();
	    execRequest.addPrepare(sqlText,true,false,true,resultSetConcurrency==ResultSet.CONCUR_READ_ONLY);
	    execRequest.replyMode=3;
	  }
	  else execRequest.addPrepare(sqlText,false,false,true, resultSetConcurrency==ResultSet.CONCUR_READ_ONLY);

	  execRequest.addOpenQuery(executionContext,false,(short) 2);
	}
	else execRequest.addOpenQuery(executionContext,false,(short) 1);
	execRequest.endChain();

	// Only a first-time prepare is processed here; later open queries leave their reply for
	// getCursor.
	if (needsPrepare)
	{
	  execRequest.process(executionContext);
	  needsPrepare=false;
	}
	execRequest.replyMode=1;

	needsDescribe=false;
	usesOpenCursor=true;
	break;
      // Example: text X with suffix S becomes "X S"; the next execute sees it already ends with "
      // S" and adds nothing.
      case 2:
	// The suffix is added once; sqlText keeps it for the next execute.
	if(drdaConnection.serverType == 3 && suffix != null && !sqlText.endsWith(" " + suffix))
	  sqlText = sqlText + " " + suffix;
	// Fall through.
      default:
	usesOpenCursor=false;
	fetchRequest.reset();
	fetchRequest.setParams(currentParams);
	request=fetchRequest;
	// Under chained commit with generated keys requested, the chain stays open for the commit sent
	// by getGeneratedKeysDescriptor.
	if (drdaConnection.chainedCommit && generatedKeysRequested)
	  fetchRequest.lastInChain=false;
	// With no parameters, the text runs as execute-immediate (SET with setOption as a set
	// statement), and the section is released with described cleared so the next describe
	// allocates a new one.
	if (currentParams==null && drdaConnection.serverPlatform!=6)
	{
	  if(query.getVerb().equalsIgnoreCase("SET") && setOption)
	    fetchRequest.addSetStatement(sqlText,0);
	  else
	    fetchRequest.addExecuteImmediate(sqlText,0);
	  fetchRequest.endChain();
	  fetchRequest.replyMode=0;
	  drdaConnection.sectionManager.release(sectionInfo.sectionNumber,cursorMode && !drdaConnection.extendedCallSupport);
	  sectionInfo.sectionNumber=0;
	  if (sectionInfo!=null)
	    sectionInfo.sectionNumber=0;
	  described=false;
	}
	else
	{
	  if (needsDescribe)
	  {
	    fetchRequest.addPrepare(sqlText,false,false,false, false);
	    fetchRequest.addExecute(2,false,batchParamSets);
	  }
	  else fetchRequest.addExecute(1,false,batchParamSets);
	  fetchRequest.endChain();
	  needsDescribe=false;
	  fetchRequest.replyMode=0;
	}
	break;
      // inCall makes describeParams send DESCRIBE INPUT; without extended call and describe-input
      // support the parameters come from catalog metadata instead.
      case 3:
      {
	cursorMode=true;
	usesOpenCursor=false;
	inCall=true;
	request=fetchRequest;
        // Reset output column files
        request.returnValuePresent=false;

	ParamSet modifiedParams=bindReturnParams(currentParams);
	if (!inProcedureCall && currentParams!=null && modifiedParams!=null)
	{
	  if (drdaConnection.extendedCallSupport && drdaConnection.describeInputSupported)
	    describeParams(modifiedParams);
	  else
	    loadProcedureParams(currentParams);
	}

	fetchRequest.reset();
	fetchRequest.setParams(modifiedParams);
	fetchRequest.isCall=true;
	fetchRequest.procedureName=procedureName;
	if (drdaConnection.extendedCallSupport)
	{
	  if (needsDescribe)
	  {
	    fetchRequest.addPrepare(sqlText,false,false,false, false);
	    fetchRequest.addExecute(2,false,batchParamSets);
	  }
	  else fetchRequest.addExecute(1,false,batchParamSets);
	}
	else fetchRequest.addExecute(1,false,batchParamSets);
	fetchRequest.replyMode=0;

	fetchRequest.endChain();
	needsDescribe=false;
	needsPrepare=false;
	inCall=false;
	break;
      }
    }
    // needsDescribe is re-evaluated only after the chain is built, so it affects the next execute,
    // not this one.
    if (drdaConnection.batchIdTracking && !needsDescribe)
    {
      boolean batchIdChanged=(lastBatchId!=implConnection.batchId);
      lastBatchId=implConnection.batchId;
      if (implConnection.autoCommit && implConnection.uncommittedWork)
	needsDescribe=true;
      else
	needsDescribe=batchIdChanged;
    }
    // state 0 tells nextResult to read the first reply.
    executed=true;
    state=0;
  }

  /**
   * Looks up the procedure's parameters through JDBC metadata and builds a descriptor for each,
   * putting the return value first when there is one. It then aligns the sqlType and scale of
   * input holders with the catalog.
   */
  public void loadProcedureParams(ParamSet paramSet) throws SQLException
  {
    inProcedureCall=true;
    String catalog=implConnection.databaseName;
    String schema;
    String pattern;
    int dot=procedureName.indexOf(".");
    // Unqualified names: server type 8 searches the collection and rewrites procedureName as
    // qualified; others search every schema when currentPath is set, otherwise only currentSchema.
    if (dot==-1)
    {
      if (drdaConnection.serverType == 8)
      {
	schema=implConnection.collection;
	pattern=procedureName;
	procedureName= implConnection.collection + "." + procedureName;
      }
      else
      {
        pattern=procedureName;
        if(implConnection.currentPath != null && implConnection.currentPath.length() != 0)
          schema="%";
        else
          schema=implConnection.currentSchema;
      }
    }
    else
    {
      // CAT.SCH.PROC gives catalog CAT, schema SCH and name PROC; SCH.PROC keeps the database name
      // as catalog.
      int nextDot=procedureName.indexOf(".",dot+1);
      if (nextDot==-1)
      {
	schema = procedureName.substring(0,dot);
	pattern = procedureName.substring(dot+1);
      }
      else
      {
	catalog = procedureName.substring(0,dot);
	schema = procedureName.substring(dot+1,nextDot);
	pattern = procedureName.substring(nextDot+1);
      }
    }

    // Names are uppercased before the lookup, and all parameter columns are requested with the "%"
    // pattern.
    ResultSet resultSet=implConnection.jdbcConnection.getMetaData().getProcedureColumns(catalog.toUpperCase(),schema.toUpperCase(),pattern.toUpperCase(),"%");
    int columnLength=paramSet.getCount();

    if (hasReturnValue)
    {
      columnLength--;
      // Position 0 holds the return value.
      DrdaDataType dataType=drdaConnection.getDataType(3);
      ParamDescriptor descriptor=new ParamDescriptor();
      descriptor.mode=4;
      descriptor.dataType=dataType.typeCode;
      descriptor.precision=dataType.defaultPrecision;
      descriptor.nullable=1;
      descriptor.sqlType=dataType.sqlTypeFor(descriptor);
      descriptor.byteLength=dataType.lengthFor(descriptor);
      paramSet.setDescriptor(0,descriptor);
    }

    // Rows are matched to parameters in order. No rows at all raises an error naming the
    // procedure, too few rows raise a different one, and extra rows are ignored.
    for (int i=0;i<columnLength;i++)
    {
      if (!resultSet.next())
      {
	resultSet.close();
	if (i==0)
	{
	  String[] args={procedureName};
	  throw messages.createWithArgs(-10013,args,"HY000",-10013);
	}
	throw messages.create(7074);
      }
      ParamDescriptor descriptor=new ParamDescriptor();
      descriptor.defined=false;
      // COLUMN_TYPE from getProcedureColumns: in (1), inout (2) and out (4) are kept, any other
      // kind becomes mode 0.
      switch (resultSet.getInt(5))
      {
	case 1:
	  descriptor.mode=1;
	  break;
	case 2:
	  descriptor.mode=2;
	  break;
	case 4:
	  descriptor.mode=4;
	  break;
	default:
	  descriptor.mode = 0;
	  break;
      }
      // Metadata columns 7, 8, 10 and 12 are TYPE_NAME, PRECISION, SCALE and NULLABLE; NULLABLE 1
      // means nullable.
      String typeName = resultSet.getString(7).trim();
      descriptor.length=-1;
      descriptor.precision=resultSet.getInt(8);
      descriptor.scale=resultSet.getInt(10);
      if (resultSet.getInt(12)==1)
	descriptor.nullable=1;
      else
	descriptor.nullable=0;

      DrdaDataType dataType=drdaConnection.getDataType(drdaConnection.typeMapper.typeCodeFor(typeName));
      descriptor.dataType=dataType.typeCode;
      descriptor.sqlType=dataType.sqlTypeFor(descriptor);
      descriptor.byteLength=dataType.lengthFor(descriptor);
      if (hasReturnValue) paramSet.setDescriptor(i+1,descriptor);
      else paramSet.setDescriptor(i,descriptor);
    }
    // Fill in the types and scales of the bound values.
    for (int i=0;i<columnLength;i++)
    {
      // Holder positions are 1-based and move up by one more when position 1 holds the return
      // value.
      int column=i+1;
      if (hasReturnValue) column++;
      ParamDescriptor descriptor=paramSet.getDescriptor(column-1);
      if (paramSet.getHolder(column,2)==null)
      {
	ValueHolder holder=paramSet.getHolder(column,1);
	// Binary holders keep their own type; others take the catalog type and scale so the value is
	// converted to what the procedure expects.
	if (holder != null && holder.sqlType!=Types.BINARY &&
	    holder.sqlType!=Types.VARBINARY &&
	    holder.sqlType!=Types.LONGVARBINARY)
	{
	  holder.sqlType=descriptor.sqlType;
	  holder.scale=descriptor.scale;
	}
      }
    }
    resultSet.close();
  }

  /**
   * Allocates a section name and builds the SectionInfo shared by both requests, plus a secondary
   * section on fetchRequest. A call without extended call support takes a cursor section whose
   * first expected column is 2 when parameters other than the return value exist, otherwise 1.
   */
  private final void describeStatement() throws SQLException
  {
    described=true;
    int expectedFirstColumn=0;
    if (query.getType()==3 && !drdaConnection.extendedCallSupport)
    {
      cursorMode=true;
      sectionName=drdaConnection.sectionManager.allocateName(true);
      if (batchParamSets!=null)
      {
        if ((hasReturnValue && batchParamSets.elementAt(0).getCount() > 1) ||
	    (!hasReturnValue && batchParamSets.elementAt(0).getCount()>0))
          expectedFirstColumn=2;
        else expectedFirstColumn=1;
      }
    }
    else sectionName=drdaConnection.sectionManager.allocateName(false);
    sectionInfo=new SectionInfo(implConnection.databaseName,implConnection.collection,sectionName,expectedFirstColumn,null);
    execRequest.sectionInfo=sectionInfo;
    fetchRequest.sectionInfo=sectionInfo;
    fetchRequest.secondarySection=new SectionInfo(implConnection.databaseName,implConnection.collection,drdaConnection.sectionManager.secondaryName(false),1,null);
  }

  /**
   * Swaps in a new query and clears every prepare, describe and execute flag, so the next execute
   * prepares from scratch.
   */
  @Override
  protected void setQuery(SqlQuery query) throws SQLException
  {
    if(this.query != null)
      previousType=this.query.getType();
    this.query=query;
    sqlText=query.getSql();
    sqlLength=sqlText.length();
    this.needsDescribe=true;
    this.needsPrepare=true;
    described=false;
    paramsSent=false;
    batchParams=null;
    executed=false;
    execRequest.statementChanged=true;
  }

  @Override
  public void sendPendingRequest() throws SQLException
  {
    // The pending stream is released and cleared after processing, failed or not, so a later
    // pending request starts fresh.
    implConnection.preparePendingRequest();
    // Attaches the connection's pending params and closes the chain before processing.
    implConnection.pendingRequest.setParams(implConnection.pendingParams);
    implConnection.pendingRequest.endChain();
    try
    {
      implConnection.pendingRequest.process(executionContext);
    }
    finally
    {
      implConnection.pendingRequest.pendingStream.release();
      implConnection.pendingRequest.pendingStream=null;
      implConnection.pendingRequest=null;
    }
  }

  /**
   * Closes whatever cursor state exists: the current cursor, or every remaining result cursor, or,
   * in state 2 with no active cursor, one built through getCursor only to close it on the server.
   */
  public void closeCursors() throws SQLException
  {
    if (currentCursor!=null)
    {
      currentCursor.close();
      currentCursor=null;
    }
    else if (cursors!=null)
    {
      for (int i=0; i < request.resultCursorCount; i++)
	if (cursors[i]!= null)
	  cursors[i].close();
      cursors=null;
      cursorIndex=0;
    }
    else if (state==2 && request.activeCursor == null)
    {
      currentCursor=(DB2Cursor) getCursor();
      currentCursor.setContext(executionContext);
      currentCursor.setStatement(this);
      currentCursor.close();
      currentCursor=null;
    }
    cursorIndex=0;
  }

  /**
   * Removes the statement from the connection's open list, gives back its sections, closes
   * cursors, commits under autocommit where the statement needs it, then releases the request, the
   * transport and the remaining state through reset.
   */
  @Override
  public void close() throws SQLException
  {
    if (implConnection.openStatements != null && !(implConnection.openStatements.isEmpty()))
      implConnection.openStatements.remove(this);
    if (execRequest != null && execRequest.sectionInfo != null)
    {
      implConnection.drdaConnection.sectionManager.release(execRequest.sectionInfo.sectionNumber,cursorMode&&!drdaConnection.extendedCallSupport);
      execRequest.sectionInfo.sectionNumber=0;
    }
    if (fetchRequest != null && fetchRequest.sectionInfo != null)
    {
      implConnection.drdaConnection.sectionManager.release(fetchRequest.sectionInfo.sectionNumber,cursorMode&&!drdaConnection.extendedCallSupport);
      fetchRequest.sectionInfo.sectionNumber=0;
    }

    try
    {
      // Cursor failures are swallowed so that close still gets to the commit and transport release
      // below.
      if (currentCursor!=null)
      {
	try
	{
	  currentCursor.close();
	} catch (Exception ignore){}
	if (currentCursor.request != null)
	  currentCursor.request.clearReplies();
	currentCursor=null;
      }
      else if (cursors!=null)
      {
	for (int i=0; i < request.resultCursorCount; i++)
	  if (cursors[i]!= null)
	    cursors[i].close();
	cursors=null;
	cursorIndex=0;
      }
      else if (state==2)
      {
	currentCursor=(DB2Cursor) getCursor();
	currentCursor.setContext(executionContext);
	currentCursor.setStatement(this);
	currentCursor.close();
	currentCursor=null;
      }
    }
    catch (Exception ignore){}

    // Under autocommit with uncommitted work, calls always commit, and type 1 queries commit when
    // cursors are not closed automatically or more than one cursor came back.
    if (implConnection.autoCommit && implConnection.uncommittedWork && executed)
    {
      if (this.query!=null)
      {
	if (this.query.getType() == 3)
          implConnection.commit();
	else if (this.query.getType() == 1 &&
		 (!implConnection.autoCloseCursors ||
		  (cursors!=null && cursors.length > 1)))
	  implConnection.commit();
	if (executed)
	{
	  implConnection.drdaConnection.sectionManager.release(sectionInfo.sectionNumber,cursorMode&&!drdaConnection.extendedCallSupport);
	  sectionInfo.sectionNumber=0;
	}
      }
      else
      {
	implConnection.drdaConnection.sectionManager.release(sectionInfo.sectionNumber,cursorMode&&!drdaConnection.extendedCallSupport);
	sectionInfo.sectionNumber=0;
      }
    }
    else if (sectionInfo != null)
    {
      implConnection.drdaConnection.sectionManager.release(sectionInfo.sectionNumber,cursorMode&&!drdaConnection.extendedCallSupport);
      sectionInfo.sectionNumber=0;
    }

    if (request != null) request.close();

    try
    {
      if(transport!=null)
      {
	drdaConnection.releaseTransport(transport);
	transport=null;
      }
    } catch (Exception ignore){}

    reset();
  }

  /**
   * Clears the result walk and procedure flags and cancels pending fetches before the base reset.
   */
  @Override
  public void reset() throws SQLException
  {
    state=0;
    cursorIndex=0;
    inProcedureCall=false;
    paramsSent=false;

    // Pending fetches are cancelled and the session context is reset. A UtilException from
    // either is turned into an SQLException.
    try {
      fetchRequest.cancelPending();
      sessionContext.reset();
    }
    catch(UtilException utilException) {
      throw messages.wrap(utilException);
    }
    super.reset();
  }

  /**
   * Retries after a describe-related error: restores the saved descriptors or describes again,
   * releases input data, rebuilds the chain with execute, processes it and returns the new result
   * type.
   */
  private final int reexecute() throws SQLException
  {
    request.clearReplies();
    if (batchParams != null)
    {
      for (int i=0;i<currentParams.getCount();i++)
	currentParams.setDescriptor(i,batchParams[i]);
    }
    else
      describeParams(currentParams);
    freeLobColumns();
    execute();
    request.process(executionContext);
    return request.getResultType();
  }

  /**
   * Replays every row marked EXECUTE_FAILED as its own execute. For counts [1, EXECUTE_FAILED, 1],
   * rows 0 and 2 are copied and row 1 is re-sent, its new count filling slot 1. Descriptors come
   * from batchParams, the parameter source, a new describe, or the previous row.
   */
  private final void recoverBatch() throws SQLException
  {
    int[] updateCounts=fetchRequest.updateCounts;
    int[] updateC = new int[updateCounts.length];
    fetchRequest.clearReplies();
    fetchRequest.inBatch=false;
    fetchRequest.batchComplete=true;
    if (drdaConnection.batchIdTracking && implConnection.autoCommit && implConnection.uncommittedWork)
      needsDescribe=true;
    for (int i=0;i<updateCounts.length;i++)
    {
      if (updateCounts[i]!=Statement.EXECUTE_FAILED)
      {
	updateC[i]=updateCounts[i];
	// A success clears paramsSent, so the next failed row takes its descriptors afresh.
	paramsSent=false;
      }
      else
      {
	currentParams=batchParamSets.elementAt(i);
	if (!paramsSent)
	{
	  if (batchParams != null)
	  {
	    for (int k=0;k<currentParams.getCount();k++)
	      currentParams.setDescriptor(k,batchParams[k]);
	  }
	  else if (!drdaConnection.describeInputSupported && parameterSource != null) {
	    parameterSource.describeParameters();
	  }
	  else
	    describeParams(currentParams);
	}
	else
	{
	  // Once a failed row was described, later failed rows copy the previous row's descriptors;
	  // row 0 copies its own.
	  int prevIndex=i==0?0:i-1;
	  for (int j=0;j<currentParams.getCount();j++)
	    currentParams.setDescriptor(j,batchParamSets.elementAt(prevIndex).getDescriptor(j));
	}
	freeLobColumns();
	fetchRequest.reset();
	fetchRequest.setParams(currentParams);
	if (needsDescribe)
	{
	  fetchRequest.addPrepare(sqlText,false,false,false, false);
	  needsDescribe=false;
	  fetchRequest.addExecute(2,false,batchParamSets);
	}
	else fetchRequest.addExecute(1,false,batchParamSets);
	fetchRequest.endChain();
	fetchRequest.process(executionContext);
        fetchRequest.replyMode=0;

	updateC[i]=request.getUpdateCount();
	if (drdaConnection.batchIdTracking && implConnection.autoCommit
	    && implConnection.uncommittedWork)
	  needsDescribe=true;
      }
    }
    fetchRequest.updateCounts=updateC;
  }

  /**
   * Casts the data of each non-null input holder to ReleasableData and releases it before a retry
   * sends the row again.
   */
  private final void freeLobColumns() throws SQLException
  {
    for (int i=0;i<currentParams.getCount();i++)
    {
      ValueHolder holder=currentParams.getHolder(i+1,1);
      if (!holder.isNull())
	((ReleasableData) holder.getData()).release();
    }
  }

  // Replaces tabs and line breaks with spaces, except inside string
  // literals and -- comments.
  private final String stripNewlines(String sql) throws SQLException
  {
    // States: 0 plain text, 1 after one '-', 2 inside a -- comment, 3 inside a quoted literal; the
    // output always has the same length as the input.
    int length = sql.length();
    int state=0;
    StringBuilder newSql = new StringBuilder(sql);
    char savedChar ;

    for (int i=0; i<length; i++)
    {
      savedChar=newSql.charAt(i);
      switch (state)
      {
	case 0: // initial state
	  switch (savedChar)
	  {
	    case '-': state=1; break;
	    case '\'': state=3; break;
		case '\t':
			newSql.setCharAt(i, ' ');
			break;
		case '\n': case '\r':
		    newSql.setCharAt(i, ' ');
			state=0; break;
	    default: state=0; break;
	  }
	  break;
	// found -
	case 1:
	  switch (savedChar)
	  {
	    case '-': state=2; break;
	    case '\'': state=3; break;
		case '\t':
			newSql.setCharAt(i, ' ');
			state=0; break;
		case '\n': case '\r':
		    newSql.setCharAt(i, ' ');
			state=0; break;
	    default: state=0; break;
	  }
	  break;
	// is a comment
	case 2: // scanning for \r or \n
	  switch (savedChar)
	  {
	    // The line break that ends a comment is kept, so after "-- c\nFROM" the comment still
	    // stops before FROM; a tab inside a comment is also kept.
	    case '\r': case '\n': state=0; break;
	    default:
	      state=2; break;
	  }
	  break;
	// found ' and in a string
	case 3:
	  switch (savedChar)
	  {
	    // A doubled quote closes the literal and opens it again at once, so its contents stay
	    // untouched.
	    case '\'': state=0; break;
	    default: state=3; break;
	  }
	  break;
	default:
	  break;
      }
    }
    return newSql.toString();
  }

/**
 * Rebinds the statement to another connection: the request objects are dropped and rebuilt on a
 * newly acquired transport and that connection's session context, and the SQL length limit is
 * chosen again.
 */
@Override
public void setConnection(BaseConnection2 connection){
super.connection = connection;
implConnection = (DB2ImplConnection) connection;
this.drdaConnection = ((DB2ImplConnection) connection).drdaConnection;

request=null;
fetchRequest=null;
execRequest=null;
setTransport(this.drdaConnection.acquireTransport());
setSessionContext(implConnection.sessionContext);

if(this.drdaConnection.serverVersion >= 7)
    maxSqlLength = 2097152; // 2 MB.
else
    maxSqlLength = 32765;
}

/**
 * Resumes a cursor saved earlier and makes it current, so nextResult and close act on it.
 */
@Override
public void setCurrentCursor(CursorResult cursorResult)
  throws SQLException {
DB2Cursor cursor=(DB2Cursor) cursorResult;
cursor.resume();
currentCursor = cursor;
}
}
