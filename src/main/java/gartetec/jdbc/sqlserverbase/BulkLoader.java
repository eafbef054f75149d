package gartetec.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;

import gartetec.sqlserverutil.LongList;

/**
 * Loads rows from a row source into a table using batched inserts.
 */
public class BulkLoader
{
  private static String footprint = "$Revision: #3 $";
  
  /**
   * Windows-style line separator used in the log files
   */
  static String lineSeparator = "\r\n";
  
  /**
   * SQLBaseConnection - used for creating PreparedStatement
   */
  protected BaseConnection connection;

  /**
   * Source of the rows to load
   */
  protected RowSource rowSource;
  
  /**
   * table to load data into
   */
  protected String tableName;
  
  /**
   * Input file, read again to copy the rejected rows
   */
  protected File errorFile;
  
  /**
   * statement to get the result set
   */
  protected LoadStatement statement;
  
  /**
   * ResultSet for meta data
   */
  protected LoadResultSet resultSet;
  
  /**
   * ResultSetMetaData for generating insert statement
   */
  protected LoadResultSetMetaData resultSetMetaData;
  
  /**
   * batch size
   */
  protected long batchSize;
  
  /**
   * Rows loaded
   */
  public long rowsLoaded;

  /**
   * Timer value
   */
  protected long startTime;
  
  /**
   * Rows read from file
   */
  public long rowsRead;
  
  /**
   * Offset added to row numbers in the log and the error rows
   */
  protected long rowOffset = 1;
  
  /**
   * PreparedStatement's querytimeout for batch dml 
   */
  protected long queryTimeout = 0;
  
  
  /**
   * To Find if we are in the middle of a quoted string.
   */
  private boolean inQuotes = false;
  /**
   * Database type
   */
  protected int databaseType = 0;
  /**
   * Load row by row instead of in batches
   */
  protected boolean rowByRow = false;
  
  /**
   * Transfer done?
   */
  protected boolean done;

  /**
   * columns inserted
   */
  int columnCount = 0;
  
  /**
   * File to log error messages to file
   */
  protected String logFileName;
  
  /**
   * Writer for log
   */
  protected java.io.Writer logWriter;
  
  /**
   * Time Stamp of start of load
   */
  protected java.sql.Date loadStarted;


  /**
   * Error Factory
   */
  public ErrorFactory errorFactory;  

  /**
   * Row numbers saved for error logging
   */
  protected LongList errorRows = new LongList();

  /**
   * The columns of the insert, by their index in the table's metadata.
   */
  protected LongList insertColumns = new LongList();
  
  /**
   * Rows of current batch kept for error logging
   */
  private LongList batchRows = new LongList();
  
  /**
   * Write error Rows in File
   */
  protected String rejectFileName;
  
  /**
   * Writer for the rejected rows
   */
  protected java.io.Writer rejectWriter;
  
  /**
   * Maximum Process errors
   */
  protected long maxErrors;
  
  /**
   * Maximum warnings
   */
  protected long maxWarnings;
  
  /**
   * Number of rows failed -- For error files
   */
  protected long errorCount;
  
  /**
   * Number of Warnings
   */
  protected long warningCount;
  
  /**
   * Parser Error
   */
  protected boolean parserError;
  
  /**
   * Expected columns
   */
  protected int expectedColumns;
  
