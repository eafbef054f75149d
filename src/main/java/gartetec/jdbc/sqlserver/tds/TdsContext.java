package gartetec.jdbc.sqlserver.tds;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import gartetec.jdbc.sqlserverbase.BaseWarnings;
import gartetec.jdbc.sqlserverbase.ConnectionBase;
import gartetec.sqlserverutil.CharsetConverter;
import gartetec.sqlserverutil.UtilException;

/**
 * What the requests and values of one connection share: its character sets, the transaction mode and
 * the log of errors that were not thrown.
 *
 * A collation is 5 bytes: the locale id and flags (4 bytes, little-endian) and the sort id. Text of a
 * collation whose fourth byte has bit 0x04 set is UTF-8, other text windows-1252; Unicode columns are
 * always UTF-16LE, the default converter.
 */
public class TdsContext {

    public final CharsetConverter defaultCharsetConverter = new CharsetConverter(StandardCharsets.UTF_16LE);
    public boolean autoCommit = true;
    public ConnectionBase connection;
    private final BaseWarnings errorLog = new BaseWarnings();
    private byte[] chunkBuffer;

    public byte[] getChunkBuffer(int size) {
        if (chunkBuffer == null || chunkBuffer.length < size) {
            chunkBuffer = new byte[size];
        }
        return chunkBuffer;
    }

    public Charset decodeCollation(byte[] collation) throws UtilException {
        return (collation[3] & 0x04) != 0 ? StandardCharsets.UTF_8 : Charset.forName("windows-1252");
    }

    public CharsetConverter getCharsetConverter(Charset charset) throws UtilException {
        return new CharsetConverter(charset);
    }

    public BaseWarnings getErrorLog() {
        return errorLog;
    }
}
