/*
 * Holds bytes written at arbitrary positions in an array that grows on demand, with length marking
 * the end of the highest byte written; nothing is kept past maxLength.
 */
package gartetec.oracleutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A growable byte store of at most maxLength bytes, for binary values of any length.
 */
public class LargeByteBuffer {

    final int maxLength;
    byte[] bytes = new byte[64];
    int length;

    public LargeByteBuffer(int maxLength) {
        this.maxLength = maxLength;
    }

    public void clear() {
        length = 0;
    }

    public long length() {
        return length;
    }

    public void truncate(long newLength) throws UtilException {
        // Only shrinks: a newLength above the current length leaves it as it is.
        length = (int) Math.min(length, newLength);
    }

    public void write(long position, byte[] data) {
        // Clamped to maxLength, so surplus bytes are dropped: with maxLength 100, writing 20 bytes
        // at 90 gives end 100 and copies only 10.
        int end = (int) Math.min((long) maxLength, position + data.length);
        if (end > bytes.length) {
            // Grows to at least double the size: writing up to 70 into a 64-byte array makes it
            // 128 long.
            bytes = Arrays.copyOf(bytes, Math.max(end, bytes.length * 2));
        }
        System.arraycopy(data, 0, bytes, (int) position, end - (int) position);
        length = Math.max(length, end);
    }

    public void writeByte(int position, byte value) {
        write(position, new byte[] {value});
    }

    public void writeStream(long position, InputStream in) throws UtilException {
        try {
            write(position, in.readAllBytes());
        } catch (IOException e) {
            throw new UtilException(e.getMessage(), e);
        }
    }

    public byte[] getContents() {
        return Arrays.copyOf(bytes, length);
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes, 0, length);
    }
}
