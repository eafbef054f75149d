/*
 * Holds the raw locator bytes of a LOB value: readInto takes them from a reply, readBytes from a
 * stream, and loadLocator parses them into a LobLocator on first demand; each read clears the
 * parsed locator so it is rebuilt from the new bytes.
 */
package gartetec.jdbc.oracle;

import java.sql.SQLException;
import java.util.Arrays;

import gartetec.jdbc.oracle.net8.ByteReader;
import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.oracleutil.UtilException;

/**
 * A LOB value: the bytes of its locator, parsed when first needed.
 */
public abstract class LobValue extends BaseData implements PacketWriter {

    byte[] data = new byte[0];
    int dataLength;
    LobLocator locator;
    ClosingAction sink;

    /**
     * The copy gets its own byte array but no locator or sink, so it reparses and needs setSink
     * before readInto.
     */
    LobValue(LobValue source) {
        super(source.connection, source.type);
        data = source.data.clone();
        dataLength = source.dataLength;
        isNull = source.isNull;
    }

    LobValue(int type, OracleImplConnection connection, ColumnInfo column) {
        super(connection.baseConnection, type);
    }

    public boolean isLob() {
        return false;
    }

    public Object getLocator() throws SQLException {
        return null;
    }

    public void setSink(ClosingAction sink) {
        this.sink = sink;
    }

    public void readInto(ResponseReader reader) throws UtilException, SQLException {
        // The reader may hand back another buffer, so data is taken from the holder.
        byte[][] holder = {data};
        dataLength = reader.readBytesInto(holder);
        data = holder[0];
        sink.release(reader);
        isNull = dataLength < 0;
        locator = null;
    }

    public void readBytes(ByteReader in, int len) throws UtilException {
        data = new byte[len];
        in.readFully(data, 0, len);
        dataLength = len;
        // A length of 0 counts as NULL here, while readInto treats only negative lengths as NULL.
        isNull = len <= 0;
        locator = null;
    }

    void loadLocator() {
        if (locator == null) {
            locator = new LobLocator(Arrays.copyOf(data, dataLength));
        }
    }
}
