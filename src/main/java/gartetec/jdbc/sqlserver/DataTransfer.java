package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsSession;
import gartetec.jdbc.sqlserverbase.BaseData;

/**
 * Reads a column's value from the row data of a session: readData reads it with its length prefix,
 * skipData passes over it, readVariantData reads a value of the given length inside an sql_variant. A
 * value that is never read from a row, such as an outgoing packet, implements none of them.
 */
public interface DataTransfer {

    default void readData(TdsSession session) throws SQLException {
        throw BaseData.developmentError("readData");
    }

    default void skipData(TdsSession session) throws SQLException {
        throw BaseData.developmentError("skipData");
    }

    default void readVariantData(TdsSession session, int length) throws SQLException {
        throw BaseData.developmentError("readVariantData");
    }
}
