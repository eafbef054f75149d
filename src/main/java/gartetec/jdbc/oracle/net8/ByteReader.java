package gartetec.jdbc.oracle.net8;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import gartetec.oracleutil.UtilException;

/**
 * Reads the big-endian numbers, byte strings and texts of a net8 message or of an object image held
 * in memory.
 */
public class ByteReader {

    final DataInputStream in;

    public ByteReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    static UtilException failed(IOException e) {
        return new UtilException(e.getMessage(), e);
    }

    public void readFully(byte[] buf, int offset, int length) throws UtilException {
        try {
            in.readFully(buf, offset, length);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void skip(int count) throws UtilException {
        try {
            in.skipNBytes(count);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public byte readByte() throws UtilException {
        try {
            return in.readByte();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public int readInt() throws UtilException {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public int readShort() throws UtilException {
        try {
            return in.readShort();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public long readLong() throws UtilException {
        try {
            return in.readLong();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /**
     * The length before a value in an object image: one byte below 0xFE, or 0xFE and four bytes;
     * 0xFF, -1, for NULL.
     */
    public int readLength() throws UtilException {
        int length = readByte() & 0xff;
        return length == 0xff ? -1 : length == 0xfe ? readInt() : length;
    }

    /**
     * Whether the next byte, which is left to read, is the NULL mark 0xFF.
     */
    public boolean isNullMarker() throws UtilException {
        try {
            in.mark(1);
            int next = in.read();
            in.reset();
            return next == 0xff;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /**
     * A text: its UTF-8 length, then its bytes; length -1 is null.
     */
    public String readString() throws UtilException {
        int length = readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        readFully(bytes, 0, length);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
