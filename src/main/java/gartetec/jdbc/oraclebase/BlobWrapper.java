/*
 * Gives read-only Blob access to a byte array held in memory for a connection. Every read goes
 * through bytes(), which throws error 6009 when there is no array, whether none was given or
 * free() dropped it. All writing and searching methods throw a not-supported error that names the
 * method.
 */
package gartetec.jdbc.oraclebase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A Blob of a connection (its owner) over bytes at hand.
 */
public class BlobWrapper implements Blob {

    public final BaseConnection owner;
    final ExceptionFactory errors;
    byte[] bytes;

    public BlobWrapper(byte[] bytes, BaseConnection owner, ExceptionFactory errors) {
        this.bytes = bytes;
        this.owner = owner;
        this.errors = errors;
    }

    SQLException notSupported(String method) {
        return errors.error(6003, new String[] {"Blob." + method});
    }

    byte[] bytes() throws SQLException {
        if (bytes == null) {
            throw errors.error(6009);
        }
        return bytes;
    }

    public long length() throws SQLException {
        return bytes().length;
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] b = bytes();
        // JDBC positions start at 1, so pos - 1 is the start index, and both ends are clamped to
        // the array length. With 10 bytes, pos 8 and length 5 give indices 7 to 10, which is three
        // bytes; a start past the end gives an empty array.
        return Arrays.copyOfRange(b, (int) Math.min(pos - 1, b.length), (int) Math.min(pos - 1 + length, b.length));
    }

    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(bytes());
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        // The long length is narrowed to int before slicing.
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    public void free() throws SQLException {
        // After this every read method throws, and calling free again changes nothing.
        bytes = null;
    }

    public long position(byte[] pattern, long start) throws SQLException { throw notSupported("position"); }
    public long position(Blob pattern, long start) throws SQLException { throw notSupported("position"); }
    public int setBytes(long pos, byte[] bytes) throws SQLException { throw notSupported("setBytes"); }
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException { throw notSupported("setBytes"); }
    public OutputStream setBinaryStream(long pos) throws SQLException { throw notSupported("setBinaryStream"); }
    public void truncate(long len) throws SQLException { throw notSupported("truncate"); }
}
