package gartetec.resource.jdbcoracle.spi;

import gartetec.oracleutil.Assertions;

/******************************************************************************
 *
 * The default Connection Manager used if one is not specified.
 *
 *****************************************************************************/

public class JCADefaultConnectionManager
	  implements java.io.Serializable,
		 javax.resource.spi.ConnectionEventListener, javax.resource.spi.ConnectionManager {
   /**
    * Connection manager without pooling: each allocateConnection creates a new ManagedConnection,
    * registers this object as its listener and returns one handle. Closing that handle destroys
    * the managed connection. The factory must produce JCAManagedConnection instances, since the
    * result is cast to that class before use.
    */
   private static String footprint =
	 "$Revision: #1 $";


   /******************************************************************************************
    * PRIVATE VARIABLES
    *****************************************************************************************/

   transient JCAExceptions  exceptions;                   // Exception Generator

   /******************************************************************************************
    * CONSTRUCTOR
    *****************************************************************************************/

   /******************************************************************************************
	* Constructs the JCADefaultConnectionManager
	*
	* @param in_exceptions  Exception Generator
	*****************************************************************************************/

   public JCADefaultConnectionManager(JCAExceptions in_exceptions) {

	  // Verify we have a valid exception generator
	  Assertions.check("exceptions must not be null", in_exceptions != null);

	  // Set the Exception Generator
	  exceptions = in_exceptions;
   }

   /******************************************************************************************
	* CONNECTION MANAGER INTERFACE METHODS
	*****************************************************************************************/

   public Object allocateConnection(javax.resource.spi.ManagedConnectionFactory mcf,
									javax.resource.spi.ConnectionRequestInfo cxRequestInfo)
	 throws javax.resource.ResourceException {

	  // Check that we have a valid Managed Connection Factory
	  if (mcf == null) {
		 // A null factory is reported through the exception generator as an internal-type
		 // exception, before any cast or call on it.
		 throw exceptions.getException(4311,
		   JCAExceptions.EXCEPT_TYPE_INTERNAL);
	  }

	  // Create the Managed Connection
	  javax.resource.spi.ManagedConnection mc =
		mcf.createManagedConnection(null, cxRequestInfo);

	  // Add ourselves as the listener of connection events
	  // Also, set the Log Writer
	  ((JCAManagedConnection)mc).addConnectionEventListener(this);
	  ((JCAManagedConnection)mc).setLogWriter(mcf.getLogWriter());

	  // Get the JCAConnection
	  Object obj = ((JCAManagedConnection)mc).getConnection(null, cxRequestInfo);

	  // Return the JCAConnection
	  return obj;
   }

   /******************************************************************************************
	* The connection has been closed and is to be cleaned up and destroyed.
	*
	* @param evt  A connection event.
	*****************************************************************************************/

   public void connectionClosed(javax.resource.spi.ConnectionEvent evt) {

	  // Get the managed connection
	  javax.resource.spi.ManagedConnection mc =
		(javax.resource.spi.ManagedConnection)evt.getSource();

	  // Cleanup the Managed Connection
	  try {
		 // Cleanup runs first so the open handles are invalidated and the shared physical
		 // Connection is closed before the pooled connection is. An exception here is caught so
		 // that destroy below is still attempted.
		 mc.cleanup();
	  } catch (javax.resource.ResourceException cex) {
	  }

	  // Destroy the Managed Connection
	  try {
		 // Nothing goes back to a pool. Once its handle is closed, the managed connection is torn
		 // down and cannot be reused.
		 mc.destroy();
	  } catch (javax.resource.ResourceException dex) {
	  }
   }

   /******************************************************************************************
	* The start of a local transaction
	*
	* @param evt  A connection event.
	*****************************************************************************************/

   public void localTransactionStarted(javax.resource.spi.ConnectionEvent evt) {
	  // Nothing to do - no special support for transaction demarcation
   }

   /******************************************************************************************
	* The commit of a local transaction
	*
	* @param evt  A connection event.
	*****************************************************************************************/

   public void localTransactionCommitted(javax.resource.spi.ConnectionEvent evt) {
	  // Nothing to do - no special support for transaction demarcation
   }

   /******************************************************************************************
	* The rollback of a local transaction
	*
	* @param evt  A connection event.
	*****************************************************************************************/

   public void localTransactionRolledback(javax.resource.spi.ConnectionEvent evt) {
	  // Nothing to do - no special support for transaction demarcation
   }

   /******************************************************************************************
	* Broadcast when a connection error occurs.
	*
	* @param evt  A connection event.
	*****************************************************************************************/

   public void connectionErrorOccurred(javax.resource.spi.ConnectionEvent evt) {

	  // Nothing to do - the error is not handled here
   }

   /******************************************************************************************
	* Set the error exception handler.
	*
	* @param in_exceptions  JCAExceptions Error exception handler.
	*****************************************************************************************/

   public void setExceptions(JCAExceptions in_exceptions) {

	  // The field is transient, so a deserialized manager has no exception generator until one is
	  // set through this method.
	  exceptions = in_exceptions;
   }
}
