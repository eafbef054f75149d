package gartetec.jdbc.sqlserver;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import gartetec.jdbc.sqlserverbase.BatchException;
import gartetec.jdbc.sqlserverbase.BulkLoader;
import gartetec.jdbc.sqlserverbase.ColumnDescriptor;
import gartetec.jdbc.sqlserverbase.ConnectionBase;
import gartetec.jdbc.sqlserverbase.ErrorFactory;
import gartetec.jdbc.sqlserverbase.ResultMetadata;
import gartetec.jdbc.sqlserverbase.ResultHandler;
import gartetec.jdbc.sqlserverbase.ResultRow;
import gartetec.jdbc.sqlserverbase.ResultRows;
import gartetec.jdbc.sqlserverbase.BaseStatement;
import gartetec.jdbc.sqlserverbase.CellValue;
import gartetec.jdbc.sqlserverbase.ResultValue;
import gartetec.jdbc.sqlserverbase.SqlCommand;
import gartetec.jdbc.sqlserverbase.SqlTokenizer;
import gartetec.jdbc.sqlserverbase.SqlToken;
import gartetec.jdbc.sqlserverbase.RowSource;
import gartetec.jdbc.sqlserverbase.SqlConstants;
import gartetec.sqlserverutil.LongList;
import gartetec.jdbc.sqlserver.tds.CursorProtocol;
import gartetec.jdbc.sqlserver.tds.TdsColumnMeta;
import gartetec.jdbc.sqlserver.tds.TdsConnection;
import gartetec.jdbc.sqlserver.tds.TdsDirectRequest;
import gartetec.jdbc.sqlserver.tds.TdsExecRequest;
import gartetec.jdbc.sqlserver.tds.TdsRequestBase;
import gartetec.jdbc.sqlserver.tds.TdsResultHandler;
import gartetec.jdbc.sqlserver.tds.TdsRpcRequest;
import gartetec.jdbc.sqlserver.tds.TdsSession;
import gartetec.jdbc.sqlserver.tds.TdsSqlRequest;

/**
 * SQL Server statement implementation.
 */

public final class SqlServerStatement extends BaseStatement {

	private static String footprint = "$Revision: #6 $";
	public TdsSession request;
	TdsConnection tdsConnection;

	public TdsTypeInfo tdsTypeInfo;
	public SessionState sessionState;
	TdsBaseAccessor resultHandler;
	protected ResultRows resultRows;
	protected ResultMetadata metadata;
	int resultSetType;
	int resultSetConcurrency;
	public ErrorFactory errorFactory;
	BatchException batchException;

	/**
	 * The statement assigns a return value to a parameter marker.
	 */
	boolean hasOutputParams;

	/**
	 * Set once the statement is prepared; execution then binds parameters.
	 */
	boolean prepared;

	/**
	 * Forces reparse of the SQL statement, e.g. after a database change.
	 */
	boolean parseStale;

	/**
	 * Database current when the statement was last parsed.
	 */
	String lastDatabase;

	/**
	 * The SQL is an EXEC call that can be sent as an RPC.
	 */
	private boolean sqlParsed;
	String parsedSql;
	boolean batchPending;
	SqlAnalyzer sqlAnalyzer;
	int state;

	/**
	 * Allows requestInterrupt(0) while an sp_trace statement runs.
	 */
	private boolean cancelRequested;

	/**
	 * Bulk load not attempted yet.
	 */
	final static int BULK_UNATTEMPTED = 0;

	/**
	 * Bulk load enabled.
	 */
	final static int BULK_ENABLED = 1;

	/**
	 * Bulk load not possible.
	 */
	final static int BULK_DISABLED = 2;
	private int bulkLoadState = BULK_UNATTEMPTED;
	private TdsBulkLoader bulkLoader;
	boolean bulkOk;

	/**
	 * The SQL calls an sp_trace procedure.
	 */
	private boolean isTraceStatement;

	private BigDecimal identityValue;

	/**
	 * Set from isPlainStatement().
	 */
	boolean plainStatement;

	/**
	 * Max rows is applied with SET ROWCOUNT.
	 */
	boolean singleExecution;

	/**
	 * Set while an sp_trace statement is executing.
	 */
	public boolean traceActive;

	/**
	 * Constructor.
	 */
	public SqlServerStatement(TdsConnection pTdsConnection, int pResultSetType, int pResultSetConcurrency,
			ErrorFactory pErrorFactory) {
		tdsConnection = pTdsConnection;
		errorFactory = pErrorFactory;
		resultSetType = pResultSetType;
		resultSetConcurrency = pResultSetConcurrency;
		tdsTypeInfo = tdsConnection.getTypeInfo();
		sessionState = tdsConnection.getSessionState();
		resetState();
	}

	public boolean getCancelRequested() {
		// Locks the connection, not the statement, so that requestInterrupt can read and update
		// these flags atomically with the pending-statement check. Java monitors are reentrant, so
		// calling this getter from inside requestInterrupt does not block.
		synchronized (tdsConnection) {
			return cancelRequested;
		}
	}

	public void setCancelRequested(boolean cancelRequested) {
		synchronized (tdsConnection) {
			this.cancelRequested = cancelRequested;
		}
	}

	public boolean getMoreResults() {
		synchronized (tdsConnection) {
			if (request == null) {
				return false;
			}
			return request.moreResults;
		}
	}

	public void setMoreResults(boolean moreResults) {
		synchronized (tdsConnection) {
			if (request != null) {
				request.moreResults = moreResults;
			}
		}
	}

	/**
	 * Reset fields for new SQL.
	 */
	private final void resetState() {
		request = null;
		resultHandler = null;
		prepared = false;
		// Starts stale so that the first prepared execution parses and sets lastDatabase before
		// any database comparison is made.
		parseStale = true;
		sqlParsed = false;
		parsedSql = null;
		hasOutputParams = false;
	}

	/**
	 * Release the previous request and set up for new SQL.
	 */
	@Override
	protected void setCommand(SqlCommand sqlCommand) throws SQLException {
		isTraceStatement = false;
		traceActive = false;
		// The previous request is drained, finished, synced and released before the new command is
		// installed. Any failure there is swallowed, so a broken earlier request never blocks
		// setting new SQL.
		if (request != null) {
			try {
				drainPendingResults();
				request.finish(warnings);
				// Inside a manual transaction, a previous COMMIT or ROLLBACK makes the transaction
				// state sync with the server before the request is released.
				if (tdsConnection.getProtocolLevel() > 2 && !tdsConnection.context.autoCommit
						&& tdsConnection.transactionControlPending) {
					tdsConnection.transactionState.sync(warnings);
				}
				if (tdsConnection.getProtocolLevel() > 2 && ((SQLServerImplConnection) connection).resetAfterStatement) {
					request.readResults(3, warnings);
				}
				request.release();
			} catch (Exception e) {
			}
		}
		resetState();
		// plainStatement, singleExecution and transactionControlPending all scan command, so they
		// must be computed after super.setCommand installs the new SQL.
		super.setCommand(sqlCommand);
		plainStatement = isPlainStatement();
		singleExecution = isSingleExecution();
		// Cleared first so that autocommit mode, or protocol levels of 2 and below, never carry a
		// pending flag from an earlier statement.
		tdsConnection.transactionControlPending = false;
		if (tdsConnection.getProtocolLevel() > 2 && !tdsConnection.context.autoCommit) {
			tdsConnection.transactionControlPending = isTransactionControl();
		}
	}

	/**
	 * Close the results without closing the statement.
	 */
	@Override
	public void closeResults() throws SQLException {
		if (request != null) {
			drainPendingResults();
			ensureResultHandler();
			request.finish(warnings);
			try {
				if (tdsConnection.getProtocolLevel() > 2 && ((SQLServerImplConnection) connection).resetAfterStatement) {
					request.readResults(3, warnings);
				}
			} catch (SQLException e) {
				tdsConnection.context.getErrorLog().record(e);
			}
			request.release();
		}
		sessionState.reset();
	}

