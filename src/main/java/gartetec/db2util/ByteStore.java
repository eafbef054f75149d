/*
 * Keeps bytes in one array at long positions cast to int; writes may land past length, which is
 * the highest end written, and reads see only bytes below it.
 */
package gartetec.db2util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A byte store that grows as it is written.
 */
public class ByteStore {

    /**
     * Gaps skipped by a write read as zero, since new and copyOf-grown arrays are zero-filled.
     */
    private byte[] bytes = new byte[256];
    private long length;

    public long length() {
        return length;
    }

    public int read(long pos, byte[] dst, int off, int len) {
        // A position at or past length gives 0.
        int n = (int) Math.max(0, Math.min(len, length - pos));
        System.arraycopy(bytes, (int) pos, dst, off, n);
        return n;
    }

    public void write(long pos, byte[] src, int off, int len) {
        int end = (int) pos + len;
        if (end > bytes.length) {
            // Writing 10 bytes at 300 into 256 gives max(310, 512) = 512.
            bytes = Arrays.copyOf(bytes, Math.max(end, bytes.length * 2));
        }
        System.arraycopy(src, off, bytes, (int) pos, len);
        length = Math.max(length, end);
    }

    public void writeByte(long pos, byte b) {
        write(pos, new byte[] {b}, 0, 1);
    }

    /**
     * Writes the stream's bytes from pos up to its end.
     */
    public void writeFrom(long pos, InputStream in) throws IOException {
        byte[] chunk = new byte[8192];
        // pos advances by each count so chunks land back to back.
        for (int n; (n = in.read(chunk)) != -1; pos += n) {
            write(pos, chunk, 0, n);
        }
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes, 0, (int) length);
    }
}
