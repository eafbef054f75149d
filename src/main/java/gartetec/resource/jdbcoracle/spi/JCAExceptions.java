package gartetec.resource.jdbcoracle.spi;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.resource.ResourceException;

import gartetec.oracleutil.Assertions;

/******************************************************************************
 *
 * Resource Exception Generator
 *
 *****************************************************************************/

public class JCAExceptions {
   /**
    * Builds ResourceException subclasses whose text comes from a JCAMessages bundle or from
    * another exception. Each one is echoed with its stack trace to the log writer when one is set.
    */
   private static String footprint =
	 "$Revision: #1 $";


   /******************************************************************************************
    * PUBLIC CONSTANTS
    *****************************************************************************************/

   // Exception type constants
   public static final int EXCEPT_TYPE_GENERIC            = 0;    // Generic Resource Exception
   /**
    * Each type constant selects one javax.resource.spi subclass in createException. Any other
    * value fails an assertion there and yields a plain ResourceException.
    */
   public static final int EXCEPT_TYPE_SYSTEM             = 1;    // System Exception
   public static final int EXCEPT_TYPE_INTERNAL           = 2;    // Internal Exception
   public static final int EXCEPT_TYPE_ILLEGAL_STATE      = 3;    // Illegal State Exception
   public static final int EXCEPT_TYPE_LOCAL_TRANSACT     = 4;    // Local Transaction Exception


   /******************************************************************************************
    * PROTECTED VARIABLES
    *****************************************************************************************/

   protected JCAMessages           messages;                      // Localized Messages
   /**
    * While this is null, exceptions are only created, not printed.
    */
   protected PrintWriter   logWriter;                     // Log Writer to send all
	 // generated Resource Exceptions to


   /******************************************************************************************
    * CONSTRUCTOR
    *****************************************************************************************/

   /******************************************************************************************
	* Constructs the JCAExceptions
	*
	* @param bundle - Name of the message resource to use
	*****************************************************************************************/

   public JCAExceptions(String bundle) {

	  // Create the Localized Messages
	  messages = new JCAMessages(bundle);

	  // No log writer until one is set
	  logWriter = null;
   }

   /******************************************************************************************
	* Set the Log Writer to send all generated Resource Exceptions to
	*
	* @param  in_logWriter  PrintWriter
	*****************************************************************************************/

   public void setLogWriter(PrintWriter in_logWriter) {

	  // Just save it for later
	  logWriter = in_logWriter;
   }

   /******************************************************************************************
	* Get the Log Writer
	*
	* @return  PrintWriter
	*****************************************************************************************/

   public PrintWriter getLogWriter() {

	  return logWriter;
   }

   /******************************************************************************************
	* Create a generic internal Resource Exception.
	*
	* @param errCode  The error message to get from the message resource.
	*****************************************************************************************/

   public ResourceException getException(int errCode) {

	  // This overload always produces the internal type and passes no message parameters.
	  return createException(messages.getMessage(errCode, (String[])null), EXCEPT_TYPE_INTERNAL);
   }

   /******************************************************************************************
	* Create a generic Resource Exception.
	*
	* @param errCode  The error message to get from the message resource.
	* @param type     The type of resource exception to return.
	*****************************************************************************************/

   public ResourceException getException(int errCode, int type) {

	  return createException(messages.getMessage(errCode, (String[])null), type);
   }

   /******************************************************************************************
	* Create a generic Resource Exception.
	*
	* @param errCode  The error message to get from the message resource.
	* @param params   Parameters for the message text.
	* @param type     The type of resource exception to return.
	*****************************************************************************************/

   public ResourceException getException(int errCode, String[] params, int type) {

	  return createException(messages.getMessage(errCode, params), type);
   }

   /******************************************************************************************
	* Create a generic Resource Exception using the information from the Exception that
	* occured.
	*
	* @param ex       Exception from which to obtain the error message.
	* @param type     The type of resource exception to return.
	*****************************************************************************************/

   public ResourceException getException(Exception ex, int type) {

	  // The message is copied from ex, but ex itself is not linked. Use an overload with an error
	  // code to keep the original exception attached. If ex has no message, the new exception has
	  // none either.
	  return createException(ex.getMessage(), type);
   }

   /******************************************************************************************
	* Create a generic Resource Exception with a Linked Exception.
	*
	* @param ex       The error to link to the created Resource Exception
	* @param errCode  The error message to get from the message resource.
	* @param type     The type of resource exception to return.
	*****************************************************************************************/

