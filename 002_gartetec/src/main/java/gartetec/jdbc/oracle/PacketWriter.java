package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oracle.net8.ByteReader;
import gartetec.oracleutil.UtilException;

/**
 * A value that reads itself from a reply: here, from the len bytes of its image.
 */
public interface PacketWriter {

    void readBytes(ByteReader in, int len) throws UtilException, SQLException;
}
