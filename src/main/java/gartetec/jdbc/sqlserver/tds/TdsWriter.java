/*
 * Collects a request payload in an in-memory byte stream; wider numbers are built by chaining
 * write, writeShort and writeInt, low byte first, and toByteArray returns everything written so
 * far.
 */
package gartetec.jdbc.sqlserver.tds;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import gartetec.sqlserverutil.TdsProtocolException;

/**
 * Builds the payload of a request message; numbers are little-endian.
 */
public class TdsWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void write(int value) {
        // ByteArrayOutputStream keeps only the low 8 bits, so callers may pass shifted values
        // without masking.
        out.write(value);
    }

    public void writeBytes(byte[] bytes) {
        out.writeBytes(bytes);
    }

    public void write(byte[] bytes, int offset, int length) throws TdsProtocolException {
        out.write(bytes, offset, length);
    }

    /**
     * Leaves length bytes of zeros.
     */
    public void skip(int length) throws TdsProtocolException {
        out.writeBytes(new byte[length]);
    }

    public void writeShort(int value) {
        // For 0x1234 this writes 0x34, then 0x12.
        write(value);
        write(value >> 8);
    }

    public void writeInt(int value) {
        writeShort(value);
        writeShort(value >> 16);
    }

    public void writeLong(long value) {
        writeInt((int) value);
        writeInt((int) (value >> 32));
    }

    /**
     * A B_VARCHAR (one-byte character count) or US_VARCHAR (two-byte count) of UTF-16LE characters.
     */
    public void writeUnicode(String value, boolean longPrefix) {
        // Null is written as an empty string with a count of zero.
        String text = value == null ? "" : value;
        if (longPrefix) {
            // The count is in UTF-16 code units, so the bytes that follow are twice this number.
            writeShort(text.length());
        } else {
            write(text.length());
        }
        writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
