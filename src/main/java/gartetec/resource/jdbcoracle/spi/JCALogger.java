package gartetec.resource.jdbcoracle.spi;

import java.io.PrintWriter;
import java.util.Properties;
import java.util.StringTokenizer;

import gartetec.jdbcspyoracle.SpyConfig;

/******************************************************************************
 *
 * Logging utility
 *
 *****************************************************************************/

public class JCALogger {
   /**
    * Writes prefixed lines to a PrintWriter and flushes after each call. The print methods use the
    * writer without a null check, so callers test getLogWriter() for null first.
    */
   private static String footprint =
	 "$Revision: #1 $";

   /******************************************************************************************
	* CONSTANTS
	*****************************************************************************************/

   // Log prefix
   private static final String LOG_PREFIX = "JCA Log> ";


   /******************************************************************************************
	* PRIVATE VARIABLES
	*****************************************************************************************/

   private PrintWriter  logWriter;       // Log Writer
   /**
    * True only for a writer built from spy attributes. A caller's writer is flushed by cleanup but
    * never closed.
    */
   private boolean logWriterOwner;   // True if this object owns the logWriter.  This
	 // will cause the log to be closed during cleanup

   String spyAttributes;


   /******************************************************************************************
	* CONSTRUCTOR
	*****************************************************************************************/

   /******************************************************************************************
	* Constructs the JCALogger
	*****************************************************************************************/

   public JCALogger() {

	  logWriter = null;
   }

   /**
    * This logger never owns the given writer, and passing null leaves logging off.
    */
   public JCALogger(PrintWriter logWriter) {

	  setLogWriter(logWriter);
   }

   public JCALogger(String spyAttributes) {

	  // The attributes are used to build a writer; the spyAttributes field is not set by this.
	  setLogWriter(spyAttributes);
   }

   /******************************************************************************************
	* Set the Log Writer to the PrintWriter specified by the caller.
	*
	* @param in_logWriter User specified log writer.
	*****************************************************************************************/

   public void setLogWriter(PrintWriter in_logWriter) {

	  // Cleanup current logWriter (just in case)
	  cleanup();

	  // Set new logWriter
	  logWriter      = in_logWriter;
	  // By now cleanup has flushed the previous writer and, if it was owned, closed it.
	  logWriterOwner = false;
   }

   /******************************************************************************************
	* Set the Log Writer to the spy properties specified.
	*
	* @param in_spyAttributes User specified spy attributes for logWriter (if null don't use a log).
	*****************************************************************************************/

   public void setLogWriter(String in_spyAttributes) {

	  // Only create a new logWriter if we currently don't have one
	  if ((logWriter == null) && (in_spyAttributes != null) && (in_spyAttributes.length() > 0)) {

		 // Setup logger
		 SpyConfig spy = new SpyConfig();
		 // Example: "a=1;b=x=y;c" gives a=1 and b=x=y; c has no '=' and is dropped.
		 Properties props = makeProperties(in_spyAttributes);
		 spy.setProperties(props);

		 // Set the spy logWriter
		 logWriter      = spy.getLogWriter();
		 // Unlike setLogWriter(PrintWriter), this does nothing while a writer is already set, so
		 // call cleanup first to switch to a new spy writer.
		 logWriterOwner = true;
	  }
   }


   /******************************************************************************************
	* GET
	*****************************************************************************************/

   public PrintWriter getLogWriter() {

	  return logWriter;
   }

   /******************************************************************************************
	* SET
	*****************************************************************************************/
   public void setSpyAttributes(String spyAttributes) {
	  this.spyAttributes = spyAttributes;
   }

   /******************************************************************************************
	* LOGGING SPECIFIC
	*****************************************************************************************/

   public void printEnter(String enterString) {

	  // A blank line goes before the entry marker and after the exit marker so each call shows as
	  // a block.
	  logWriter.println();
	  println(enterString);
	  logWriter.flush();
   }

   public void printExit(String exitString) {

	  println(exitString + " returned");
	  logWriter.println();
	  logWriter.flush();
   }

   public void printExit(String exitString, Object returnObj) {

	  println(exitString + " returned (" + returnObj + ")");
	  logWriter.println();
	  logWriter.flush();
   }

   public void print(String text) {

	  logWriter.print(LOG_PREFIX + text);
	  logWriter.flush();
   }

   public void println(String text) {

	  logWriter.println(LOG_PREFIX + text);
	  logWriter.flush();
   }

   /******************************************************************************************
	* Cleanup any open resources
	*****************************************************************************************/

   public void cleanup() {

	  // Cleanup any open resources
	  if (logWriter != null) {
		 // Afterwards the writer is null, so guarded logging stops until a new writer is set.
		 logWriter.flush();

		 if (logWriterOwner == true) {
			logWriter.close();
		 }

		 logWriter = null;
	  }
   }

   /*---------------------------------------------------*/
   /*                                                   */
   /*------------------ Private Methods ----------------*/
   /*                                                   */
   /*---------------------------------------------------*/

   /******************************************************************************************
	* Creates a spy Properties object from the attributes passed in.
	*****************************************************************************************/

   private final Properties makeProperties(String props) {

	  Properties p = new Properties();
	  StringTokenizer st = new StringTokenizer(props, ";");
	  while (st.hasMoreTokens()) {
		 String tok = st.nextToken();
		 int i = tok.indexOf('=');
		 if (i != -1) {
			// Split at the first '=', so values may contain '='. StringTokenizer skips empty
			// tokens, and keys are not trimmed.
			p.put(tok.substring(0, i), tok.substring(i + 1));
		 }
	  }
	  return p;
   }
}
