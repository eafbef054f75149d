package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsSession;
import gartetec.jdbc.sqlserverbase.BaseData;

/**
 * Reads a column's value from the row data into the value object that the requested type takes.
 */
public interface NestedDataReader {

    BaseData readValue(TdsSession session, int requestedType) throws SQLException;
}
