/*
 * Mirrors BaseDataReader, with one write for each value kind that interface reads back, taking the
 * same byte-range parameters for bytes.
 */
package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Writes values into a client-side row cache.
 */
public interface BaseDataWriter {

    void writeBoolean(boolean value) throws SQLException;

    void writeByte(byte value) throws SQLException;

    /**
     * Writes length bytes of the array, starting at offset.
     */
    void writeBytes(byte[] bytes, int offset, int length) throws SQLException;

    void writeInt(int value) throws SQLException;
}