	/**
	 * Close the statement.
	 */
	@Override
	public void close() throws SQLException {
		if (request != null) {
			if (request.active && request.tdsConnection.socket.isConnected()) {
				request.closeOnServer(warnings);
			}
			drainPendingResults();
			try {
				if (tdsConnection.getProtocolLevel() > 2 && ((SQLServerImplConnection) connection).resetAfterStatement) {
					request.readResults(3, warnings);
				}
			} catch (SQLException e) {
				tdsConnection.context.getErrorLog().record(e);
			}
			request.release();
		}

		super.close();
		traceActive = false;
	}

	/**
	 * Parse an EXEC call so that it can be sent as an RPC.
	 */
	public void parseExecCall() throws SQLException {
		SqlTokenizer tokenizer = new SqlTokenizer();
		int phase = 1;
		SqlToken token;

		tokenizer.setInput(command.getSql(), '\'', '\"');
		// Only phase 12 (success) or phase 11 (failure) ends the loop. Every case either advances
		// the phase or fails, so the default branch is never taken.
		while (phase != 12 && phase != 11) {

			token = tokenizer.next();

			//
			// Skip comments.
			//

			if (token.type == 17) {
				continue;
			}

			//
			// Accepts an EXEC call of a procedure name with an optional return
			// value marker, name qualifiers, procedure number and parameter markers.
			// Phase 11 means failure, phase 12 success.
			//

			switch (phase) {

			case 1: // Initial state.
				// The outputs are cleared on the first non-comment token, so a failed parse never
				// leaves values from an earlier parse behind.
				parsedSql = "";
				hasOutputParams = false;
				sqlParsed = false;
				if (token.type == 9 && (token.text.equalsIgnoreCase("execute")
						|| token.text.equalsIgnoreCase("exec"))) {
					phase = 2;
				} else {
					phase = 11;
				}
				break;

			case 2: // Procedure name or return value marker.
				if (token.type == 9 || token.type == 4) {
					// parsedSql collects only the procedure name parts and the procedure number.
					// The EXEC keyword, the return value marker and the parameter markers are
					// never copied into it.
					parsedSql = parsedSql + token.text;
					phase = 5;
				} else if (token.type == 8) {
					phase = 3;
				} else {
					phase = 11;
				}
				break;

			case 3:
				if (token.type == 7) {
					// A return value marker means the call is sent with a return value.
					// bindReturnValue later binds it from the first parameter.
					hasOutputParams = true;
					phase = 4;
				} else {
					phase = 11;
				}
				break;

			case 4: // Procedure name.
				if (token.type == 9 || token.type == 4) {
					parsedSql = parsedSql + token.text;
				} else {
					phase = 11;
					break;
				}
				phase = 5;
				break;

			case 5: // After a name.
				if (token.type == 6) {
					phase = 12;
				} else if (token.type == 5) {
					parsedSql = parsedSql + token.text;
					phase = 6;
				} else if (token.type == 15) {
					parsedSql = parsedSql + token.text;
					phase = 7;
				} else if (token.type == 8) {
					phase = 9;
				} else {
					phase = 11;
				}
				break;

			case 6: // Next name part.
				if (token.type == 9 || token.type == 4) {
					parsedSql = parsedSql + token.text;
					phase = 5;
				} else if (token.type == 5) {
					parsedSql = parsedSql + token.text;
					phase = 6;
				} else {
					phase = 11;
				}
				break;

			case 7: // Procedure number. Must parse as an integer.
				if (token.type == 16) {
					try {
						// Integer.parseInt rejects a procedure number that overflows an int, for
						// example 99999999999, which fails the whole parse.
						Integer.parseInt(token.text);
					} catch (Exception parseException) {
						phase = 11;
						break;
					}
					parsedSql = parsedSql + token.text;
					phase = 8;
				} else {
					phase = 11;
				}
				break;

			case 8:
				if (token.type == 6) {
					phase = 12;
				} else if (token.type == 8) {
					phase = 9;
				} else {
					phase = 11;
				}
				break;

			case 9: // After a parameter marker.
				if (token.type == 6) {
					phase = 12;
				} else if (token.type == 1) {
					phase = 10;
				} else {
					phase = 11;
				}
				break;

			case 10: // Next parameter marker.
				if (token.type == 8) {
					phase = 9;
				} else {
					phase = 11;
				}
				break;

			default:
				break;
			}
		}

		//
		// On failure, clear the parsed procedure name.
		//

		if (phase == 12) {
			// sqlParsed is true only on success. execute and executeBatch then send the call as an
			// RPC through prepareLegacyExecution.
			sqlParsed = true;
		} else {
			hasOutputParams = false;
			sqlParsed = false;
			parsedSql = "";
		}
	}

	/**
	 * Interrupt the connection unless another statement is pending on it.
	 */
	@Override
	public boolean requestInterrupt(int moreResults) throws SQLException {
		synchronized (tdsConnection) {
			// The interrupt only goes ahead when no other statement holds the connection. Cancel
			// mode (moreResults of 0) also requires cancelRequested, which execute sets only for
			// sp_trace statements.
			if (tdsConnection.getPendingStatement() == null && (moreResults != 0 || getCancelRequested())) {
				TdsExecRequest req = new TdsExecRequest(tdsConnection, sessionState, tdsTypeInfo);
				req.setStatement(null);
				tdsConnection.setPendingStatement(this);
				if (moreResults == 0) {
					// In cancel mode the moreResults flag is raised so that the next nextResult
					// call throws the cancel error from its finally block.
					setMoreResults(true);
				}
				return true;
			}
			return false;
		}
	}

	@Override
	public int getAccessMode(String accessMode) {
		return 4;
	}

	/**
	 * Mark the statement as prepared.
	 */
	@Override
	public void markPrepared() throws SQLException {
		prepared = true;
	}

	/**
	 * Bind the return value parameter to the request.
	 */
	public void bindReturnValue() throws SQLException {
		int parameterCount;
		ResultRow resultRow;
		CellValue paramCell;

		parameterCount = command.getParameterCount();

		if (parameterSets == null) {
			return;
		}

		resultRow = parameterSets.getRow(0);

		if (resultRow.kind == 2) {

			if (hasOutputParams && sqlParsed) {

				//
				// The EXEC call has one output parameter, the return value.
				//

				paramCell = resultRow.getParameter(1, 2);
				if (paramCell == null) {
					return;
				}
				((TdsResultHandler) request).setReturnValue(paramCell);
			}
		} else {

			for (int argumentIndex = 1; argumentIndex <= parameterCount; argumentIndex++) {
				paramCell = resultRow.getParameter(argumentIndex, 2);
				if (paramCell == null) {
					continue;
				}

				//
				// Handle return value.
				//

				if (hasOutputParams && sqlParsed && paramCell.name.equalsIgnoreCase("@RETURN_VALUE")) {
					((TdsResultHandler) request).setReturnValue(paramCell);
					break;
				}
			}
		}
	}

