package gartetec.jdbc.sqlserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import gartetec.sqlserverutil.CharsetConverter;
import gartetec.sqlserverutil.UtilException;

/**
 * Reads one reply message from the server: the payloads of its packets, one after another. Each packet
 * starts with an 8-byte header: type, status (bit 1 set on the last packet of a message), the packet
 * length including the header (2 bytes, big-endian), the session id (2 bytes), the packet number and the
 * window. Numbers in the payload are little-endian.
 */
public class CursorBuffer {

    public static final int PACKET_SIZE = 4096;

    private final InputStream in;
    private final byte[] packet = new byte[PACKET_SIZE];
    private int position;
    private int limit;
    private boolean lastPacket = true;

    /**
     * Decodes character data; the values set it to their column's converter for each read.
     */
    public CharsetConverter charsetConverter;

    public CursorBuffer(InputStream in, CharsetConverter charsetConverter) {
        this.in = in;
        this.charsetConverter = charsetConverter;
    }

    /**
     * Starts on the next reply message.
     */
    public void beginMessage() {
        position = limit = 0;
        lastPacket = false;
    }

    /**
     * Whether the current message has been read to its end.
     */
    public boolean atEnd() throws UtilException {
        while (position == limit && !lastPacket) {
            fill();
        }
        return position == limit;
    }

    private void fill() throws UtilException {
        try {
            if (lastPacket) {
                throw new EOFException("read past the end of the reply");
            }
            readFully(packet, 0, 8);
            int length = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
            lastPacket = (packet[1] & 1) != 0;
            readFully(packet, 8, length - 8);
            position = 8;
            limit = length;
        } catch (IOException e) {
            throw new UtilException(e.getMessage(), e);
        }
    }

    private void readFully(byte[] bytes, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(bytes, offset, length);
            if (n < 0) {
                throw new EOFException("the server closed the connection");
            }
            offset += n;
            length -= n;
        }
    }

    public byte readByte() throws UtilException {
        if (position == limit) {
            fill();
        }
        return packet[position++];
    }

    public short readUnsignedByte() throws UtilException {
        return (short) (readByte() & 0xff);
    }

    public short readShort() throws UtilException {
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() throws UtilException {
        return (readByte() & 0xff) | ((readByte() & 0xff) << 8);
    }

    public int readInt() throws UtilException {
        return readUnsignedShort() | (readUnsignedShort() << 16);
    }

    public long readLong() throws UtilException {
        return (readInt() & 0xffffffffL) | ((long) readInt() << 32);
    }

    public void readBytes(byte[] bytes, int offset, int length) throws UtilException {
        while (length > 0) {
            if (position == limit) {
                fill();
            }
            int n = Math.min(length, limit - position);
            System.arraycopy(packet, position, bytes, offset, n);
            position += n;
            offset += n;
            length -= n;
        }
    }

    public void skip(int length) throws UtilException {
        while (length > 0) {
            if (position == limit) {
                fill();
            }
            int n = Math.min(length, limit - position);
            position += n;
            length -= n;
        }
    }

    /**
     * Decodes byteLength bytes with the current converter.
     */
    public String readString(int byteLength, boolean copy) throws UtilException {
        byte[] bytes = new byte[byteLength];
        readBytes(bytes, 0, byteLength);
        return charsetConverter.toString(bytes, 0, byteLength);
    }

    /**
     * Decodes byteLength bytes with the current converter into chars; returns the number of characters.
     */
    public int readChars(int byteLength, char[] chars) throws UtilException {
        String text = readString(byteLength, false);
        text.getChars(0, text.length(), chars, 0);
        return text.length();
    }

    /**
     * A stream over the next length bytes; chunked: they come as chunks of a 4-byte length and data,
     * ended by a length of 0.
     */
    public InputStream openStream(int length, boolean chunked) throws UtilException {
        byte[] bytes = new byte[length];
        if (chunked) {
            int offset = 0;
            for (int chunk = readInt(); chunk != 0; chunk = readInt()) {
                readBytes(bytes, offset, chunk);
                offset += chunk;
            }
        } else {
            readBytes(bytes, 0, length);
        }
        return new java.io.ByteArrayInputStream(bytes);
    }

    /**
     * A length-prefixed string of UTF-16 characters: the prefix is one byte (B_VARCHAR) or two
     * (US_VARCHAR) and counts characters.
     */
    public String readUnicode(boolean longPrefix) throws UtilException {
        int count = longPrefix ? readUnsignedShort() : readUnsignedByte();
        byte[] bytes = new byte[count * 2];
        readBytes(bytes, 0, bytes.length);
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_16LE);
    }
}
