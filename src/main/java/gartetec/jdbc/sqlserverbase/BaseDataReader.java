package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Reads values back from a client-side row cache.
 */
public interface BaseDataReader {

    boolean readBoolean() throws SQLException;

    byte readByte() throws SQLException;

    void readBytes(byte[] bytes, int offset, int length) throws SQLException;

    int readInt() throws SQLException;
}
