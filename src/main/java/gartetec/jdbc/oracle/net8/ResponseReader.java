package gartetec.jdbc.oracle.net8;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.Arrays;

import gartetec.jdbc.oraclebase.LargeCharBuffer;
import gartetec.oracleutil.CharsetConverter;
import gartetec.oracleutil.LargeByteBuffer;
import gartetec.oracleutil.UtilException;

/**
 * One reply from the server, or one value of it. A value is a length (-1 for NULL) and that many bytes.
 */
public class ResponseReader extends ByteReader implements DefineResponseReader {

    final Net8Connection connection;
    /** The server cursor that the rows of this reply belong to; 0 for none. */
    public int cursorId;

    public ResponseReader(Net8Connection connection, byte[] body) {
        super(new ByteArrayInputStream(body));
        this.connection = connection;
    }

    /**
     * Reads a value into buf, at most max bytes of it; returns its length, -1 for NULL.
     */
    public int readBytes(byte[] buf, int offset, int max) throws UtilException {
        int length = readInt();
        if (length > 0) {
            readFully(buf, offset, Math.min(length, max));
            skip(length - Math.min(length, max));
        }
        return length;
    }

    /**
     * Reads a value into holder[0], which is replaced by a larger array if the value needs it.
     */
    public int readBytesInto(byte[][] holder) throws UtilException {
        int length = readInt();
        if (length > holder[0].length) {
            holder[0] = Arrays.copyOf(holder[0], length);
        }
        if (length > 0) {
            readFully(holder[0], 0, length);
        }
        return length;
    }

    public void skipValue() throws UtilException {
        int length = readInt();
        if (length > 0) {
            skip(length);
        }
    }

    /**
     * Reads a value of any length into buffer at position.
     */
    public void readBytes(long position, LargeByteBuffer buffer) throws UtilException {
        int length = readInt();
        if (length > 0) {
            byte[] bytes = new byte[length];
            readFully(bytes, 0, length);
            buffer.write(position, bytes);
        }
    }

    /**
     * The bytes before the length of a LOB value; none here.
     */
    public int headerLength() {
        return 0;
    }

    /**
     * The bytes after the length of a LOB value; none here.
     */
    public void skipTrailer() {
    }

    public void readChars(LargeCharBuffer buffer, CharsetConverter converter) throws UtilException {
        LargeByteBuffer bytes = new LargeByteBuffer(Integer.MAX_VALUE);
        readBytes(0L, bytes);
        buffer.write(buffer.length(), converter.decode(bytes.getContents(), 0, (int) bytes.length()).toCharArray());
    }

    /**
     * Ends the cursor of the rows on the server.
     */
    public void close() throws UtilException, SQLException {
        if (cursorId != 0) {
            connection.closeCursor(cursorId);
            cursorId = 0;
        }
    }

    public void flush() throws UtilException {
        try {
            in.skip(Long.MAX_VALUE);
        } catch (java.io.IOException e) {
            throw failed(e);
        }
    }
}