   public ResourceException getException(Exception ex, int errCode, int type) {

	  // The exception is created, and therefore logged, before the link is set, so the log output
	  // does not show the linked exception.
	  final ResourceException rex =
		createException(messages.getMessage(errCode, (String[])null), type);

	  return linkException(ex, rex);
   }

   /******************************************************************************************
	* Create a generic Resource Exception with a Linked Exception.
	*
	* @param ex       The error to link to the created Resource Exception
	* @param errCode  The error message to get from the message resource.
	* @param params   Parameters for the message text.
	* @param type     The type of resource exception to return.
	*****************************************************************************************/

   public ResourceException getException(Exception ex, int errCode, String[] params, int type) {

	  // As above, params fill the bundle message, and logging happens before the link is set.
	  final ResourceException rex =
		createException(messages.getMessage(errCode, params), type);

	  return linkException(ex, rex);
   }

   /******************************************************************************************
	* Static method that can be used to extract a SQLException from a
	* ResourceException.
	*
	* @param rex - The ResourceException to extract the SQLException from.
	*
	* @return SQLException.
	*****************************************************************************************/

   public static SQLException getSQLExceptionFromResourceException(ResourceException rex) {
	  // Only message text carries over; the SQLException gets no SQLState, vendor code or cause.
	  // For example, message "A" with a linked exception whose message is "B" yields "A\nLinked
	  // Exception: B".
	  Exception rootEx = rex.getLinkedException();
	  String errMsg = rex.getMessage();
	  if (rootEx != null) {
		 errMsg += "\nLinked Exception: " + rootEx.getMessage();
	  }
	  return new SQLException(errMsg);
   }


   /*---------------------------------------------------*/
   /*                                                   */
   /*------------------ Private Methods ----------------*/
   /*                                                   */
   /*---------------------------------------------------*/

   /******************************************************************************************
	* Create a Resource Exception.
	*
	* @param errorMsg The error message.
	* @param type     The type of resource exception to return.
	*****************************************************************************************/

   private final ResourceException createException(String errorMsg, int type) {

	  // Held as Object and cast on return. Every branch below assigns a ResourceException
	  // subclass, so the cast cannot fail.
	  Object returnResourceException = null;

	  // Using the type field, create the proper resource exception
	  switch (type) {
	  case EXCEPT_TYPE_GENERIC:
		 returnResourceException = new ResourceException(errorMsg);
		 break;

	  case EXCEPT_TYPE_SYSTEM:
		 returnResourceException = new javax.resource.spi.EISSystemException(errorMsg);
		 break;

	  case EXCEPT_TYPE_INTERNAL:
		 returnResourceException = new javax.resource.spi.ResourceAdapterInternalException(errorMsg);
		 break;

	  case EXCEPT_TYPE_ILLEGAL_STATE:
		 returnResourceException = new javax.resource.spi.IllegalStateException(errorMsg);
		 break;

	  case EXCEPT_TYPE_LOCAL_TRANSACT:
		 returnResourceException = new javax.resource.spi.LocalTransactionException(errorMsg);
		 break;

	  default:
		 // If the assertion does not throw, an unknown type falls through to a generic
		 // ResourceException instead of failing.
		 Assertions.check("Invalid ResourceException type specified", false);

		 // Default to Generic Resource Exception
		 returnResourceException = new ResourceException(errorMsg);

		 break;
	  }

	  // If a logWriter is present, write the Resource Exception to it
	  if (logWriter != null) {
		 // The blank line separates entries. The stack trace is the one captured when the
		 // exception was constructed here, so its top frames are inside this class rather than at
		 // the eventual throw site.
		 logWriter.println("");
		 logWriter.println("Generated ResourceException: ");
		 logWriter.println(returnResourceException);

		 ((ResourceException)returnResourceException).printStackTrace(logWriter);
	  }

	  // Return the created Resource Exception back to the caller
	  return ((ResourceException)returnResourceException);
   }

   /******************************************************************************************
	* This Private Method is used to set the linked exception on an already
	* properly message formatted Resource Exception.   It is used by the
	* getException methods.
	*
	* @param ex The Linked Exception
	* @param rex The Resource Exception that the link is being created for
	* @return the Resource Exception with the Linked Exception defined
	*****************************************************************************************/

   private final ResourceException linkException(Exception ex,
												 ResourceException rex) {

	  // The same instance is changed and returned to the caller.
	  rex.setLinkedException(ex);
	  return rex;
   }
}
