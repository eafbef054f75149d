package gartetec.jdbc.oracle;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import gartetec.oracleutil.UtilException;

/**
 * A CLOB on the server, by its locator: its content comes inline or through LOB length and read calls,
 * whose replies bring it in pieces.
 */
public class OracleClob {

    LobLocator locator;
    final OracleImplConnection connection;
    boolean freed;

    public OracleClob(LobLocator locator, OracleImplConnection connection) {
        this.locator = locator;
        this.connection = connection;
    }

    void setLocator(LobLocator locator) {
        this.locator = locator;
    }

    /**
     * The inline content; null when there is none.
     */
    String inline() throws SQLException {
        int length = locator.getInlineLength();
        if (length <= 0) {
            return null;
        }
        int form = locator.getInlineForm();
        int offset = locator.getDataOffset() + 1;
        try {
            return form == 1 ? new String(locator.getData(), offset, length, StandardCharsets.UTF_16LE)
                    : form == 2 ? new String(locator.getData(), offset, length, StandardCharsets.UTF_16BE)
                    : connection.databaseConverter.decode(locator.getData(), offset, length);
        } catch (UtilException e) {
            throw connection.baseConnection.getExceptions().wrap(e);
        }
    }

    public long length() throws SQLException {
        String inline = inline();
        return inline != null ? inline.length() : connection.lobLength(locator.lobId());
    }

    /**
     * Reads len characters from position pos1 (1-based) into buf at off.
     */
    public void read(char[] buf, int off, long pos1, int len) throws SQLException {
        String inline = inline();
        if (inline != null) {
            inline.getChars((int) pos1 - 1, (int) pos1 - 1 + len, buf, off);
            return;
        }
        for (int done = 0; done < len; ) {
            String piece = connection.lobRead(locator.lobId(), pos1 + done, len - done);
            if (piece.isEmpty()) {
                throw connection.baseConnection.getExceptions().error(6024);
            }
            piece.getChars(0, piece.length(), buf, off + done);
            done += piece.length();
        }
    }

    public void free() {
        freed = true;
    }
}