	/**
	 * Execute the statement.
	 */
	@Override
	public void execute() throws SQLException {
		String sqlText;

		//
		// Clean out root fields.
		//

		resultRows = null;
		metadata = null;

		batchPending = false;
		state = 0;

		//
		// Apply MAXROWS.
		//

		if (singleExecution) {
			// SET ROWCOUNT is sent only when the value cached on the connection differs, which
			// saves a round trip. For example, two statements with a maxRows of 100 send it once.
			// The cache is shared by every statement on the connection.
			if (maxRows != ((SQLServerImplConnection) connection).currentRowCount) {
				TdsSqlRequest settingRequest = new TdsSqlRequest(tdsConnection, sessionState, tdsTypeInfo);
				settingRequest.setSql("SET ROWCOUNT " + maxRows);
				settingRequest.setStatement(null);
				settingRequest.readResults(3, warnings);
				settingRequest.release();
				((SQLServerImplConnection) connection).currentRowCount = maxRows;
			}
		} else if (0 != ((SQLServerImplConnection) connection).currentRowCount) {
			TdsSqlRequest settingRequest = new TdsSqlRequest(tdsConnection, sessionState, tdsTypeInfo);
			settingRequest.setSql("SET ROWCOUNT 0");
			settingRequest.setStatement(null);
			settingRequest.readResults(3, warnings);
			settingRequest.release();
			((SQLServerImplConnection) connection).currentRowCount = 0;
		}

		//
		// Apply the text size.
		//

		if (maxFieldSize == 0) {
			// A maxFieldSize of 0 is replaced in this statement by the connection default, so SET
			// TEXTSIZE is never sent with 0.
			maxFieldSize = SQLServerImplConnection.defaultTextSize;
		}
		if (maxFieldSize != ((SQLServerImplConnection) connection).currentTextSize) {
			TdsSqlRequest settingRequest = new TdsSqlRequest(tdsConnection, sessionState, tdsTypeInfo);
			settingRequest.setSql("SET TEXTSIZE " + maxFieldSize);
			settingRequest.setStatement(null);
			settingRequest.readResults(3, warnings);
			settingRequest.release();
			((SQLServerImplConnection) connection).currentTextSize = maxFieldSize;
		}

		//
		// Prepared statements are reparsed when stale or when the database changed.
		//

		if (prepared) {
			// lastDatabase is read only when parseStale is false, and parseStale becomes false
			// only together with lastDatabase being set. So the null lastDatabase left after
			// setCommand is never dereferenced here. Switching database after the last parse
			// forces a reparse.
			if (!parseStale && !lastDatabase.equalsIgnoreCase(tdsConnection.getDatabase())) {
				parseStale = true;
			}
			if (parseStale) {
				parseExecCall();
				if (sqlParsed) {
					sqlText = prepareLegacyExecution();
				} else {
					sqlText = prepareExecution();
				}
				// The match is a case-insensitive substring test on the final SQL, so sp_trace
				// inside a literal or comment also counts.
				if (sqlText.toLowerCase().contains("sp_trace")) {
					isTraceStatement = true;
				} else {
					isTraceStatement = false;
				}
				parseStale = false;
				lastDatabase = tdsConnection.getDatabase();
			}
		} else {
			createRequest();
		}

		//
		// Pass the cursor settings to a cursor request.
		//

		if (request instanceof CursorProtocol) {
			((CursorProtocol) request).setCursorOptions(getCursorParameters(), cursorName);
		}

		//
		// Set the SQL of an unprepared request.
		//

		if (!prepared) {
			// The RPC path sends the SQL unchanged. Neither the identity query nor the OUTPUT
			// clause is added there.
			if (useRpcExecution()) {
				sqlText = command.getSql();
				((TdsRequestBase) request).setSql(sqlText);
			} else {
				sqlText = command.getSql();
				// returnIdentity takes precedence over generatedKeyColumns when both are set.
				if (returnIdentity) {
					sqlText += identityQuery();
				} else if (generatedKeyColumns != null) {
					sqlText = rewriteWithOutputClause();
				}
				((TdsSqlRequest) request).setSql(sqlText);
			}
			if (sqlText.toLowerCase().contains("sp_trace")) {
				isTraceStatement = true;
			} else {
				isTraceStatement = false;
			}
		}

		// The DBCC check uses the original SQL as a case-insensitive substring.
		if ((command.getOriginalSql()).toLowerCase().contains("dbcc")) {
			request.dbccCommand = true;
		} else {
			request.dbccCommand = false;

		}
		try {
			request.execute(this, warnings);
			if (isTraceStatement == true) {
				// A running sp_trace statement keeps cancelRequested set, which lets
				// requestInterrupt(0) interrupt it.
				traceActive = true;
				this.setCancelRequested(true);

			} else {
				traceActive = false;
				this.setCancelRequested(false);

			}

		} catch (SQLException e) {

			// reset cancel and moreresults flags
			this.setCancelRequested(false);

			this.setMoreResults(false);
			// A message carrying this marker invalidates the connection before the error is
			// rethrown. Any other error leaves the connection usable.
			if ((e.getMessage().indexOf("DDTEK1") != -1)) {
				tdsConnection.invalidate();
				throw e;
			} else {
				throw e;
			}
		}
		batchPending = false;
	}

	/**
	 * Determines which query syntax to use to return the identity.
	 */
	public String identityQuery() {
		if (tdsConnection.getProtocolLevel() == 1) {
			return " select @@identity";
		}
		return " select SCOPE_IDENTITY()";
	}

	/**
	 * Determine if the statement qualifies for bulk load. If so, prepare statement
	 * state so that it can be bulk loaded.
	 */
	private final void prepareBulkLoad() throws SQLException {
		int valueIndex;
		int columnCount;
		String columnList;
		String tableName;
		ColumnMetadata colsMetadata[];

		// Disabled is set first, so every early return leaves bulk load off. executeBatch calls
		// this only while the state is unattempted, so eligibility is decided on the first batch.
		bulkLoadState = BULK_DISABLED;

		if (connection.settings.isBulkLoadEnabled() == false) {
			return;
		}

		//
		// Ensure that the query is an insert.
		//

		if (command.getType() != 4) {
			bulkLoadMessage = "SQL statement is not an INSERT. Bulk load not possible";
			return;
		}

		//
		// Ensure that the query has a table name that is unambiguous.
		//

		tableName = command.getTableName();
		if (tableName == null) {
			bulkLoadMessage = "The table name could not be determined for the specified query. It may be too complex. Bulk load not possible";
			return;
		}

		columnList = command.getColumnList();
		if (columnList == null) {
			bulkLoadMessage = "The SQL statement did not specify a column list. Bulk load not possible";
			return;
		}

		//
		// The query must use all parameters. No literals.
		//

		columnCount = command.getValueCount();
		for (valueIndex = 1; valueIndex <= columnCount; valueIndex++) {
			// Every value must be exactly a parameter marker after trimming. For example, VALUES
			// (?, 5) disables bulk load.
			if (command.getValue(valueIndex).trim().equalsIgnoreCase("?") == false) {
				bulkLoadMessage = "Literals were present in the SQL. All values must be specified via parameters. Bulk load not possible";
				return;
			}
		}

		//
		// Column metadata must be available for all the parameters.
		//

		colsMetadata = (((SQLServerImplConnection) connection).getBulkColumns(tableName, columnList));
		if (colsMetadata == null) {
			bulkLoadMessage = "Missing column metadata. Bulk load not possible";
			return;
		}
		// More markers than columns is rejected. Fewer markers than columns is allowed.
		if (command.getParameterCount() > colsMetadata.length) {
			bulkLoadMessage = "Unequal number of parameter markers and column count. Parameters must be specified for each column. Bulk load not possible";
			return;
		}

		//
		// Bulk loader is enabled.
		//

		bulkLoader = new TdsBulkLoader(this);
		bulkLoader.setTableName(tableName);
		bulkLoader.setColumns(colsMetadata);
		bulkLoader.setBatchSize(connection.settings.getBulkLoadBatchSize());
		bulkLoader.setWarnings(warnings);
		bulkLoader.setOptions(connection.getBulkLoadOptions());

		bulkLoadState = BULK_ENABLED;
	}

