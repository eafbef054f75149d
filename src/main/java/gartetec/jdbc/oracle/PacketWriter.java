package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oracle.net8.ByteReader;
import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.oracleutil.UtilException;

/**
 * A value that reads itself from a reply, or from an object image; sink tells what to release once it
 * has read from a reply.
 */
public interface PacketWriter {

    void setSink(ClosingAction sink);

    void readInto(ResponseReader reader) throws UtilException, SQLException;

    /**
     * Reads the value from the len bytes of its image.
     */
    void readBytes(ByteReader in, int len) throws UtilException, SQLException;
}
