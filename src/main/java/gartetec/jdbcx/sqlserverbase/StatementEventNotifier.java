/*
 * Keeps the statement event listeners of one pooled connection and sends them StatementEvents with
 * that connection as source. The pooled connection calls notifyStatementEvents when statements
 * close and notifyStatementError when they fail. Each statement in the given list that is a
 * PreparedStatement yields one event, which goes to every listener registered at that moment.
 * Other statements are passed over.
 */
package gartetec.jdbcx.sqlserverbase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * Tracks the statement event listeners of a pooled connection and notifies them: statementClosed for
 * each prepared statement closed, statementErrorOccurred for each one that failed.
 */
public class StatementEventNotifier {

    private final PooledConnection source;
    /**
     * Copy-on-write, so a listener added or removed while events are being sent does not disturb
     * the loop, which walks a snapshot.
     */
    private final List<StatementEventListener> listeners = new CopyOnWriteArrayList<>();

    public StatementEventNotifier(PooledConnection source) {
        this.source = source;
    }

    public void addListener(StatementEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StatementEventListener listener) {
        listeners.remove(listener);
    }

    public void notifyStatementEvents(List liveStatements, List deadStatements) throws SQLException {
        for (Object statement : deadStatements) {
            if (statement instanceof PreparedStatement) {
                StatementEvent event = new StatementEvent(source, (PreparedStatement) statement);
                for (StatementEventListener listener : listeners) {
                    listener.statementClosed(event);
                }
            }
        }
    }

    public void notifyStatementError(SQLException exception, List statements) {
        for (Object statement : statements) {
            if (statement instanceof PreparedStatement) {
                StatementEvent event = new StatementEvent(source, (PreparedStatement) statement, exception);
                for (StatementEventListener listener : listeners) {
                    listener.statementErrorOccurred(event);
                }
            }
        }
    }
}
