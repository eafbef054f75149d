package gartetec.jdbc.sqlserverbase;

import java.sql.Timestamp;

/**
 * A value that can be read as a timestamp.
 */
public interface TimestampSource {

    Timestamp toTimestamp();
}
