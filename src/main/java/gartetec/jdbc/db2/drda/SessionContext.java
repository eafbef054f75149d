/*
 * Builds an outgoing chain of DSS frames in memory and writes it to the stream in one piece on
 * send. begin closes the object being written and opens a new one, and the write methods append
 * big-endian values to its body. endObject frames that body with its DSS and DDM headers and marks
 * the previous frame as chained. Objects must be written between begin and send, and send resets
 * the builder even when writing fails.
 */
package gartetec.jdbc.db2.drda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import gartetec.db2util.UtilException;

/**
 * The writing side of a connection: it builds a chain of DSS, one DDM object each, and sends it.
 */
public class SessionContext {

    private final OutputStream out;
    private final ByteArrayOutputStream chain = new ByteArrayOutputStream();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private int format;
    private int correlator;
    /**
     * -1 means no object is open, and endObject then writes nothing.
     */
    private int codePoint = -1;
    /**
     * Offset in chain of the last frame's format byte, so the next frame can set its chain bit; -1
     * while chain is empty.
     */
    private int lastFormatAt = -1;

    public SessionContext(OutputStream out) {
        this.out = out;
    }

    /**
     * Starts a DSS of the given format (1 request, 3 object) holding the object codePoint.
     */
    public void begin(int format, int correlator, int codePoint) {
        endObject();
        this.format = format;
        this.correlator = correlator;
        this.codePoint = codePoint;
    }

    private void endObject() {
        if (codePoint < 0) {
            return;
        }
        // The DDM length counts the 4-byte length and code point, and the frame adds the 6-byte
        // DSS header: a 10-byte body gives length 14 and total 20.
        int length = body.size() + 4;
        // Above 0x7FFF, the length field holds 0x8004 and a 4-byte value of body plus 8 follows. A
        // 40000-byte body writes 40008, which the reader turns back into 40000 by subtracting 8.
        boolean extended = length > 0x7FFF;
        int total = 6 + length + (extended ? 4 : 0);
        // Setting 0x40 in the previous frame's format byte marks that another frame follows; the
        // last frame keeps it clear, which tells the receiver the chain ends there.
        if (lastFormatAt >= 0) {
            byte[] done = chain.toByteArray();
            done[lastFormatAt] |= 0x40;
            chain.reset();
            chain.write(done, 0, done.length);
        }
        // The format byte is the fourth byte of a frame, after the 2-byte length and 0xD0.
        lastFormatAt = chain.size() + 3;
        writeShort(chain, Math.min(total, 0xFFFF));
        chain.write(0xD0);
        chain.write(format);
        writeShort(chain, correlator);
        writeShort(chain, extended ? 0x8004 : length);
        writeShort(chain, codePoint);
        if (extended) {
            writeShort(chain, (length + 4) >>> 16);
            writeShort(chain, length + 4);
        }
        chain.write(body.toByteArray(), 0, body.size());
        body.reset();
        codePoint = -1;
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >>> 8);
        out.write(value);
    }

    /**
     * A parameter of the current command: a nested DDM object.
     */
    public void writeParam(int codePoint, byte[] value) {
        // A nested object's length counts its own 4 header bytes, so a one-byte value is written
        // with length 5.
        writeShort(value.length + 4);
        writeShort(codePoint);
        writeBytes(value, 0, value.length);
    }

    public void writeParam(int codePoint, String value) {
        writeParam(codePoint, value.getBytes(StandardCharsets.UTF_8));
    }

    public void writeByte(int value) {
        body.write(value);
    }

    public void writeShort(int value) {
        writeShort(body, value);
    }

    public void writeInt(int value) {
        writeShort(value >>> 16);
        writeShort(value);
    }

    public void writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    public void writeBytes(byte[] value, int off, int len) {
        body.write(value, off, len);
    }

    /**
     * A string as its 2-byte length and UTF-8 bytes.
     */
    public void writeString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeShort(bytes.length);
        writeBytes(bytes, 0, bytes.length);
    }

    /**
     * Sends the chain built since the last send.
     */
    public void send() throws UtilException {
        endObject();
        try {
            chain.writeTo(out);
            out.flush();
        } catch (IOException e) {
            throw new UtilException(e);
        } finally {
            // The builder is reset even when writing fails, so the unsent chain is dropped.
            reset();
        }
    }

    /**
     * Drops what was built and not sent.
     */
    public void reset() throws UtilException {
        chain.reset();
        body.reset();
        codePoint = -1;
        lastFormatAt = -1;
    }
}
