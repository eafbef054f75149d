package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.oracleutil.UtilException;

/**
 * A value that reads itself from a reply; sink tells what to release once it has.
 */
public interface PacketWriter {

    void setSink(ClosingAction sink);

    void readInto(ResponseReader reader) throws UtilException, SQLException;
}