	/**
	 * Execute the statement in batched mode.
	 */
	@Override
	public void executeBatch() throws SQLException, BatchUpdateException {
		RowSource bulkRows;
		String sqlString;

		//
		// Procedure calls, other than WITH statements, cannot be batched.
		//

		if (isProcedureCall() && command.getFirstKeyword().equalsIgnoreCase("with") == false) {
			// Procedure calls cannot be batched unless the first keyword is WITH.
			throw errorFactory.createException(6053);
		}

		//
		// Clear on new executions.
		//

		batchException = null;

		//
		// Determine if the statement is eligible for bulk load.
		//

		if (bulkLoadState == BULK_UNATTEMPTED) {
			prepareBulkLoad();
		}

		if (bulkLoadState == BULK_ENABLED) {
			bulkRows = (RowSource.create(parameterSets, errorFactory));
			bulkLoader.setRowSource(bulkRows);

			try {
				bulkLoader.load();
				bulkOk = true;
			} catch (SQLException bulkException) {
				bulkOk = false;
				// A bulk failure is reported as error 6176, with the loader's own exception
				// chained after it. Every row is marked SUCCESS_NO_INFO because the loader gives
				// no per-row counts.
				batchException = (BatchException) addBatchError(errorFactory.createException(6176));
				batchException.setNextException(bulkException);
				throw batchException;
			}

			if (bulkOk) {
				if (batchException == null) {
					state = 3;
					batchPending = true;
					return;
				}
				throw batchException;
			}
		}

		//
		// Recompile the SQL statement.
		//

		if (!parseStale && !lastDatabase.equalsIgnoreCase(tdsConnection.getDatabase())) {
			parseStale = true;
		}
		if (parseStale) {
			parseExecCall();
			if (sqlParsed) {
				sqlString = prepareLegacyExecution();
			} else {
				sqlString = prepareExecution();
			}
			if (sqlString.toLowerCase().contains("sp_trace")) {
				isTraceStatement = true;
			} else {
				isTraceStatement = false;
			}
			parseStale = false;
			lastDatabase = tdsConnection.getDatabase();
		}

		//
		// Execute the batch.
		//

		try {
			batchException = null;
			request.execute(this, warnings);
			if (isTraceStatement == true) {
				traceActive = true;
				this.setCancelRequested(true);
			} else {
				traceActive = false;
				this.setCancelRequested(false);
			}
		} catch (SQLException e) {

			// reset cancel and moreresults flags
			this.setCancelRequested(false);

			this.setMoreResults(false);
			// Errors that end the connection, socket timeouts and SQLSTATE class 08 (connection
			// exception) are thrown at once. All other errors are kept and surface from
			// getUpdateCounts.
			if ((e.getMessage().indexOf("DDTEK1") != -1)) {
				tdsConnection.invalidate();
				throw e;
			} else if (e.getMessage().indexOf("SOCKETTIMEOUT") != -1) {
				throw e;
			} else if (e.getSQLState() != null && e.getSQLState().startsWith("08")) {
				throw e;
			} else {
				// Other errors are reported when the update counts are read.
				batchException = new BatchException(e, new int[0]);
			}
		}

		// Set even after a deferred error, so nextResult reports state 3 and the caller goes on to
		// read the update counts.
		batchPending = true;
	}

	/**
	 * Add an error to the batch update exception chain.
	 */
	public BatchUpdateException addBatchError(SQLException executionError) {
		int sqlStatus[];
		BatchException nextError;
		int index;

		//
		// Append error to batch exception chain.
		//
		sqlStatus = new int[parameterSets.size()];
		for (index = 0; index < (parameterSets.size()); index++) {
			sqlStatus[index] = Statement.SUCCESS_NO_INFO;
		}
		nextError = new BatchException(executionError, sqlStatus);
		if (batchException == null) {
			batchException = nextError;
		} else {
			batchException.setNextException(nextError);
		}
		return batchException;
	}

	/**
	 * Get the row updates for a batch update.
	 */
	@Override
	public int[] getUpdateCounts() throws SQLException {
		boolean nextResult;
		int results[];
		int partialResult[];
		int index;
		int trimmedResults[];

		//
		// After a bulk load no counts are available.
		//

		results = (new int[parameterSets.size()]);
		// After a bulk load every row reports SUCCESS_NO_INFO and the server is not read.
		if (bulkOk) {
			for (index = 0; index < (parameterSets.size()); index++) {
				results[index] = Statement.SUCCESS_NO_INFO;
			}
			return results;
		}

		//
		// Get each statement execution count. On failure, gather up the faults and
		// treat them as statement failure, but continue reading counts.
		//

		index = 0;
		partialResult = new int[1];
		nextResult = false;
		while (nextResult == false) {
			try {

				// A false return delivers a count in partialResult, and true ends the loop. An
				// error marks the current row EXECUTE_FAILED, and reading then continues with the
				// next count.
				nextResult = request.nextUpdateCount(partialResult, warnings);
				if (nextResult == false) {
					results[index++] = partialResult[0];
				}

			} catch (SQLException nextException) {
				if (batchException == null) {
					batchException = new BatchException(nextException, null);
				} else {
					batchException.setNextException(nextException);
				}
				if (index < results.length) {
					results[index++] = Statement.EXECUTE_FAILED;
				}
			}
		}

		//
		// If there were errors, throw an exception as required.
		//

		if (batchException == null) {
			return results;
		}

		//
		// Attach the counts received so far to the exception.
		//

		if (index == results.length) {
			batchException.setUpdateCounts(results);
			throw batchException;
		} else {
			// Fewer counts than parameter sets are attached trimmed. For example, with 4 sets, 2
			// counts and a deferred error, the exception carries an array of length 2.
			trimmedResults = new int[index];
			for (int count = 0; count < index; count++) {
				trimmedResults[count] = results[count];
			}
			batchException.setUpdateCounts(trimmedResults);
			throw batchException;
		}
	}

	/**
	 * Whether the request of a procedure call has metadata available.
	 */
	@Override
	public boolean hasProcedureMetadata() throws SQLException {
		if (executionKind == 0 && command != null) {
			if (command.getType() == 1 && request != null) {
				return request.metadataAvailable;
			}
		}
		return false;
	}

	/**
	 * Get the result metadata from the server and, if reuseMetadata is given,
	 * copy its column types into it.
	 */
	@Override
	public ResultMetadata describe(ResultMetadata reuseMetadata) throws SQLException {
		ResultMetadata temporaryMetadata;
		int columnIndex;

		// These execution kinds keep the caller's metadata unchanged, which may be null.
		if (executionKind == 3 || executionKind == 4) {
			return reuseMetadata;
		}

		if (request == null) {
			// Without a request, the metadata comes from an FMTONLY run, and the setting is turned
			// off again straight away, also when the run fails.
			try {
				temporaryMetadata = describeMetadata();
			} finally {
				resetFmtOnly();
			}
		} else {
			temporaryMetadata = request.getMetadata();
			// Cleared once taken, so hasProcedureMetadata reports false until the request has
			// metadata again.
			request.metadataAvailable = false;
		}

		// If metadata is not provided then just return temporary
		// metadata

		if (reuseMetadata == null) {
			return temporaryMetadata;
		}

		//
		// Replace the types of reuseMetadata by temporaryMetadata
		//

		if (executionKind == 8) {
			reuseMetadata.getColumn(1).typeInfo = temporaryMetadata
					.getColumn(1).typeInfo;
		} else {
			// Only columns present in both sets are updated. For example, if the caller has 5
			// columns and the server describes 3, columns 4 and 5 keep their own types.
			for (columnIndex = 1; columnIndex <= reuseMetadata.getColumnCount(1); columnIndex++) {
				if (columnIndex <= temporaryMetadata.getColumnCount(0)) {
					reuseMetadata.getColumn(columnIndex).typeInfo = temporaryMetadata
							.getColumn(columnIndex).typeInfo;
				}
			}
		}
		return reuseMetadata;

	}

	/**
	 * Describe the parameters through the SQL analyzer; the result becomes the parameter info.
	 */
	@Override
	public ResultMetadata describeParameters() throws SQLException {
		LongList parameterMetadata = new LongList();
		new SqlAnalyzer(errorFactory, tdsConnection, sessionState, tdsTypeInfo, command.getOriginalSql(),
				parameterMetadata, false).analyze();
		parameterInfo = new ResultMetadata(parameterMetadata.size());
		for (int i = 1; i <= parameterMetadata.size(); i++) {
			TdsColumnMeta meta = (TdsColumnMeta) parameterMetadata.get(i - 1);
			ColumnDescriptor column = parameterInfo.getColumn(i);
			column.typeInfo = meta;
			column.sqlType = meta.jdbcType;
			column.typeName = meta.typeName;
			column.nullable = true;
		}
		return parameterInfo;
	}

