package gartetec.jdbcx.sqlserverbase;

import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.List;

import javax.sql.StatementEventListener;

import gartetec.jdbc.extensions.ExtPooledConnection40;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.ExtendedConnection;

/**
 * This represents the physical connection held by the pool.
 *
 */
public class BasePooledConnection40 extends PooledConnectionBase
   implements ExtPooledConnection40
{
    private static String footprint = "$Revision: #1 $";

    // The helper which tracks and notifies event listeners
    StatementEventNotifier eventNotifier;


    /**
     * Initialize underlying connection and helper object
     *
     * @param connection
     */
    @Override
    public void init(BaseConnection connection)
    {
        super.init(connection);
        // The notifier exists only after init, so adding or removing a listener before init throws
        // NullPointerException.
        eventNotifier = new StatementEventNotifier(this);
    }


    /**
     * Add a statement event listener
     *
     * @param listener
     */
    @Override
    public void addStatementEventListener(StatementEventListener listener)
    {
        eventNotifier.addListener(listener);
    }


    /**
     * Remove a statement event listener
     *
     * @param listener
     */
    @Override
    public void removeStatementEventListener(StatementEventListener listener)
    {
        eventNotifier.removeListener(listener);
    }


    /**
     * Passes the statement lists to the event notifier.
     *
     * @param liveStatements
     * @param deadStatements
     */
    @Override
    final void fireStatementEvents(List liveStatements, List deadStatements) throws SQLException
    {
        // Delegates to the notifier, which tracks the registered listeners.
        eventNotifier.notifyStatementEvents(liveStatements, deadStatements);
    }


    /**
     * Notifies the listeners of a statement error.
     *
     * @param sqlException
     * @param statements
     */
    @Override
    final void fireStatementError(SQLException sqlException, List statements)
    {
        eventNotifier.notifyStatementError(sqlException, statements);
    }


    /**
     * Create an NClob through the underlying ExtendedConnection.
     *
     * @return the new NClob
     */
    @Override
    public NClob createNClob() throws SQLException
    {
        // The underlying connection must be an ExtendedConnection; any other type throws
        // ClassCastException.
        return ((ExtendedConnection) connection).createNClob();
    }


    /**
     * Create an SQLXML object through the underlying ExtendedConnection.
     *
     * @return the new SQLXML object
     */
    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        // Same requirement as createNClob: the connection must be an ExtendedConnection.
        return ((ExtendedConnection) connection).createSQLXML();
    }
}
