/*
 * Stands between the driver's pooled connection and the caller. getConnection wraps each logical
 * connection in ConnectionImpl with this object's settings, type and source. At construction this
 * object registers itself on the driver's pooled connection to receive its connection and
 * statement events. Each event is rebuilt with this object as source and passed to every listener
 * registered here.
 */
package dratalix.jdbc.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * The pooled connection that the public data sources hand out: its connections are wrapped in
 * ConnectionImpl, and the events of the driver's pooled connection reach the listeners with this
 * object as their source.
 */
public class PooledConnectionImpl implements PooledConnection, ConnectionEventListener, StatementEventListener {

    private final PooledConnection pooledConnection;
    private final Map<String, String> properties;
    private final ConnectionImpl.DatabaseType databaseType;
    private final Class<?> source;
    /**
     * Copy-on-write lists let a listener be added or removed while an event is being delivered,
     * because delivery walks a snapshot.
     */
    private final List<ConnectionEventListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<StatementEventListener> statementListeners = new CopyOnWriteArrayList<>();

    public PooledConnectionImpl(PooledConnection pooledConnection, Map<String, String> properties,
            ConnectionImpl.DatabaseType databaseType, Class<?> source) {
        this.pooledConnection = pooledConnection;
        this.properties = properties;
        this.databaseType = databaseType;
        this.source = source;
        // Registration comes last, after every field is set, so an event arriving straight away
        // finds the listener lists ready.
        pooledConnection.addConnectionEventListener(this);
        pooledConnection.addStatementEventListener(this);
    }

    /**
     * The form the DB2 data source calls: no wrapper settings.
     */
    public PooledConnectionImpl(PooledConnection pooledConnection, Class<?> source) {
        // Uses the same defaults as ConnectionImpl's two-argument constructor: a new empty map and
        // DB2.
        this(pooledConnection, new HashMap<String, String>(), ConnectionImpl.DatabaseType.DB2, source);
    }

    public Connection getConnection() throws SQLException {
        // Each call wraps a new logical connection, and all of them share this object's settings
        // map.
        return new ConnectionImpl(pooledConnection.getConnection(), properties, databaseType, source);
    }

    public void close() throws SQLException { pooledConnection.close(); }
    /**
     * The lists accept duplicates: a listener added twice hears each event twice, and remove drops
     * only one copy.
     */
    public void addConnectionEventListener(ConnectionEventListener listener) { connectionListeners.add(listener); }
    public void removeConnectionEventListener(ConnectionEventListener listener) { connectionListeners.remove(listener); }
    public void addStatementEventListener(StatementEventListener listener) { statementListeners.add(listener); }
    public void removeStatementEventListener(StatementEventListener listener) { statementListeners.remove(listener); }

    public void connectionClosed(ConnectionEvent event) {
        for (ConnectionEventListener listener : connectionListeners) {
            // The SQLException is carried over whether or not it is null; only the source changes.
            listener.connectionClosed(new ConnectionEvent(this, event.getSQLException()));
        }
    }

    public void connectionErrorOccurred(ConnectionEvent event) {
        for (ConnectionEventListener listener : connectionListeners) {
            listener.connectionErrorOccurred(new ConnectionEvent(this, event.getSQLException()));
        }
    }

    public void statementClosed(StatementEvent event) {
        for (StatementEventListener listener : statementListeners) {
            listener.statementClosed(new StatementEvent(this, event.getStatement()));
        }
    }

    public void statementErrorOccurred(StatementEvent event) {
        for (StatementEventListener listener : statementListeners) {
            // The statement and the exception are carried over unchanged.
            listener.statementErrorOccurred(new StatementEvent(this, event.getStatement(), event.getSQLException()));
        }
    }
}