	/**
	 * Move to the next result and return its state.
	 */
	@Override
	public int nextResult() throws SQLException {
		try {

			//
			// If access via regular accessor, have it created now.
			//
			ensureResultHandler();

			//
			// A batch has been executed.
			//
			if (batchPending) {
				state = 3;
				return state;
			}

			//
			// Generated keys: read the result rows from the request.
			//

			if (generatedKeyColumns != null && resultRows == null) {
				request.readResults(1, warnings);
				resultRows = new ResultRows(tdsConnection.context);
				resultRows.setStatement(this);

				//
				// Save the metadata for future use.
				//

				metadata = describe(null);

				resultRows.setMetadata(metadata);
				ResultHandler metadataAccessor = newResultHandler();
				metadataAccessor.setStatement(this);
				resultRows.setHandler(metadataAccessor);

				resultRows.setPosition(-1);
				// resultRows is no longer null, so the recursive call skips this block and goes on
				// to the state switch. Position -1 places the rows before the first one.
				return nextResult();
			}

			//
			// A cursor request that is not complete reports its own state.
			//

			if (request instanceof CursorProtocol) {
				// An incomplete cursor request reports its own state without reading from the
				// server.
				if (!((CursorProtocol) request).isComplete()) {
					state = request.getState();
					return state;
				}
			}

			switch (state) {

			case 0:
				// The first call after execute reads in a different mode for plain statements.
				if (plainStatement) {
					request.readResults(5, warnings);
				} else {
					request.readResults(1, warnings);
				}
				break;

			case 1:
				// State 1 reads nothing and only ends the trace flag.
				traceActive = false;
				break;

			case 2:
			case 3:
				//
				// Clear current result handler and read on.
				//

				resultHandler = null;
				request.readResults(1, warnings);
				break;

			default:
				break;
			}

			//
			// Bind the return value.
			//

			if (request.getState() == 1) {
				bindReturnValue();
			}

			state = request.getState();
			return state;
		} finally {
			if (getMoreResults()) {
				setCancelRequested(false);
				setMoreResults(false);
				// The interrupt path sets moreResults through requestInterrupt, so a cancel that
				// lands while results are being read becomes an HY008 error. It replaces any state
				// this method would have returned. Both flags are cleared first, so the error is
				// raised only once.
				throw connection.exceptionFactory.newExceptionWithState(6078, "HY008");
			}
		}
	}

	/**
	 * Get the metadata of the identity column.
	 */
	@Override
	public ResultMetadata getGeneratedKeysMetadata() throws SQLException {
		ResultMetadata metadata;
		ColumnDescriptor identityColumn;

		if (generatedKeyColumns != null) {
			return this.metadata;
		}

		// Plain statements already read in this mode in nextResult. Other statements read here to
		// reach the identity row.
		if (plainStatement == false) {
			request.readResults(5, warnings);
		}
		try {
			// identityValue is set only here. SingleResult returns whatever was stored, so this
			// must run before getGeneratedKeys is read. A value that cannot be converted gives
			// null metadata.
			identityValue = request.getColumn(1, 0).value.getBigDecimal(null);
		} catch (Exception e) {
			identityValue = null;
		}
		if (identityValue != null) {
			metadata = request.getMetadata();
			identityColumn = metadata.getColumn(1);
			identityColumn.columnName = "IDENTITYCOL";
			identityColumn.label = "IDENTITYCOL";
			return metadata;
		}

		return null;
	}

	/**
	 * obtains the result row handler for generated keys.
	 */
	@Override
	public ResultHandler getGeneratedKeys() throws SQLException {
		if (generatedKeyColumns != null) {
			return resultRows;
		} else {
			return new SingleResult();
		}
	}

	/**
	 * Add an output clause for the generated key columns before VALUES or
	 * SELECT.
	 */
	protected String rewriteWithOutputClause() throws SQLException {
		SqlTokenizer tokenizer;
		SqlToken token;
		String sqlText;
		int keyIndex;
		String tokenText;

		tokenizer = new SqlTokenizer();
		sqlText = "";

		tokenizer.setInput(command.getSql(), '\'', '\"');
		token = tokenizer.next();
		while (token.type != 6) {

			if (token.type == 9) {
				tokenText = token.text.toLowerCase();
				if (tokenText.equals("values") || tokenText.equals("select")) {
					// Inserted before each VALUES or SELECT word. For example, keys id and ts add
					// "output inserted.id , inserted.ts " in front of it. generatedKeyColumns must
					// hold at least one name once such a word is found.
					sqlText += "output inserted." + generatedKeyColumns[0] + " ";
					for (keyIndex = 1; keyIndex < generatedKeyColumns.length; keyIndex++) {
						sqlText += ", inserted." + generatedKeyColumns[keyIndex] + " ";
					}
				}
			}

			//
			// Copy the token.
			//

			sqlText += token.text;
			token = tokenizer.next();
		}
		return sqlText;
	}

	/**
	 * creates an accessor to the underlying resultset.
	 */
	@Override
	public ResultHandler createResultHandler(int resultHandlerType) {
		if (resultHandlerType == 0) {
			resultHandler = new TdsBaseAccessor();
			resultHandler.bind(request, fetchSize);
		} else if (resultHandlerType == 1) {
			resultHandler = new ColumnMetadataAccessor();
			resultHandler.bind(request, fetchSize);
		} else if (resultHandlerType == 3) {
			resultHandler = new SequentialRowAccessor();
			resultHandler.bind(request, fetchSize);
		} else {
			// Every other handler type casts the request to CursorProtocol, so types other than 0,
			// 1 and 3 require a cursor request.
			resultHandler = new CachedRowAccessor();
			((CachedRowAccessor) resultHandler).bindCursor((CursorProtocol) request, fetchSize);
		}
		return resultHandler;
	}

