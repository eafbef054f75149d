package gartetec.resource.jdbcoracle.spi;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.sql.PooledConnection;

import gartetec.oracleutil.Assertions;
import gartetec.resource.jdbc.spi.JCAManagedConnectionFactory;
import gartetec.resource.jdbcoracle.JCAClassUtility;
import gartetec.resource.jdbcoracle.JCAConnection;

/******************************************************************************
 *
 * Managed connection wrapping a pooled physical connection
 *
 *****************************************************************************/

public class JCAManagedConnection
	  implements javax.resource.spi.ManagedConnection,
		 javax.sql.ConnectionEventListener {
   /**
    * Wraps one PooledConnection for the container. Every JCAConnection handle it issues shares a
    * single Connection obtained from the pooled connection. Cleanup invalidates the handles and
    * closes that Connection; destroy also closes the pooled connection. Errors reported by the
    * pooled connection are forwarded to the registered JCA listeners. Logging calls test the
    * writer for null because JCALogger does not.
    */
   private static String footprint =
	 "$Revision: #1 $";


   /******************************************************************************************
    * PRIVATE VARIABLES
    *****************************************************************************************/
   private PooledConnection           physConnection;           // Real physical connection
   // This should only be closed when we are done
   // with this ManagedConnection (ie. at destroy)
   private Connection                 physConnectionHandle;     // Real physical connection
   // This is used to allocate multiple JCAConnections

   private JCALocalTransaction        localTransaction;         // LocalTransaction for this managed connection
   /**
    * Created on the first getMetaData and dropped by cleanup, so it never outlives the Connection
    * it was built on.
    */
   private JCAManagedConnectionMetaData metaData;               // MetaData for this Managed Connection

   private String                     username;                 // Username used to connect to the database
   private String                     password;                 // Password used to connect to the database

   /**
    * Typed as the common base, but getOwnerFactory casts it to JCAManagedConnectionFactory, which
    * that call requires.
    */
   private JCAManagedConnectionFactoryCommon ownerFactory;      // Owner Managed Connection Factory (ie. Factory responsible for creating this instance)

   /**
    * Holds WeakReferences, so a handle the application drops without closing can still be
    * collected. Cleared entries are skipped at cleanup.
    */
   private Vector                     jcaConnections;           // All open JCAConnection handles associated with this ManagedConnection
   /**
    * Vector permits duplicates: a listener added twice receives every event twice, and a single
    * remove drops only one copy. Listeners are called in the order added.
    */
   private Vector                     connectionEventListeners; // All listeners

   protected JCALogger                logger;                   // Used for logging
   private JCAExceptions              exceptions;               // Exception Generator

   /******************************************************************************************
    * CONSTRUCTOR
    *****************************************************************************************/

   /******************************************************************************************
	* Constructs the JCAManagedConnection
	*
	* @param connection  Physical connection the managed connection will basically wrap (Can not be null).
	* @param username    Username used to create this connection.
	* @param password    Password used to create this connection.
	* @param ownerFactory  ManagedConnectionFactory that created this ManagedConnection (Can not be null).
	* @param logger        Logger
	* @param exceptions    Exception Generator
	*****************************************************************************************/

   public JCAManagedConnection(PooledConnection connection,
							   String username,
							   String password,
							   JCAManagedConnectionFactoryCommon ownerFactory,
							   JCALogger logger,
							   JCAExceptions exceptions) {

	  // Verify physical connection is not null
	  Assertions.check("connection can not be null", connection != null);

	  // Verify ownerFactory is not null
	  Assertions.check("ownerFactory can not be null", ownerFactory != null);

	  // Verify exception generator is not null
	  Assertions.check("exceptions can not be null", exceptions != null);

	  // Save the physical connection
	  this.physConnection = connection;

	  // Save the username and password
	  this.username = username;
	  this.password = password;

	  // Save the owner factory
	  this.ownerFactory = ownerFactory;

	  // Save the logger (one that logs nothing if none is given)
	  this.logger = logger != null ? logger : new JCALogger();

	  // Save the exception generator
	  this.exceptions = exceptions;

	  // Create the connection handles vector
	  this.jcaConnections = new Vector();

	  // Create the connect event listeners vector
	  connectionEventListeners = new Vector();

	  // At creation, these are null
	  physConnectionHandle = null;
	  // The Connection, local transaction and metadata are all created on first use and reset to
	  // null by cleanup.
	  localTransaction     = null;
	  metaData             = null;
   }

   /**
    * Closes the pooled connection if destroy never did. Once physConnection is null, this does
    * nothing.
    */
   protected void finalize()
	 throws Throwable {

	  // Close the physical connection
	  commonDestroy();
   }

   /******************************************************************************************
	* MANAGED CONNECTION INTERFACE METHODS
	*****************************************************************************************/

   /******************************************************************************************
	* Creates a new connection handle for the underlying physical connection represented
	* by the ManagedConnection instance.  This connection handle is used by the client to
	* communicate with an EIS.
	*
	* @param subject        Security context as JaasSubject
	* @param cxRequestInfo  ConnectionRequestInfo instance
	* @return  Generic Connection Handle to the underlying resource manager via the resource adapter
	* @exception ResourceException generic exception
	*****************************************************************************************/

   public synchronized Object getConnection(javax.security.auth.Subject subject,
											javax.resource.spi.ConnectionRequestInfo cxRequestInfo)
	 throws javax.resource.ResourceException {

	  // Each call issues a new handle. Earlier handles stay open and share the same physical
	  // Connection.
	  Object returnConn = null;

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printEnter("ManagedConnection.getConnection(Subject subject, ConnectionRequestInfo connectInfo)");
		 logger.println("subject = " + subject);
		 logger.println("connectInfo = " + cxRequestInfo);
	  }

	  // Verify the physical connection handle is valid
	  validatePhysicalConnection();

	  // Verify specified security context is valid
	  if (!ownerFactory.matchesManagedConnection(this, subject, cxRequestInfo)) {
		 // Specified subject does not match Managed Connection
		 throw exceptions.getException(4305,
		   JCAExceptions.EXCEPT_TYPE_INTERNAL);
	  }

	  // Create the JCAConnection and return it
	  returnConn = JCAClassUtility.createConnection(this, logger, exceptions);

	  // Add this connection handle to the jcaConnections vector
	  jcaConnections.add(new WeakReference(returnConn));

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printExit("ManagedConnection.getConnection", returnConn);
	  }

	  return returnConn;
   }

   /******************************************************************************************
	* Used by the container to change the association of an application-level connection
	* handle with a ManagedConnection instance.
	*
	* @param connection  Application-level Connection handle
	* @exception ResourceException generic exception
	*****************************************************************************************/

   public synchronized void associateConnection(Object connection)
	 throws javax.resource.ResourceException {

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printEnter("ManagedConnection.associateConnection(Object connectionHandle)");
		 logger.println("connectionHandle = " + connection);
	  }

	  // Verify the physical connection handle is valid
	  validatePhysicalConnection();

	  // Verify connection passed in is a JCAConnection
	  if (!(connection instanceof JCAConnection)) {

		 // Only handles from this adapter can be moved onto this managed connection.
		 throw exceptions.getException(4306,
		   JCAExceptions.EXCEPT_TYPE_INTERNAL);
	  }

	  // Re-associate the connection with a new Managed Connection
	  ((JCAConnection)connection).associateManagedConnection(this);

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printExit("ManagedConnection.associateConnection");
	  }
   }

   /******************************************************************************************
	* Application server calls this method to force any cleanup on the
	* ManagedConnection instance.  Intended to cleanup the managed connection before putting
	* back into pool.
	*
	* @exception ResourceException generic exception
	*****************************************************************************************/

   public synchronized void cleanup()
	 throws javax.resource.ResourceException {

	  // Logging
	  if (logger.getLogWriter() != null) {
		 // The pooled connection stays open, so this managed connection can hand out new handles
		 // afterwards. The next request obtains a fresh Connection.
		 logger.printEnter("ManagedConnection.cleanup()");
	  }

	  // Cleanup common resources
	  commonCleanup();

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printExit("ManagedConnection.cleanup");
	  }
   }

   /******************************************************************************************
	* Application server calls this method to destroy the physical connection.
	*
	* @exception ResourceException generic exception
	*****************************************************************************************/

   public synchronized void destroy()
	 throws javax.resource.ResourceException {

	  // Logging
	  if (logger.getLogWriter() != null) {
		 // Cleanup runs first so handles are invalidated and the logical Connection is closed
		 // before the pooled connection is. If cleanup throws, the pooled connection is still closed.
		 logger.printEnter("ManagedConnection.destroy()");
	  }

	  // Cleanup common resources
	  try {
		 commonCleanup();
	  } finally {
		 // Close the physical connection
		 commonDestroy();
	  }

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printExit("ManagedConnection.destroy");
	  }
   }

   /******************************************************************************************
	* Add an application-level event listener for the resource adapter.
	*
	* @param listener  Event Listener to add
	*****************************************************************************************/

   public synchronized void addConnectionEventListener(javax.resource.spi.ConnectionEventListener listener) {

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printEnter("ManagedConnection.addConnectionEventListener(ConnectionEventListener listener)");
		 logger.println("listener = " + listener);
	  }

	  // Add the specified connection listener to the vector
	  connectionEventListeners.add(listener);

	  // Logging
	  if (logger.getLogWriter() != null) {
		 // This object is registered with the pooled connection again on every add. Whether
		 // repeated registrations are merged depends on the PooledConnection.
		 logger.printExit("ManagedConnection.addConnectionEventListener");
	  }

	  // Also, add ourselves to the physical connection so we recieve connection events
	  physConnection.addConnectionEventListener(this);
   }

   /******************************************************************************************
	* Remove an already added application-level event listener from the resource adapter.
	*
	* @param listener  Event Listener to remove
	*****************************************************************************************/

   public synchronized void removeConnectionEventListener(javax.resource.spi.ConnectionEventListener listener) {

	  // Logging
	  if (logger.getLogWriter() != null) {

		 // Only the JCA listener list changes; this object stays registered on the pooled
		 // connection.
		 logger.printEnter("ManagedConnection.removeConnectionEventListener(ConnectionEventListener listener)");
		 logger.println("listener = " + listener);
	  }

	  // Remove the specified listener from the vector
	  connectionEventListeners.remove(listener);

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printExit("ManagedConnection.removeConnectionEventListener");
	  }
   }

   /******************************************************************************************
	* Obtain an XA Resource
	*
	* @return an instance of an XAResource
	*****************************************************************************************/

   public synchronized javax.transaction.xa.XAResource getXAResource()
	 throws javax.resource.ResourceException {

	  // An XAResource is only available when the pooled connection is an XAConnection. Otherwise a
	  // generic-type exception is thrown.
	  javax.transaction.xa.XAResource returnResource = null;

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printEnter("ManagedConnection.getXAResource()");
	  }

	  // Verify the physical connection handle is valid
	  validatePhysicalConnection();

	  // Verify we have an XAConnection
	  if (!(physConnection instanceof javax.sql.XAConnection)) {

		 // The connection we have is not XA enabled
		 throw exceptions.getException(4312,
		   JCAExceptions.EXCEPT_TYPE_GENERIC);
	  }

	  // Grab the resource out of the XAConnection
	  try {
		 returnResource = ((javax.sql.XAConnection)physConnection).getXAResource();
	  } catch (SQLException ex) {
		 throw exceptions.getException(ex, JCAExceptions.EXCEPT_TYPE_SYSTEM);
	  }

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printExit("ManagedConnection.getXAResource", returnResource);
	  }

	  // Return the resource
	  return returnResource;
   }

   /******************************************************************************************
	* Obtain an instance of a LocalTransaction.
	*
	* @return an instance of an LocalTransaction
	*****************************************************************************************/

   public synchronized javax.resource.spi.LocalTransaction getLocalTransaction()
	 throws javax.resource.ResourceException {

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printEnter("ManagedConnection.getLocalTransaction()");
	  }

	  // Verify the physical connection handle is valid
	  validatePhysicalConnection();

	  // Create the local transaction if we have not allready done so
	  if (localTransaction == null) {
		 // The transaction takes the physical Connection when it is built. Cleanup drops this
		 // cached instance, and a transaction obtained before cleanup still refers to the
		 // Connection closed then.
		 localTransaction = new JCALocalTransaction(this);
	  }

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printExit("ManagedConnection.getLocalTransaction", localTransaction);
	  }

	  // Return the local transaction
	  return localTransaction;
   }

   /******************************************************************************************
	* Obtain an instance of ManagedConnectionMetaData.
	*
	* @return an instance of an ManagedConnectionMetaData
	*****************************************************************************************/

   public synchronized javax.resource.spi.ManagedConnectionMetaData getMetaData()
	 throws javax.resource.ResourceException {

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printEnter("ManagedConnection.getMetaData()");
	  }

	  // Verify the physical connection handle is valid
	  validatePhysicalConnection();

	  // Create the meta data if we have not already done so
	  if (metaData == null) {
		 // This may open the shared Connection as a side effect.
		 metaData = new JCAManagedConnectionMetaData(getPhysicalConnectionHandle(), logger, exceptions);
	  }

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printExit("ManagedConnection.getMetaData", metaData);
	  }

	  // Return the meta data
	  return metaData;
   }

   /******************************************************************************************
	* Set the Log Writer
	*
	* @param  in_logWriter  PrintWriter
	*****************************************************************************************/

   public synchronized void setLogWriter(PrintWriter in_logWriter)
	 throws javax.resource.ResourceException {

	  // The old logger's writer is closed only if that logger owned it. The new logger never owns the
	  // writer, and a null writer turns logging off.
	  if (logger != null) {
		 if (logger.getLogWriter() != null) {
			logger.printEnter("ManagedConnection.setLogWriter(PrintWriter logWriter)");
			logger.println("logWriter = " + in_logWriter);
		 }

		 // Cleanup the current logger
		 logger.cleanup();
	  }

	  // Set a new logger
	  logger = new JCALogger(in_logWriter);

	  // Logging
	  if (logger.getLogWriter() != null) {
		 logger.printExit("ManagedConnection.setLogWriter");
	  }
   }

   /******************************************************************************************
	* Get the Log Writer
	*
	* @return  PrintWriter
	*****************************************************************************************/

   public synchronized PrintWriter getLogWriter()
	 throws javax.resource.ResourceException {

	  // Grab the log writer
	  PrintWriter out = logger.getLogWriter();

	  // Logging
	  if (out != null) {
		 // Logged only when a writer is present, as elsewhere.
		 logger.printEnter("ManagedConnection.getLogWriter()");
		 logger.printExit("ManagedConnection.getLogWriter", out);
	  }

	  return out;
   }

   /*---------------------------------------------------*/
   /*                                                   */
   /*------------------ Public Methods -----------------*/
   /*                                                   */
   /*---------------------------------------------------*/

   /******************************************************************************************
	* Notifies the ManagedConnection that the application-level handle has been
	* closed.  This will perform any cleanup needed to returned the physical connection to
	* the connection pool.
	*
	* @param connection Application-level Connection handle
	* @exception ResourceException generic exception
	*****************************************************************************************/

   public synchronized void connectionHandleClosed(JCAConnection connection)
	 throws javax.resource.ResourceException {

	  // Verify the physical connection handle is valid
	  validatePhysicalConnection();

	  // Remove the connection's weak reference from the vector
	  for (int i = 0; i < jcaConnections.size(); i++) {
		 // Handles are matched by identity, and only the first match is removed. Entries whose
		 // referent was collected stay until cleanup. Listeners are notified even if the handle
		 // was not found.
		 if (((WeakReference) jcaConnections.get(i)).get() == connection) {
			jcaConnections.remove(i);
			break;
		 }
	  }

	  // Notify all listeners that the connection has been closed
	  fireConnectionClosed(connection);
   }

   /******************************************************************************************
	* Return the Managed Connection Factory that created this Managed Connection
	*
	* @return Managed Connection Factory that created this Managed Connection
	*****************************************************************************************/

   public synchronized JCAManagedConnectionFactory getOwnerFactory() {

	  // Throws ClassCastException if the owner factory is any other subclass of
	  // JCAManagedConnectionFactoryCommon.
	  return (JCAManagedConnectionFactory) ownerFactory;
   }

   /******************************************************************************************
	* Return the username used to create this connection.
	*
	* @return Username used to create the connection
	*****************************************************************************************/

   public synchronized String getUsername() {

	  return username;
   }

   /******************************************************************************************
	* Return the password used to create this connection.
	*
	* @return Password used to create the connection
	*****************************************************************************************/

   public synchronized String getPassword() {

	  return password;
   }

   /******************************************************************************************
	* Returns the physical connection that this ManagedConnection instance wraps.
	* This is a Real Java Connection, not one of our Handles.
	*
	* @return Physical Connection
	*****************************************************************************************/

   public synchronized Connection getPhysicalConnectionHandle()
	 throws javax.resource.ResourceException {

	  // Obtained once, then shared by every handle and by the local transaction and metadata.
	  // Cleanup closes it and resets it to null, so the next call fetches a new one.
	  if (physConnectionHandle == null) {

		 try {
			physConnectionHandle = physConnection.getConnection();
		 } catch (SQLException ex) {
			throw exceptions.getException(ex, JCAExceptions.EXCEPT_TYPE_SYSTEM);
		 }
	  }

	  return physConnectionHandle;
   }

   /******************************************************************************************
	* Return exceptions handler.
	*
	* @return Exceptions
	*****************************************************************************************/

   final synchronized JCAExceptions getExceptions() {

	  return exceptions;
   }

   /******************************************************************************************
	* Return logger handler.
	*
	* @return Logger
	*****************************************************************************************/

   final synchronized JCALogger getLogger() {

	  return logger;
   }

   /******************************************************************************************
	* Notify all interested listeners that a connection handle has been closed.
	*****************************************************************************************/

   final synchronized void fireConnectionClosed(JCAConnection connectionClosed) {

	  // The size is read once before dispatch, so a listener added during dispatch is not called.
	  // Listeners must not remove themselves while being notified, because the loop still walks
	  // the original count.
	  Vector listeners = connectionEventListeners;
	  int size = listeners.size();
	  javax.resource.spi.ConnectionEventListener listener = null;
	  javax.resource.spi.ConnectionEvent connEvent = null;

	  // Create the connection event
	  connEvent = new javax.resource.spi.ConnectionEvent(this, javax.resource.spi.ConnectionEvent.CONNECTION_CLOSED);
	  // The handle tells listeners which application handle was closed.
	  connEvent.setConnectionHandle(connectionClosed);

	  // Fire event to all listeners
	  for (int i = 0; i < size; i++) {
		 listener = (javax.resource.spi.ConnectionEventListener)listeners.get(i);
		 listener.connectionClosed(connEvent);
	  }
   }

   /******************************************************************************************
	* Notify all interested listeners that a local transaction has started.
	*****************************************************************************************/

   final synchronized void fireLocalTransactionStarted() {

	  // Same dispatch rule as fireConnectionClosed: the count is fixed before the loop.
	  int size = connectionEventListeners.size();
	  javax.resource.spi.ConnectionEventListener listener = null;
	  javax.resource.spi.ConnectionEvent ev = null;

	  // Create a local transaction start event
	  ev = new javax.resource.spi.ConnectionEvent(this, javax.resource.spi.ConnectionEvent.LOCAL_TRANSACTION_STARTED);

	  // Fire event to all listeners
	  for (int i = 0; i < size; i++) {
		 listener = (javax.resource.spi.ConnectionEventListener)connectionEventListeners.get(i);
		 listener.localTransactionStarted(ev);
	  }
   }

   /******************************************************************************************
	* Notify all interested listeners that a local transaction has committed.
	*****************************************************************************************/

   final synchronized void fireLocalTransactionCommitted() {

	  int size = connectionEventListeners.size();
	  javax.resource.spi.ConnectionEventListener listener = null;
	  javax.resource.spi.ConnectionEvent ev = null;

	  // Create a local transaction commited event
	  ev = new javax.resource.spi.ConnectionEvent(this, javax.resource.spi.ConnectionEvent.LOCAL_TRANSACTION_COMMITTED);

	  // Fire event to all listeners
	  for (int i = 0; i < size; i++) {
		 listener = (javax.resource.spi.ConnectionEventListener)connectionEventListeners.get(i);
		 listener.localTransactionCommitted(ev);
	  }
   }

   /******************************************************************************************
	* Notify all interested listeners that a local transaction has been rolled back
	*****************************************************************************************/

   final synchronized void fireLocalTransactionRolledBack() {

	  int size = connectionEventListeners.size();
	  javax.resource.spi.ConnectionEventListener listener = null;
	  javax.resource.spi.ConnectionEvent ev = null;

	  // Create a local transaction roll backed event
	  ev = new javax.resource.spi.ConnectionEvent(this, javax.resource.spi.ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK);

	  // Fire event to all listeners
	  for (int i = 0; i < size; i++) {
		 listener = (javax.resource.spi.ConnectionEventListener)connectionEventListeners.get(i);
		 listener.localTransactionRolledback(ev);
	  }
   }

   /******************************************************************************************
	* Notify all interested listeners that a connection error occured.
	*****************************************************************************************/

   public synchronized void fireConnectionErrorOccurred(javax.resource.ResourceException ex) {

	  int size = connectionEventListeners.size();
	  javax.resource.spi.ConnectionEventListener listener = null;
	  javax.resource.spi.ConnectionEvent ev = null;

	  // Create a connection error occurred event
	  ev = new javax.resource.spi.ConnectionEvent(this, javax.resource.spi.ConnectionEvent.CONNECTION_ERROR_OCCURRED, ex);

	  // Fire event to all listeners
	  for (int i = 0; i < size; i++) {
		 listener = (javax.resource.spi.ConnectionEventListener)connectionEventListeners.get(i);
		 listener.connectionErrorOccurred(ev);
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
	  if (physConnection == null) {

		 // physConnection becomes null only in commonDestroy, so every method that checks it fails
		 // after destroy. No error event is fired here.
		 throw exceptions.getException(4304, JCAExceptions.EXCEPT_TYPE_INTERNAL);
	  }
   }

   /******************************************************************************************
	* Code used by both cleanup and destroy
	*****************************************************************************************/

   private final void commonCleanup()
	 throws javax.resource.ResourceException {

	  // Handles are invalidated before the Connection they use is closed. If close throws, the
	  // cached transaction and metadata are not reset.
	  try {
		 // Cleanup all open connection handles
		 cleanupJCAConnections();

		 // Close all open resources
		 if (physConnectionHandle != null) {
			physConnectionHandle.close();
		 }

		 // Reset caches
		 physConnectionHandle = null;
		 localTransaction     = null;
		 metaData             = null;
	  } catch (SQLException ex) {
		 throw exceptions.getException(ex, JCAExceptions.EXCEPT_TYPE_SYSTEM);
	  }
   }

   /******************************************************************************************
	* Code used by destroy
	*****************************************************************************************/

   private final void commonDestroy()
	 throws javax.resource.ResourceException {

	  // Close the physical connection
	  if (physConnection != null) {
		 try {
			physConnection.close();
			// Cleared only after a successful close. A failed close leaves it set, so a later
			// destroy or finalize tries again.
			physConnection = null;
		 } catch (SQLException ex) {
			throw exceptions.getException(ex, JCAExceptions.EXCEPT_TYPE_SYSTEM);
		 }
	  }
   }

   /******************************************************************************************
	* Cleanup all connections
	*****************************************************************************************/

   private final void cleanupJCAConnections() {

	  int size = jcaConnections.size();
	  JCAConnection conn = null;
	  WeakReference temp = null;

	  // Handles already collected are skipped. All entries are removed afterwards, whether or not
	  // they were invalidated.
	  for (int i = 0; i < size; i++) {
		 temp = (WeakReference) jcaConnections.get(i);
		 conn = (JCAConnection) temp.get();
		 if (conn != null) {
			conn.invalidate();
		 }
	  }

	  // Remove all elements from the vector
	  jcaConnections.removeAllElements();
   }

   /**
    * Pooled-connection close events are ignored; handle closes arrive through
    * connectionHandleClosed instead.
    */
   public void connectionClosed(javax.sql.ConnectionEvent event) {
	  // Nothing to do
   }

   public void connectionErrorOccurred(javax.sql.ConnectionEvent event) {

	  // Forward the pooled connection's error to all listeners
	  SQLException ex = event.getSQLException();
	  // The SQLException is attached as the cause. The message text is fixed and does not include
	  // the SQL error.
	  ResourceException re = new ResourceException("Connection Error occured.  See cause for details");
	  re.initCause(ex);
	  fireConnectionErrorOccurred(re);
   }

}
