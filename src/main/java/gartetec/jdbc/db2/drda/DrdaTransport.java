package gartetec.jdbc.db2.drda;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import gartetec.db2util.UtilException;

/**
 * The reading side of a connection, or of the bytes of one reply object: readObject reads the next DSS
 * of a reply chain; the read methods read values from the stream.
 */
public class DrdaTransport {

    private final DataInputStream in;
    private boolean chainEnded = true;
    public int codePoint;
    public int correlator;

    public DrdaTransport(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public DrdaTransport(byte[] bytes) {
        this(new ByteArrayInputStream(bytes));
    }

    /**
     * The protocol level agreed with the server; 4 and later hand out result cursors one at a time.
     */
    public int getProtocolLevel() {
        return 7;
    }

    /**
     * True when no reply chain is being read.
     */
    public boolean isIdle() throws UtilException {
        return chainEnded;
    }

    /**
     * The body of the next object of the reply chain, with codePoint and correlator set.
     */
    public byte[] readObject() throws UtilException {
        try {
            in.readUnsignedShort();
            in.readUnsignedByte();
            int format = in.readUnsignedByte();
            correlator = in.readUnsignedShort();
            int length = in.readUnsignedShort();
            codePoint = in.readUnsignedShort();
            length = length == 0x8004 ? in.readInt() - 8 : length - 4;
            byte[] body = new byte[length];
            in.readFully(body);
            chainEnded = (format & 0x40) == 0;
            return body;
        } catch (IOException e) {
            chainEnded = true;
            throw new UtilException(e);
        }
    }

    public boolean chainEnded() {
        return chainEnded;
    }

    /**
     * Reads len bytes into buf; returns len.
     */
    public int read(byte[] buf, int off, int len) throws UtilException {
        try {
            in.readFully(buf, off, len);
            return len;
        } catch (IOException e) {
            throw new UtilException(e);
        }
    }

    public int readByte() throws UtilException {
        try {
            return in.readUnsignedByte();
        } catch (IOException e) {
            throw new UtilException(e);
        }
    }

    public int readShort() throws UtilException {
        return readByte() << 8 | readByte();
    }

    public int readInt() throws UtilException {
        return readShort() << 16 | readShort();
    }

    public long readLong() throws UtilException {
        return (long) readInt() << 32 | (readInt() & 0xFFFFFFFFL);
    }

    public byte[] readBytes(int length) throws UtilException {
        byte[] bytes = new byte[length];
        read(bytes, 0, length);
        return bytes;
    }

    /**
     * A string as its 2-byte length and UTF-8 bytes.
     */
    public String readString() throws UtilException {
        return new String(readBytes(readShort()), StandardCharsets.UTF_8);
    }

    public boolean atEnd() throws UtilException {
        try {
            return in.available() == 0;
        } catch (IOException e) {
            throw new UtilException(e);
        }
    }
}