	/**
	 * Return the access method for the current query.
	 */
	@Override
	public int getResultHandlerType() {
		if (executionKind != 0) {
			return 1;
		}
		if (request instanceof CursorProtocol) {
			return 2;
		}
		// Streaming access is used only when fetchSize is -1 and the request supports it.
		if ((request.supportsStreaming()) && (fetchSize == -1)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Create a result handler for the current request.
	 */
	@Override
	public ResultHandler newResultHandler() {
		int resultHandlerType;

		if (request instanceof CursorProtocol) {
			resultHandlerType = 2;
		} else if (request.supportsStreaming() && (fetchSize == -1)) {
			resultHandlerType = 3;
		} else {
			resultHandlerType = 0;
		}
		return createResultHandler(resultHandlerType);
	}

	/**
	 * Return the update count of the current request.
	 */
	@Override
	public int getUpdateCount() throws SQLException {
		if (request != null) {
			return request.getUpdateCount();
		} else {
			return 0;
		}
	}

	/**
	 * Determine if the current SQL command is a stored procedure call.
	 */
	private final boolean isProcedureCall() {
		return command.getType() == 1;
	}

	/**
	 * Determine if the parameters need to be analyzed before execution.
	 */
	private final boolean hasLobParameters() {
		SQLServerImplConnection implConnection;
		ResultRow currentRow;
		int parameterCount;
		CellValue parameterValue;

		//
		// Batched SQL statements are not eligible.
		//

		if (parameterSets == null || parameterSets.size() != 1) {
			return false;
		}

		implConnection = ((SQLServerImplConnection) tdsConnection.context.connection);
		currentRow = parameterSets.getRow(0);
		parameterCount = currentRow.getParameterCount();

		//
		// Character types.
		//

		if (implConnection.textBindMode == 1 || implConnection.textBindMode == 5) {
			for (int i = 1; i <= parameterCount; i++) {
				parameterValue = currentRow.getValue(i);
				if (parameterValue != null) {
					if (parameterValue.sqlType == Types.CHAR || parameterValue.sqlType == Types.NCHAR
							|| parameterValue.sqlType == Types.VARCHAR || parameterValue.sqlType == Types.NVARCHAR
							|| parameterValue.sqlType == Types.LONGVARCHAR
							|| parameterValue.sqlType == Types.LONGNVARCHAR || parameterValue.sqlType == Types.CLOB
							|| parameterValue.sqlType == Types.NCLOB) {
						return true;
					}
				}
			}
		}

		//
		// Date and time types.
		//

		if ((implConnection.textBindMode == 2 || implConnection.textBindMode == 5) && tdsConnection.getServerMajorVersion() >= 10) {
			for (int i = 1; i <= parameterCount; i++) {
				parameterValue = currentRow.getValue(i);
				if (parameterValue != null) {
					if (parameterValue.sqlType == Types.DATE || parameterValue.sqlType == Types.TIME
							|| parameterValue.sqlType == Types.TIMESTAMP) {
						return true;
					}
				}
			}
		}

		//
		// XML.
		//

		if ((implConnection.textBindMode == 3 || implConnection.textBindMode == 5) && tdsConnection.getServerMajorVersion() >= 9) {
			for (int i = 1; i <= parameterCount; i++) {
				parameterValue = currentRow.getValue(i);
				if (parameterValue != null) {
					if (parameterValue.sqlType == Types.SQLXML) {
						return true;
					}
				}
			}
		}

		//
		// Binary types.
		//

		if ((implConnection.textBindMode == 4 || implConnection.textBindMode == 5) && tdsConnection.getServerMajorVersion() >= 9) {
			for (int i = 1; i <= parameterCount; i++) {
				parameterValue = currentRow.getValue(i);
				if (parameterValue != null) {
					if (parameterValue.sqlType == Types.BINARY || parameterValue.sqlType == Types.VARBINARY
							|| parameterValue.sqlType == Types.LONGVARBINARY || parameterValue.sqlType == Types.BLOB) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Determine if the parameter types should be taken from the server's
	 * description.
	 */
	private final boolean hasLargeParameters() {
		ResultRow currentRow;
		int parameterCount;
		CellValue parameterValue;

		//
		// Batched SQL statements are not eligible.
		//

		if (parameterSets == null || parameterSets.size() != 1) {
			return false;
		}

		currentRow = parameterSets.getRow(0);
		parameterCount = currentRow.getParameterCount();
		SQLServerImplConnection implConnection = ((SQLServerImplConnection) tdsConnection.context.connection);
		// Mode 5 enables both groups. Unlike hasLobParameters, SQLXML belongs to the character
		// group here and input values are checked.
		if (implConnection.describeParamMode == 1 || implConnection.describeParamMode == 5) {
			for (int i = 1; i <= parameterCount; i++) {
				parameterValue = currentRow.getInputValue(i);
				if (parameterValue != null) {
					if (parameterValue.sqlType == Types.CHAR || parameterValue.sqlType == Types.NCHAR
							|| parameterValue.sqlType == Types.VARCHAR || parameterValue.sqlType == Types.NVARCHAR
							|| parameterValue.sqlType == Types.LONGVARCHAR
							|| parameterValue.sqlType == Types.LONGNVARCHAR || parameterValue.sqlType == Types.CLOB
							|| parameterValue.sqlType == Types.NCLOB || parameterValue.sqlType == Types.SQLXML) {
						return true;
					}
				}
			}
		}

		if ((implConnection.describeParamMode == 2 || implConnection.describeParamMode == 5) && tdsConnection.getServerMajorVersion() >= 10) {
			for (int i = 1; i <= parameterCount; i++) {
				parameterValue = currentRow.getInputValue(i);
				if (parameterValue != null) {
					if (parameterValue.sqlType == Types.DATE || parameterValue.sqlType == Types.TIME
							|| parameterValue.sqlType == Types.TIMESTAMP) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Set the parameter types from the type names described by the server.
	 */
	final void applyColumnTypes(LongList columnMetadata) {
		int columnIndex;
		String typeName;
		ResultRow currentRow = null;
		TdsColumnMeta inputDescription;
		int columnCount;

		try {
			parameterInfo.refresh();
			currentRow = parameterSets.getRow(0);
			columnCount = currentRow.getParameterCount();

			for (columnIndex = 0; columnIndex < columnCount; columnIndex++) {

				//
				// Translate the type name to a TDS type.
				//
				typeName = currentRow.getDescription(columnIndex).typeName;
				// Parameters are indexed from 0 here. The same index is used to read the described
				// column.
				currentRow.values[columnIndex].size = currentRow.getDescription(columnIndex).size;
				inputDescription = (TdsColumnMeta) columnMetadata.get(columnIndex);

				// Dispatches on the length of the type name. Unmatched names of length 4, 5, 7 and
				// 8 get the fallback type of their case. Unmatched names of length 9, 12, 13 and
				// 14 keep their type. Any other length is set to 0.
				switch (typeName.length()) {

				case 4:
					if (typeName.equalsIgnoreCase("TEXT")) {
						currentRow.values[columnIndex].tdsType = 35;
						break;
					}
					if (typeName.equalsIgnoreCase("DATE")) {
						currentRow.values[columnIndex].tdsType = 40;
						break;
					}
					if (typeName.equalsIgnoreCase("TIME")) {
						currentRow.values[columnIndex].tdsType = 41;
						break;
					}
					currentRow.values[columnIndex].tdsType = 39;
					break;

				case 5:
					if (typeName.equalsIgnoreCase("NTEXT")) {
						currentRow.values[columnIndex].tdsType = 99;
						break;
					}
					currentRow.values[columnIndex].tdsType = -17;
					break;

				case 7:
					currentRow.values[columnIndex].tdsType = 39;
					break;

				case 8:
					if (typeName.equalsIgnoreCase("DATETIME")) {
						currentRow.values[columnIndex].tdsType = 111;
						break;
					}
					currentRow.values[columnIndex].tdsType = -25;
					break;

				case 9:
					if (typeName.equalsIgnoreCase("DATETIME2")) {
						currentRow.values[columnIndex].tdsType = 42;
					}
					break;

				case 12:
					if (typeName.equalsIgnoreCase("VARCHAR(MAX)")) {
						currentRow.values[columnIndex].tdsType = 39;
						// MAX types also raise the described maximum length to 65535.
						inputDescription.maxLength = 65535;
					}
					break;

				case 13:
					if (typeName.equalsIgnoreCase("NVARCHAR(MAX)")) {
						currentRow.values[columnIndex].tdsType = -25;
						inputDescription.maxLength = 65535;
						break;
					}
					if (typeName.equalsIgnoreCase("SMALLDATETIME")) {
						currentRow.values[columnIndex].tdsType = 111;
					}
					break;

				case 14:
					if (typeName.equalsIgnoreCase("DATETIMEOFFSET")) {
						currentRow.values[columnIndex].tdsType = 43;
					}
					break;

				default:
					currentRow.values[columnIndex].tdsType = 0;
					break;
				}
			}
		} catch (Exception e) {
			//
			// Types are left as they are on failure.
			//
		}
	}

	/**
	 * Whether procedure calls are sent as RPCs.
	 */
	private final boolean useProcedureRpc() {
		return (getImplConnection()).procedureRpc;
	}

	/**
	 * Determine if the statement is a single statement without a nested EXEC or
	 * OUTPUT.
	 */
	private final boolean isPlainStatement() throws SQLException {
		String sqlCommand;

		// Direct execution mode never treats a statement as plain. Neither does SQL holding more
		// than one statement.
		if ((getImplConnection()).directExecution == true) {
			return false;
		}

		if (command.getStatementCount() > 1) {
			return false;
		}
		if (command.getType() == 4 ||
				command.getType() == 5 ||
				command.getType() == 6) {

			boolean checkOutput = false;
			// On server major version 9 or later, OUTPUT after the first word also counts as a
			// nested command.
			if (tdsConnection.getServerMajorVersion() >= 9) {
				checkOutput = true;
			}
			return (hasNestedCommand(checkOutput, false) == false);
		}

		if (tdsConnection.getServerMajorVersion() >= 9) {
			sqlCommand = command.getFirstKeyword().toLowerCase();
			// Any keyword starting with CREATE qualifies, but ALTER and DROP must match exactly.
			if (sqlCommand.startsWith("create") || sqlCommand.equals("alter") || sqlCommand.equals("drop")) {
				return (hasNestedCommand(false, true) == false);
			}

			if (sqlCommand.equals("grant") || sqlCommand.equals("deny") || sqlCommand.equals("revoke")) {
				return (hasNestedCommand(false, false) == false);
			}
		}

		return false;
	}

	/**
	 * Determine if max rows can be applied with SET ROWCOUNT.
	 */
	private final boolean isSingleExecution() {

		if (command.getStatementCount() > 1) {
			return false;
		}
		// Only a single procedure call without a nested EXEC gets max rows through SET ROWCOUNT.
		if (command.getType() == 1) {
			return (hasNestedCommand(false, false) == false);
		}
		return false;
	}

	/**
	 * Determine if a keyword after the first word starts a nested command.
	 */
	public boolean hasNestedCommand(boolean checkOutput, boolean allowDML) {
		SqlTokenizer sqlTokenizer;
		String keyword;
		int identifierCount;
		boolean nested;
		SqlToken sqlToken;

		nested = false;
		identifierCount = 0;
		sqlTokenizer = new SqlTokenizer();
		sqlTokenizer.setInput(command.getSql(), '\'', '\"');

		//
		// Loop through sql and scan for suspicous tokens.
		//

		while (true) {
			sqlToken = sqlTokenizer.next();
			if ((sqlToken.type == 6)) {
				break;
			}

			if (sqlToken.type == 17) {
				continue;
			}

			//
			// Only identifiers are checked.
			//

			if (sqlToken.type != 9) {
				continue;
			}

			//
			// Keywords after the first word are checked.
			//

			if (identifierCount == 1) {
				keyword = sqlToken.text.toLowerCase();

				//
				// EXEC, EXECUTE or, if allowed, OUTPUT.
				//

				if (keyword.equals("exec") || keyword.equals("execute")
						|| (checkOutput && keyword.equals("output"))) {
					nested = true;
					break;
				}

				//
				// DDL and DML keywords, if allowed.
				//

				if (allowDML && (keyword.equals("create") || keyword.equals("insert")
						|| keyword.equals("delete") || keyword.equals("update") || keyword.equals("select")
						|| keyword.equals("drop"))) {
					nested = true;
					break;
				}
			} else {
				// The first identifier is skipped, and every later identifier is checked. For
				// example, in "INSERT t EXEC p" the EXEC is found, while a lone "EXEC p" is not
				// nested.
				identifierCount = 1;
			}
		}

		//
		// Return computed status.
		//

		return nested;
	}

	/**
	 * Determine if the current statement is transaction control sensitive.
	 */
	public boolean isTransactionControl() {
		SqlTokenizer sqlTokenizer;
		boolean found;
		SqlToken sqlToken;

		found = false;
		sqlTokenizer = new SqlTokenizer();
		sqlTokenizer.setInput(command.getSql(), '\'', '\"');

		//
		// Scan the SQL for COMMIT or ROLLBACK.
		//

		while ((sqlToken = sqlTokenizer.next()).type != 6) {

			//
			// Only identifiers are checked.
			//

			if ((sqlToken.type == 17 || sqlToken.type == 2 || sqlToken.type != 9)) {
				// Only the type check affects the result here. COMMIT or ROLLBACK anywhere in the
				// SQL counts, including inside a batch of statements.
				continue;
			}

			String word = sqlToken.text.toLowerCase();
			if (word.equals("commit") || word.equals("rollback")) {
				found = true;
				break;
			}
		}

		//
		// Return computed status.
		//

		return found;
	}

	/**
	 * Determine if the scrollable result set type needs a cursor request.
	 */
	@Override
	public boolean needsCursorRequest(int resultSetType) {
		// These are the JDBC scroll-insensitive and scroll-sensitive types. A read-only result set
		// (1007) always needs a cursor. Other concurrencies need one only when updatable cursors
		// are on.
		if ((resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE || resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE)) {
			if (resultSetConcurrency == ResultSet.CONCUR_READ_ONLY) {
				return true;
			}
			return (getImplConnection()).updatableCursors;
		}
		return false;
	}

	/**
	 * The driver supports updateable result sets.
	 */
	@Override
	public boolean supportsUpdatableCursors() {
		return (getImplConnection()).updatableCursors;
	}

	@Override
	public boolean supportsGeneratedKeys() {
		return true;
	}

	/**
	 * Returns the specific connection for this statement.
	 */
	private final SQLServerImplConnection getImplConnection() {
		return (SQLServerImplConnection) connection;
	}

	/**
	 * Describe the result columns of the query without running it.
	 */
	private final ResultMetadata describeMetadata() throws SQLException {
		String sqlText;
		SqlTokenizer sqlTokenizer;
		TdsSqlRequest fmtOnlyRequest;
		SqlToken sqlToken;

		sqlTokenizer = new SqlTokenizer();

		//
		// Run the query with FMTONLY ON, parameter markers replaced by null.
		//

		sqlText = "SET FMTONLY ON ";
		sqlTokenizer.setInput(command.getSql(), '\'', '\"');
		if (command.getParameterCount() > 0) {
			while ((sqlToken = sqlTokenizer.next()).type != 6) {
				if (sqlToken.type == 8) {
					// Markers become null literals so the statement can be described without bound
					// values. For example, "where b = ?" becomes "where b = null".
					sqlText += "null";
				} else {
					sqlText += sqlToken.text;
				}
			}
		} else {
			sqlText += command.getSql();
		}

		//
		// Return SQL result meta data for current column set.
		//

		fmtOnlyRequest = new TdsSqlRequest(tdsConnection, sessionState, tdsTypeInfo);
		fmtOnlyRequest.setSql(sqlText);
		fmtOnlyRequest.setStatement(null);
		fmtOnlyRequest.readResults(1, warnings);
		fmtOnlyRequest.release();
		return fmtOnlyRequest.getMetadata();
	}

	/**
	 * Reset the FMTONLY setting after describeMetadata().
	 */
	private final void resetFmtOnly() {
		TdsSqlRequest fmtOnlyRequest;
		String sqlText;

		//
		// Errors are ignored.
		//

		sqlText = " SET FMTONLY OFF";
		// Failures are ignored, so a failed reset never hides the metadata already obtained.
		try {
			fmtOnlyRequest = new TdsSqlRequest(tdsConnection, sessionState, tdsTypeInfo);
			fmtOnlyRequest.setSql(sqlText);
			fmtOnlyRequest.setStatement(null);
			fmtOnlyRequest.readResults(1, warnings);
			fmtOnlyRequest.release();
		} catch (Exception reset) {
		}
	}

	/**
	 * Determine if the procedure call must be sent as a cursor request.
	 */
	private final boolean useRpcExecution() {

		if (isProcedureCall()) {
			if (useProcedureRpc()) {
				return true;
			}
			if (needsCursorRequest(resultSetType)) {
				return true;
			}
			if (command.requestsScrolling()) {
				return true;
			}
			if (command.requestsUpdates()) {
				return true;
			}
			// 1008 is the JDBC updatable concurrency.
			if ((getImplConnection()).updatableCursors && resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Build a direct execution request.
	 */
	private final void createRequest() {
		if (useRpcExecution()) {
			request = newRpcRequest();
			((TdsResultHandler) request).setParameterMode((getImplConnection()).parameterMode);
		} else {
			request = new TdsSqlRequest(tdsConnection, sessionState, tdsTypeInfo);
		}
	}

	/**
	 * Create the request for a statement with parameters.
	 */
	private final String prepareExecution() throws SQLException {
		String sqlText;
		TdsRequestBase rpcRequest;

		//
		// Create the request.
		//

		if (useRpcExecution()) {
			rpcRequest = newRpcRequest();
		} else {
			rpcRequest = new TdsDirectRequest(tdsConnection, sessionState, tdsTypeInfo, prepared);
		}

		//
		// Process all the input parameters.
		//

		rpcRequest.bindParameters(parameterSets, (getImplConnection()).parameterMode,
				(getImplConnection()).unicodeMode == 0, (getImplConnection()).textBindMode,
				getImplConnection().bindOptions);

		//
		// Analyze the parameters if needed.
		//

		if (hasLobParameters()) {
			sqlAnalyzer = new SqlAnalyzer(errorFactory, tdsConnection, sessionState, tdsTypeInfo, command.getSql(),
					rpcRequest.getParameterMetadata(), false);
			sqlAnalyzer.analyze();
		}
		if (hasLargeParameters()) {
			applyColumnTypes(rpcRequest.getParameterMetadata());
		}

		//
		// Replace the parameter markers.
		//

		addOutputMarkers();

		//
		// Prepare the statement.
		//

		sqlText = command.getSql();
		if (returnIdentity) {
			sqlText += identityQuery();
		} else if (generatedKeyColumns != null) {
			sqlText = rewriteWithOutputClause();
		}
		rpcRequest.setSql(sqlText);
		request = rpcRequest;
		return sqlText;
	}

	/**
	 * Create a new cursor request based on the connection properties.
	 */
	private final CursorProtocol newRpcRequest() {
		boolean updatable;
		int cursorMode;
		String serverName;

		cursorMode = ((SQLServerImplConnection) connection).cursorMode;
		updatable = ((SQLServerImplConnection) connection).updatableCursors;

		// Without updatable cursors, a scrolling request downgrades cursor mode 1 to 0 and adds
		// warning 7020.
		if (updatable == false && command.requestsScrolling() && cursorMode == 1) {
			cursorMode = 0;
			warnings.addWarning(7020);
		}

		serverName = null;
		try {
			serverName = command.resolveName(connection.settings);
		} catch (Exception staleException) {
		}

		return new CursorProtocol(tdsConnection, sessionState, tdsTypeInfo, prepared, resultSetType,
				resultSetConcurrency, serverName, updatable, cursorMode, command.requestsScrolling(),
				command.requestsUpdates());
	}

	/**
	 * Create an RPC request for a parsed EXEC call.
	 */
	private final String prepareLegacyExecution() throws SQLException {
		String sqlText;
		TdsRpcRequest rpcRequest;

		// Only the parsed procedure name is sent. The SQL text is returned unchanged, and no
		// column types are applied.
		rpcRequest = new TdsRpcRequest(tdsConnection, sessionState, tdsTypeInfo, parsedSql, hasOutputParams);
		rpcRequest.bindParameters(parameterSets, (getImplConnection()).parameterMode,
				((getImplConnection()).unicodeMode == 0), (getImplConnection()).textBindMode,
				getImplConnection().bindOptions);

		//
		// Analyze the parameters if needed.
		//

		sqlText = command.getSql();
		if (hasLobParameters()) {
			sqlAnalyzer = new SqlAnalyzer(errorFactory, tdsConnection, sessionState, tdsTypeInfo, sqlText,
					rpcRequest.getParameterMetadata(), true);
			sqlAnalyzer.analyze();
		}
		request = rpcRequest;
		return sqlText;
	}

	/**
	 * Replace the parameter markers with named parameters, marking output
	 * parameters.
	 */
	private final void addOutputMarkers() throws SQLException {
		String markerName;
		ResultRow resultRow;
		int markerIndex;

		for (markerIndex = 1; markerIndex <= command.getParameterCount(); markerIndex++) {

			resultRow = parameterSets.getRow(0);

			// For example, output marker 2 becomes "@P2  OUTPUT", with two spaces.
			markerName = "@P" + markerIndex + " ";
			hasOutputParams = false;

			//
			// A marker preceded by EXEC takes a return value, not an OUTPUT parameter.
			//

			String parameterSql = command.getSegment(markerIndex - 1);
			if (parameterSql != null) {
				parameterSql = parameterSql.trim();
				parameterSql = parameterSql.toUpperCase();
				// A marker right after EXEC takes the return value and is never marked OUTPUT.
				// hasOutputParams is overwritten for each marker, so after the loop it reflects
				// only the last one.
				if (parameterSql.endsWith("EXEC") == true || parameterSql.endsWith("EXECUTE") == true) {
					hasOutputParams = true;
				}
			}

			if (!hasOutputParams && resultRow.getParameter(markerIndex, 2) != null) {
				markerName = markerName + " OUTPUT";
			}
			command.setMarker(markerIndex - 1, markerName);
		}
	}

	/**
	 * Create the result handler if a result is waiting for one.
	 */
	private final void ensureResultHandler() throws SQLException {
		if (state == 2 && resultHandler == null) {
			// The result has not been accessed, so a handler is bound and closed at once to skip
			// its rows. Close errors are logged and never thrown.
			resultHandler = new TdsBaseAccessor();
			resultHandler.setStatement(this);
			resultHandler.bind(request, fetchSize);
			try {
				resultHandler.close();
			} catch (SQLException closeException) {
				tdsConnection.context.getErrorLog().record(closeException);
			}
		}
	}

	/**
	 * Cancel the running request.
	 */
	@Override
	public void cancel() throws SQLException {
		request.cancel();
	}

	/**
	 * Finish pending results on the current connection.
	 */
	public void drainPendingResults() throws SQLException {
		if (tdsConnection.getPendingStatement() != null) {
			// With read-ahead, the pending results are drained. Without it, the pending statement
			// is cancelled. Either way, this statement starts over from state 0.
			if (connection.readAheadEnabled) {
				connection.drainResults();
			} else {
				tdsConnection.getPendingStatement().cancel();
			}
			state = 0;
		}
	}

	/**
	 * Associate connection with statement.
	 */
	@Override
	public void setConnection(ConnectionBase baseConnection) {
		connection = baseConnection;
		tdsConnection = ((SQLServerImplConnection) connection).tdsConnection;
		sessionState = ((SQLServerImplConnection) connection).tdsConnection.getSessionState();
		tdsTypeInfo = ((SQLServerImplConnection) connection).tdsConnection.getTypeInfo();
		request = null;
	}

	/**
	 * Return the bulk loader.
	 */
	@Override
	public BulkLoader getBulkLoader() {
		return bulkLoader;
	}

	@Override
	public void disableBulkLoad() {
		bulkLoadState = BULK_DISABLED;
	}

	/**
	 * Whether an sp_trace statement is executing.
	 */
	@Override
	public boolean isTraceActive() {
		return traceActive;
	}

	/**
	 * This class implements access methods that return a result that represents a
	 * single row and single column.
	 */
	class SingleResult extends ResultHandler {
		boolean consumed;

		/**
		 * Constructor.
		 */
		SingleResult() {
			consumed = false;
		}

		/**
		 * Moves to the single row.
		 *
		 * @return true on the first call only.
		 */
		@Override
		public boolean next(int flags) throws SQLException {
			// Yields exactly one row. getValue ignores its indexes and may return a null identity.
			if (consumed) {
				return false;
			}
			consumed = true;
			return true;
		}

		/**
		 * Returns the identity value.
		 */
		@Override
		public ResultValue getValue(int rowIndex, int fieldIndex) throws SQLException {
			return (tdsConnection.context.connection).createValue(8, SqlConstants.DEFAULT, identityValue);
		}

		/**
		 * Close the iterator.
		 */
		@Override
		public void close() throws SQLException {
		}
	}
}