  /**
   * format string
   */
  protected String format;
  
  
public BulkLoader()
{}

/**
 * create BulkLoader instance to load using batched inserts
 * @param con SQLBaseConnection instance
 */
public BulkLoader(BaseConnection con)
{
    // -1 means unlimited errors and warnings. The batch size defaults to 1024 rows.
    connection = con;
    maxErrors = -1;
    maxWarnings = -1;
	batchSize = 1024;
	startTime = TimeUtil.currentTime();
}

/**
 * Interface for reading data from outside of the server
 * 
 * @param rs object that implements RowSource interface
 */
public void setRowSource(RowSource rs)
{
    rowSource = rs;
}


/**
 * target- table name to insert
 * 
 * @param tbl table name
 */
public void setTableName(String tbl)
{
    tableName = tbl;
}


/**
 * size for batched insert
 * 
 * @param size number of statement to batch on 
 */
public void setBatchSize(long size)
{
    batchSize = size;
}

/**
 * gets batched insert batch size
 * @return batched size
 */
public long getBatchSize()
{
  return batchSize;
}

/**
 * Set columns expected
 * 
 * @param columns columns expected on input file
 */
public void setExpectedColumns(int columns)
{
  expectedColumns = columns;
}

/**
 * query timeout for batched insert
 * 
 * @param sec time out in seconds
 */
public void setQueryTimeout(long sec) 
{
    queryTimeout = sec;
}

/**
 * Set File input source 
 * 
 * @param errorFile input source file
 */
public void setErrorFile(File errorFile) 
{
    this.errorFile = errorFile;
}

/**
 * Start row from the Source
 * 
 * @param rowOffset starting row
 */
public void setRowOffset(long rowOffset) 
{
    this.rowOffset = rowOffset;
}

/**
 * Log file
 * 
 * @param logFileName  log file to dump debug messages
 */
public void setLogFileName(String logFileName) 
{
    this.logFileName = logFileName;
}


/**
 * Output file for Data Rows with errors
 * 
 * @param rejectFileName  error dump file
 */
public void setRejectFileName(String rejectFileName)
{
    this.rejectFileName = rejectFileName;
}

/**
 * Set the maximum number of rows with error before quitting 
 * default is -1 (infinite)
 * 
 * @param maxErrors  max errors after which we stop bulk copy
 */
public void setMaxErrors(long maxErrors)
{
    this.maxErrors = maxErrors;
}

/**
 * Set the maximum number of warnings allowed before quitting 
 * default is -1 (infinite)
 * 
 * @param maxWarnings  max warnings after which we stop
 */
public void setMaxWarnings(long maxWarnings)
{
    this.maxWarnings = maxWarnings;
}

/**
 * Set the error factory
 * 
 * @param factory Error factory
 */
public void setErrorFactory(ErrorFactory factory)
{
    errorFactory = factory;
}

/**
 * set format string
 * 
 * @param format format string
 */
public void setFormat(String format)
{
  this.format = format;
} 


/**
 * buildInsertSql - retrieves ResultSet metadata from the target 
 * table and then builds an Insert statement string.
 * 
 * @exception SQLException - is thrown on error
 * @return String that contains the INSERT statement
 */
private final String buildInsertSql()
    throws SQLException
{

    // The condition matches no rows, so the query returns only the column metadata.
    String sql = "SELECT * FROM " + tableName + " WHERE 0=1";
    
    statement = (LoadStatement) connection.createStatement();
    
    resultSet = (LoadResultSet) statement.executeQuery(sql);
    
    resultSetMetaData = (LoadResultSetMetaData) resultSet.getMetaData();
    
    StringBuilder b = new StringBuilder();

  b.append("insert into " + tableName + " ( ");
  
  columnCount = 0;
  insertColumns.clear();

  int index;
    for (index = 1; index <= resultSetMetaData.getColumnCount(); index++)
    {
      // Auto-increment columns are left out of the column list and get no placeholder.
      if (resultSetMetaData.isAutoIncrement(index) == false)
      {
        insertColumns.add(index);
        b.append(
                  resultSetMetaData.getColumnName(index) +"," 
                  );
        columnCount++;
      }
    }
    // Drops the trailing comma. For columns id (auto), a, b this gives "insert into T ( a,b)
    // values (?, ?)".
    b.deleteCharAt(b.length()-1);
    b.append(") values (");
    
    for (index = 0; index < columnCount; index++)
    {
      b.append("?");
      if (index != columnCount - 1)
      {
        b.append(", ");
      }
       }
    
    b.append(")");
    
    return b.toString();
}




/**
 * Checks if the line completes a row. Comment lines and lines that end
 * inside a quoted string do not.
 * 
 * @param line
 * @return true if the line is no comment and ends outside of double quotes
 */
private final boolean isLineComplete(String line) {
	// Comment lines neither complete a row nor toggle the quote state.
	if (line.startsWith("//"))
	return false;
	
	for (int i = 0; i < line.length(); i++) {
		if (line.charAt(i) == '"') {
			// A doubled quote inside a quoted string is an escaped quote, so it is skipped and
			// does not end the string. inQuotes carries over from the previous line, which lets a
			// quoted value span several lines. For example, the line "a""b" opens at 0, skips the
			// pair at 2-3, closes at 5 and is complete; abc,"x ends inside quotes, so the next
			// line continues the row.
			if (inQuotes && (i < line.length()-1) && line.charAt(i+1) == '"')
				i++;
			else
				inQuotes = !inQuotes;
		}
	}	

	if (inQuotes)
		return false;
	else
		return true;
}
/* 
 * The bulk loader implementation 
 */
protected long load() 
throws SQLException
{
  
  rowsLoaded = 0;
  this.rowsRead = 0;
  
  done = false;
  errorCount = 0;
  warningCount = 0;
  parserError = false;
  errorRows.clear();
  
  loadStarted = new java.sql.Date(System.currentTimeMillis());
  
  if (logFileName != null)
  {
    // An existing path must be a writable file. The log is opened for append, so earlier loads
    // stay in it.
    File f = new File(logFileName);
    
    if (f.exists() == true)
    {
      if (f.isFile() == false)
      {
          throw new SQLException("Log File Name Used By Directory.");
      }
      
      if (f.canWrite() == false)
      {
          throw new SQLException("Log File Write Protected.");
      }
    }
    
    try 
    {
       logWriter = new java.io.BufferedWriter(
        		new java.io.FileWriter(f, true));
      
       logWriter.write(lineSeparator + "/*----- Load Started: <");
       logWriter.write(java.text.DateFormat.getDateTimeInstance(
          java.text.DateFormat.MEDIUM, java.text.DateFormat.LONG).
          format(loadStarted));
       logWriter.write(">---------------------*/" + lineSeparator);
    }
    catch(java.io.IOException e)
    {
        throw connection.getExceptions().wrapIOException(e);
    }
  }
  
  long lastCount = 0;
  
  try
  {
    return loadRows();
  }
  finally
  {
    logMessage("Total number of rows read " +  this.rowsRead 
          + lineSeparator, null);
  logMessage("Total number of rows successfully loaded " + rowsLoaded
          + lineSeparator, null);
  // Every row read but not loaded is reported as failed, whether it failed in parsing, binding or
  // insertion.
  logMessage("Total number of rows that failed to load " + 
          ( this.rowsRead - rowsLoaded)
          + lineSeparator, null);
    
    try
    {
    
      // The reject file is opened for append and always gets a header. Rejected rows are copied
      // only when an error file is set.
      if (rejectFileName != null)
      {
        rejectWriter = new java.io.BufferedWriter(
            new java.io.FileWriter(rejectFileName, true));
        
         rejectWriter.write("//----- Load Started: <");
         rejectWriter.write(java.text.DateFormat.getDateTimeInstance(
              java.text.DateFormat.MEDIUM,
              java.text.DateFormat.LONG).format(loadStarted));
         rejectWriter.write(
    		 ">---------------------" + lineSeparator);
        	 
              
        if (errorRows.size() != 0)
        {
          // Counting starts at 1, which matches the default rowOffset of 1: the first data row is
          // stored as rowsRead 0 plus offset 1.
          long lineCount = 1;
            
          if (errorFile != null)
          { 
           
           //ErrorRows insertion doesn't happen in the order
           //Sort them and check-pass anyway. 
            try (java.io.BufferedReader reader = new java.io.BufferedReader(
                  new java.io.FileReader(errorFile)))
            {
            
            final long errSize = errorRows.size();
            
            long[] arr = new long[(int)errSize] ;
           
                for(int i = 0;i < errSize; i++)
                {
                    arr[i] = ((Long)errorRows.get(i)).longValue();   
                }
        
                // Row numbers are added to errorRows out of order, so they are sorted before the
                // input file is read once, front to back.
                java.util.Arrays.sort(arr);
                
                
                for( int errorRowsPos=0;errorRowsPos < errSize;errorRowsPos++)
              {
                // Skips input lines until lineCount reaches the next rejected row number; only
                // complete lines advance lineCount. A repeated row number finds lineCount already
                // past it, so that row is copied once.
                inQuotes = false;
                
                while (arr[errorRowsPos] > lineCount)
                {
                    String s;
                    
                    if ((s = reader.readLine()) == null)
                    {
                        throw new SQLException("Can't find error row.");
                    }  
                    
                    if(isLineComplete(s)) lineCount++;
                    
                }
                
                // Copies every physical line of the rejected row, including comments and
                // continuation lines, until a complete line moves lineCount past it.
                inQuotes = false;
                
                while (arr[errorRowsPos] == lineCount)
                {
                    String s;
                
                  if ((s = reader.readLine()) == null)
                  {
                    throw new SQLException("Can't write error row.");
                  }
                  
                  rejectWriter.write(s + lineSeparator);
                  
                  if(isLineComplete(s)) lineCount++;
                  
                }
                
                }
            }
          }
        }
        
      }   
      // clear the ErrorRows
      errorRows.clear();
      
      if ( rowsLoaded  == 0 &&  errorCount > 0) 
        logMessage("Bulk load operation terminated with errors.\n", null);
    } catch (java.io.IOException e) 
    {
        throw connection.getExceptions().wrapIOException(e);
    }
    finally
    {
        // Both writers are closed and cleared even if copying failed. Errors on close are ignored.
        try
        {
          if (logWriter != null) 
          {
              logWriter.close();
              logWriter = null;
          }
          
          if (rejectWriter != null)
          {
              rejectWriter.close();
              rejectWriter = null;
          }
             
        } catch (java.io.IOException e) {}
    }
    
    // Nothing loaded but errors counted always ends in error 6175. Thrown from finally, it
    // replaces any exception from loadRows.
    if ( rowsLoaded  == 0 &&  errorCount > 0) 
    {
        throw connection.getExceptions().newExceptionWithState(6175, "HY000");
    }
  }
}

/**----------------------------------------------------------------------
 * Called internally.
 * try to process and add rows an entire batch at a time.
 *----------------------------------------------------------------------*/
private final void bindAndAddBatch(LoadPreparedStatement stmt)
throws SQLException
{
  int j;
  long rowNumber = 0;
  int rowsAdded = 0;
  
  
  if (rowSource == null)
    return;
  

  if (stmt == null)
    return;
  
  int columns;
  
  int numCols = rowSource.getColumnCount();
  
  // Binds only the columns both sides have, that is min(source columns, insert columns). Missing
  // trailing insert columns are set to null below.
  if (numCols < columnCount)
    columns = numCols;
  else
    columns = columnCount;
  
  
  batchRows.clear();
  
  stmt.clearParameters();
  
  // Looked up once per batch instead of once per timestamp column.
  boolean isDb2 = connection.getMetaData().getDatabaseProductName().startsWith("DB2");
  for (int loop = 0; loop < batchSize; loop++)
  {
    boolean batchAddError = false;
    
	try
	{
	  if (!rowSource.next())
    	  {
        // no more rows
        done = true;
        break;
      }
	} 
    catch (SQLException pe)
    {
      SQLException d = pe;
      
      // fix up the ParserError
      String s = d.getSQLState();
      if ((s != null) &&
         (s.equals("ParserError")))
      {
        d = new
        SQLException(d.getMessage(), "HY000");
      }
      
      parserError = true;
      // The number is taken before rowsRead is incremented, so it names the current row. With
      // rowsRead 0 and offset 1 it is row 1.
      rowNumber = rowsRead + rowOffset;
    
      errorRows.add(new Long(rowNumber));
               
      logMessage(
            "Row " + rowNumber + " Parser Error " 
                     +lineSeparator, d);
      
      errorCount++;
      this.rowsRead++;

      // a parse error ends the batch
      if (maxErrors != -1 && errorCount > maxErrors )
      {
     	  return;
      }
    
    // A parse error ends the batch either way. Rows already added are still executed by loadRows,
    // and the next pass then stops on parserError with error 6175.
    return;
    }
	
    
    for (int col = 0; col < columns;col++)
    {
       int columnType;

       //adjust source (0-based) index to JDBC(1-based) index
       if ( col < insertColumns.size() )
         columnType = resultSetMetaData.getColumnType(((Integer) insertColumns.get(col)).intValue());
       else // we need the values from the source
         columnType = rowSource.getColumnType(col);
      
      try
      {
         if (rowSource.isNull(col) )
         {
           stmt.setNull(
             col+1,
             columnType); 
           
           continue;
         }
         
         switch(columnType)
         {

           case Types.TINYINT:
           {
             stmt.setByte(col+1, 
                              rowSource.getByte(col));
             break;
           }

           case Types.SMALLINT:
           {
             stmt.setShort(col+1,
                               rowSource.getShort(col));
             break;
           }
           
           case -7 /* Types.BIT*/:
           case Types.BOOLEAN:
           {
             stmt.setBoolean(col+1, rowSource.getBoolean(col));    
             break;
           }            
           
           
           case Types.INTEGER:
           {
             stmt.setInt(col+1, 
                               rowSource.getInt(col));
             break;
           }


           case Types.BIGINT:
           {
             stmt.setLong(col+1,
                               rowSource.getLong(col)) ;
             break;
           }

           case Types.REAL:
           {
             stmt.setFloat(col+1,
                               rowSource.getFloat(col));
             break;
           }

           case Types.FLOAT:
           case Types.DOUBLE:
           {
             stmt.setDouble(col+1,
                               rowSource.getDouble(col));
             break;
           }

           case Types.NUMERIC:
           case Types.DECIMAL:
           {
             stmt.setBigDecimal(col+1,
                               rowSource.getBigDecimal(col));
             break;
           }

           // Without DB2, TIMESTAMP has no break and falls through to the TIME/DATE case, so it is
           // bound with setTimestamp like dates and times.
           case Types.TIMESTAMP:
           {
            // DB2 takes timestamps as strings
            if (isDb2)
            {
		stmt.setString(col+1,
                            rowSource.getString(col));
              break;
            }
           }
           // otherwise bound like dates and times
           case Types.TIME:
           case Types.DATE:
           {
            TimestampSource ts = rowSource.getTimestamp(col);
            if (ts != null)
            {
              stmt.setTimestamp(col+1,
            		  ts.toTimestamp());
            }
            else
            {
	      stmt.setTimestamp(col+1,null);
    
            }

            break;
           }

           case Types.BLOB:
           {
             byte[] temp = rowSource.getBytes(col);
             stmt.setBinaryStream(col+1,
               new ByteArrayInputStream(temp), temp.length);
             break;
             }

           case Types.BINARY:
           case Types.LONGVARBINARY:
           case Types.VARBINARY:
           {
             stmt.setBytes(col+1,
                                rowSource.getBytes(col));
             break;
           }

           case Types.LONGVARCHAR:
           case Types.VARCHAR:
           case Types.CHAR:
           case Types.CLOB:
           case -15:  /* Types.NCHAR */
           case -9:   /* Types.NVARCHAR */
           case -16:  /* Types.LONGNVARCHAR */
           case 2011: /* Types.NCLOB */
           {
             stmt.setString(col+1,
                                rowSource.getString(col));
             break;
           }

           default:
           {
             stmt.setString(col+1,
                                rowSource.getString(col));
             break;           }
         } // end switch
         
       } // end try

      catch (SQLException pe)
      {
        SQLException d = pe;
        
        // fix up the ParserError
        String s = d.getSQLState();
        if ((s != null) &&
           (s.equals("ParserError")))
        {
          parserError = true;
          d = new
          SQLException(d.getMessage(), "HY000");
        }
        
        batchAddError = true;
        rowNumber = rowsRead + rowOffset;
        
        logMessage("Row " +  rowNumber + " Error at column" 
                  +  " =" + (col+1)+ lineSeparator, d);
        
        errorRows.add(new Long(rowNumber));
        
        errorCount++;
        
       //Stop processing beyond the above error if MaxErrors is not 
       // -1 and exceeded, otherwise continue processing with next record
       if (maxErrors != -1 && errorCount > maxErrors)
        {
          return;
        }
                 
        // After a ParserError the row is counted as read here, because the return skips the
        // increment at the end of the loop.
        if (parserError == true)
        {
          rowsRead++;
          return;
        }
        
        // other errors are non-fatal: the row is skipped and not
        // added to the batch
        break;
       
      } // end catch
    } // end col

    if (numCols < columnCount)
    {
      for (j = columns; j < columnCount; j++)
      {
        stmt.setNull(j+1,
            Types.VARCHAR);    
      }
    }
    
    if (!batchAddError)
    {
      stmt.addBatch();
      
      // Stores the 0-based read count of the row at this batch position, so failed positions in
      // the update counts can be mapped back to row numbers.
      batchRows.add(new Long(rowsRead));
      rowsAdded++;
      
    }
    
    this.rowsRead++;
    
  } // end loop
  
  return;
}


/**
 * Bulk load a list of rows using batch SQL capability.  
 * Uses metadata from the table to build the 
 * SQL statement.  
 * 
 * @exception SQLException thrown on errors
 * @return long number of rows loaded
 */
protected long loadRows()
throws SQLException
{
  LoadPreparedStatement stmt = null;
  
  try /* make sure resultset is terminated properly */
  {
      databaseType = connection.getDatabaseType();
      // Database type 3 is loaded row by row with a batch size of 1.
      if(databaseType == 3)
      {
    	  rowByRow = true;
    	  batchSize = 1;
      }
      
        String s = buildInsertSql(); 
      
        stmt = (LoadPreparedStatement)connection.prepareStatement(s);
        stmt.prepareForLoad();
        
        if (queryTimeout > 0)
        {
          stmt.setQueryTimeout((int)queryTimeout);
        }
      
    while (!done)
    {
      if (parserError == true)
      {
          throw connection.exceptions.newExceptionWithState(6175, "HY000");
      }

      // -1 disables this limit. This check runs before each batch, and bindAndAddBatch also checks
      // the limit within a batch.
      if (maxErrors != -1 && errorCount > maxErrors)      
      {
        logMessage("Error tolerance limit exceeded." + lineSeparator, 
                           null);
        throw connection.exceptions.newExceptionWithState(6175, "HY000"); 
      }                  
     
     // logWarnings returns 0 without a log writer, so warnings count toward maxWarnings only when
     // a log file is set.
     warningCount += logWarnings(stmt.getWarnings());
      
      if (maxWarnings != -1 && warningCount > maxWarnings)      
      {
        logMessage("Warning Error tolerance limit "+
                    "exceeded"+ lineSeparator, null);
        throw new SQLException("Bulk load operation terminated with warnings.", "HY000");
      }
        
      // process next block
      
      bindAndAddBatch(stmt);
      
 
      if (rowByRow)
      {
    	  try
    	  {
	      int del [] = stmt.executeRowBatch();
	      if( del != null && del.length == 1 && (del[0] >= 0 || del[0] == java.sql.Statement.SUCCESS_NO_INFO ))
	      rowsLoaded++;
    	  }
    	  catch(BatchUpdateException bue)
    	  {
			      String sqlState = bue.getSQLState();
			      if ((sqlState != null) &&
			         (sqlState.equals("HYT00")))
			      {
			        // A query timeout (SQLState HYT00) ends the load with error 6161 instead of
			        // counting the row as failed.
			        throw connection.getExceptions().createException(6161);
		          }
				logMessage("Row " + this.rowsRead + " insertion fail." +
					lineSeparator, bue);
                // rowsRead has already been advanced past this row, so 1 is subtracted. With
                // offset 1, the third row has rowsRead 3 here and is stored as 3.
                errorRows.add(new Long(rowsRead+rowOffset -1));
				errorCount += 1;
    	  }
    	  
      }
      else
      {
      int[] i;
      try 
      {      	
    	  i = stmt.executeBatch();
      }
      catch (BatchUpdateException bue)
      {
          String sqlState = bue.getSQLState();
	      if ((sqlState != null) &&
	         (sqlState.equals("HYT00")))
	      {
	        // A timeout aborts the whole load; other batch failures are evaluated per row below.
	        throw connection.getExceptions().createException(6161);

          }
          // A failed batch still reports update counts. Only the counts returned are judged, and
          // each one is either a failure or a loaded row.
          i = bue.getUpdateCounts();
          
    logException(bue);
      }

      
      for(int j = 0; j < i.length; j++)
      {
            // Any negative count other than SUCCESS_NO_INFO is a failed row; SUCCESS_NO_INFO
            // counts as loaded.
            if (i[j] < 0 && i[j] != java.sql.Statement.SUCCESS_NO_INFO)
            {
                  // The log shows the 1-based position, batchRows + 1, while the reject number
                  // adds rowOffset. With batchRows value 4 and offset 1, both are 5.
                  logMessage("Row " + (((Long)batchRows.get(j)).longValue()+1) +
                    " insertion fail." + lineSeparator, null);
                  errorRows.add(new Long(   
                                   ((Long)batchRows.get(j)).longValue()+        
                                  	rowOffset ));
                  errorCount += 1;
            }
            else
            {
               this.rowsLoaded++;
            }
      }
      }
    }
    
  }
  finally
  {
  
    // Closes the insert statement first, then the result set and statement used to read the table
    // metadata.
    if (stmt != null)
    stmt.close();
    
      if (resultSet != null)
      {
        resultSet.close();
        resultSet = null;
      }
    
    if (statement != null)
    {
      statement.close();
      statement = null;
    }
    
  }
    return rowsLoaded;
}

public void close()
{
}


public void logException(Exception e) 
throws SQLException
{
  // Logging does nothing unless load opened a log file.
  if (logWriter == null ) 
    return;
  // avoid NullPointerException if e is null
  if (e == null )
    return;
  try
  {
    // Writes the code, state and message of every exception in the chain.
    if(e instanceof SQLException)
      for (SQLException next = (SQLException) e; next != null;
           next = next.getNextException())
      {
        logWriter.write("Error code=" + next.getErrorCode() 
                + lineSeparator);
        logWriter.write("SQL state=" + next.getSQLState() 
                + lineSeparator);
        logWriter.write("Message=" + next.getMessage() 
                + lineSeparator);
        next.printStackTrace(new java.io.PrintWriter(logWriter));
        
      }
    
    else
        e.printStackTrace(new java.io.PrintWriter(logWriter));
    
  } catch( java.io.IOException ex) {
      throw connection.getExceptions().wrapIOException(ex);
  }
    
  }
 
  
  
public void logMessage(String message, Exception e) 
throws SQLException
{
  if (logWriter == null) 
    return;

  try
  {
    logWriter.write(message);
  }
  catch( java.io.IOException ex) 
  {
      throw connection.getExceptions().wrapIOException(ex);
  }  
  
  // The exception, if any, is logged after its message.
  logException(e);
  }

public int logWarnings(SQLWarning r) 
throws SQLException
{
  int warn = 0;
  
  if (logWriter == null || r == null) 
    return 0;
  
  
  try{
      
    // Returns the number of warnings in the chain, which is 0 if there is no log writer or no
    // warning.
    while (r != null)
    {
        warn = warn + 1;
        logWriter.write("Error code=" + r.getErrorCode() 
            + lineSeparator);
        logWriter.write("SQL state=" + r.getSQLState() 
            +  lineSeparator);
        logWriter.write("Message=" + r.getMessage() 
            +  lineSeparator);
        
        r = r.getNextWarning();
    }
  }catch( java.io.IOException ex)
    {
        throw connection.getExceptions().wrapIOException(ex);
    }

  
  return warn;
}

}
