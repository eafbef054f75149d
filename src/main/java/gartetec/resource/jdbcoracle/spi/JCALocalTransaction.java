package gartetec.resource.jdbcoracle.spi;

import java.sql.Connection;
import java.sql.SQLException;

import gartetec.oracleutil.Assertions;

/******************************************************************************
 *
 * The Local Transaction for the Resource Adapter
 *
 *****************************************************************************/

public class JCALocalTransaction
	  implements javax.resource.spi.LocalTransaction {
   /**
    * Local transaction over the managed connection's shared physical Connection. Begin turns
    * autocommit off, and commit or rollback restores the earlier setting. The managed connection
    * caches one instance until its cleanup.
    */
   private static String footprint =
	 "$Revision: #1 $";


   /******************************************************************************************
    * PRIVATE VARIABLES
    *****************************************************************************************/

   JCAManagedConnection     managedConnection;            // Managed Connection this LocalTransaction
	 // is associated with
   Connection               physicalConnection;           // Physical connection handle
   /**
    * Only meaningful after begin. Commit or rollback without begin sets autocommit to the field's
    * default, false.
    */
   boolean                  previousAutoCommit;           // State of AutoCommit before we disabled it

   protected JCALogger      logger;                       // Used for logging
   JCAExceptions            exceptions;                   // Exception Generator


   /******************************************************************************************
    * CONSTRUCTOR
    *****************************************************************************************/

   /******************************************************************************************
	* Constructs the JCALocalTransaction
	*
	* @param managedConnection  ManagedConnection the Local Transaction is associated with
	*****************************************************************************************/

   public JCALocalTransaction(JCAManagedConnection managedConnection) {

	  // Verify we have a valid Managed Connection
	  Assertions.check("managedConnection must not be null", managedConnection != null);

	  // Save the managedConnection
	  this.managedConnection = managedConnection;

	  // Pull out the Logger and Exception Generator
	  this.logger     = managedConnection.getLogger();
	  // These references are taken once here, so a logger later swapped in on the managed
	  // connection is not seen by this transaction.
	  this.exceptions = managedConnection.getExceptions();

	  // Save the physical connection
	  try {
		 physicalConnection = managedConnection.getPhysicalConnectionHandle();
	  } catch (javax.resource.ResourceException ex) {
		 // Construction does not fail on a missing handle. The null is reported by
		 // validatePhysicalConnection on the first begin, commit or rollback.
		 physicalConnection = null;
	  }
   }

   /******************************************************************************************
	* LOCAL TRANSACTION INTERFACE METHODS
	*****************************************************************************************/

   public void begin()
	 throws javax.resource.ResourceException {

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printEnter("LocalTransaction.begin()");
	  }

	  // Verify the physical connection handle is valid
	  validatePhysicalConnection();

	  try {
		 // Saved before it is turned off so commit and rollback can put back whatever the caller
		 // had, for example true for a connection that was in autocommit mode.
		 previousAutoCommit = physicalConnection.getAutoCommit();
		 physicalConnection.setAutoCommit(false);

		 // Notify everyone of a local transaction start
		 managedConnection.fireLocalTransactionStarted();
	  } catch (SQLException ex) {
		 throw exceptions.getException(ex, JCAExceptions.EXCEPT_TYPE_LOCAL_TRANSACT);
	  }

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printExit("LocalTransaction.begin");
	  }
   }

   public void commit()
	 throws javax.resource.ResourceException {

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printEnter("LocalTransaction.commit()");
	  }

	  // Verify the physical connection handle is valid
	  validatePhysicalConnection();

	  try {
		 // Listeners hear of the commit only after it succeeds. If commit throws, autocommit stays
		 // off and no event is fired.
		 physicalConnection.commit();

		 // Notify everyone of a local transaction commit
		 managedConnection.fireLocalTransactionCommitted();

		 // Restore previous autocommit state
		 physicalConnection.setAutoCommit(previousAutoCommit);
	  } catch (SQLException ex) {
		 throw exceptions.getException(ex, JCAExceptions.EXCEPT_TYPE_LOCAL_TRANSACT);
	  }

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printExit("LocalTransaction.commit");
	  }
   }

   public void rollback()
	 throws javax.resource.ResourceException {

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printEnter("LocalTransaction.rollback()");
	  }

	  // Verify the physical connection handle is valid
		 validatePhysicalConnection();

	  try {
		 // Same order as commit: roll back, notify, then restore autocommit. A failed rollback
		 // leaves autocommit off.
		 physicalConnection.rollback();

		 // Notify everyone of a local transaction rollback
		 managedConnection.fireLocalTransactionRolledBack();

		 // Restore previous autocommit state
		 physicalConnection.setAutoCommit(previousAutoCommit);
	  } catch (SQLException ex) {
		 throw exceptions.getException(ex, JCAExceptions.EXCEPT_TYPE_LOCAL_TRANSACT);
	  }

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printExit("LocalTransaction.rollback");
	  }
   }

   /*---------------------------------------------------*/
   /*                                                   */
   /*------------------ Private Methods ----------------*/
   /*                                                   */
   /*---------------------------------------------------*/

   /******************************************************************************************
	* Validate the physical connection handle.
	*****************************************************************************************/

   private final void validatePhysicalConnection()
	 throws javax.resource.ResourceException {

	  // Verify the physical connection handle is not null
	  if (physicalConnection == null) {

		 // If the physical connection is not valid, send a connection error to everyone
		 final javax.resource.ResourceException rex =
		   exceptions.getException(4304, JCAExceptions.EXCEPT_TYPE_LOCAL_TRANSACT);
		 // Unlike the managed connection's own check, a missing handle here is also broadcast as a
		 // connection error before the exception is thrown.
		 managedConnection.fireConnectionErrorOccurred(rex);

		 // Raise the exception
		 throw rex;
	  }
   }
}
