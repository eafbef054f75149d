/*
 * Gives read-only Clob access either to a server CLOB, read through OracleClob, or to a string
 * held in memory; the constructor used decides which. All reads go through length() and
 * getSubString. Because length() checks the freed flag, every read throws error 6009 after free().
 * The whole-text readers use text(), which asks getSubString for everything from position 1.
 * Writing and searching throw a not-supported error.
 */
package gartetec.jdbc.oraclebase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

import gartetec.jdbc.oracle.OracleClob;

/**
 * A Clob of a connection (its owner): a CLOB on the server, or a text at hand.
 */
public class ClobWrapper implements Clob {

    public final BaseConnection owner;
    final ExceptionFactory errors;
    String text;
    OracleClob clob;
    boolean freed;

    public ClobWrapper(String text, BaseConnection owner, ExceptionFactory errors) {
        this.text = text;
        this.owner = owner;
        this.errors = errors;
    }

    public ClobWrapper(OracleClob clob, BaseConnection owner, ExceptionFactory errors) {
        // The text is null on this path. length() and getSubString test clob first, so that null
        // text is never read.
        this((String) null, owner, errors);
        this.clob = clob;
    }

    SQLException notSupported(String method) {
        return errors.error(6003, new String[] {"Clob." + method});
    }

    String text() throws SQLException {
        // Reads the whole value, starting at position 1 and running for length() characters.
        return getSubString(1, (int) length());
    }

    public long length() throws SQLException {
        if (freed) {
            throw errors.error(6009);
        }
        return clob != null ? clob.length() : text.length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        // The length is clamped to what remains after pos and never goes below 0. With 10
        // characters, pos 8 and length 5 give 3, and pos 12 gives 0. Calling length() here also
        // makes a freed clob throw before any read.
        length = (int) Math.max(0, Math.min(length, length() - pos + 1));
        if (clob == null) {
            return text.substring((int) pos - 1, (int) pos - 1 + length);
        }
        char[] chars = new char[length];
        // The server read fills chars from offset 0, starting at position pos of the CLOB.
        clob.read(chars, 0, pos, length);
        return new String(chars);
    }

    public Reader getCharacterStream() throws SQLException {
        return new StringReader(text());
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException {
        // Characters outside ASCII are replaced by the charset's replacement byte.
        return new ByteArrayInputStream(text().getBytes(StandardCharsets.US_ASCII));
    }

    public void free() throws SQLException {
        // The flag is set before the server CLOB is freed, so later reads throw even if that free
        // fails.
        freed = true;
        if (clob != null) {
            clob.free();
        }
    }

    public long position(String searchstr, long start) throws SQLException { throw notSupported("position"); }
    public long position(Clob searchstr, long start) throws SQLException { throw notSupported("position"); }
    public int setString(long pos, String str) throws SQLException { throw notSupported("setString"); }
    public int setString(long pos, String str, int offset, int len) throws SQLException { throw notSupported("setString"); }
    public OutputStream setAsciiStream(long pos) throws SQLException { throw notSupported("setAsciiStream"); }
    public Writer setCharacterStream(long pos) throws SQLException { throw notSupported("setCharacterStream"); }
    public void truncate(long len) throws SQLException { throw notSupported("truncate"); }
}
