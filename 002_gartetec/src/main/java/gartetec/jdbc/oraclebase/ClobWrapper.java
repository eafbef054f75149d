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

/**
 * A Clob of a connection (its owner) over a text at hand.
 */
public class ClobWrapper implements Clob {

    public final BaseConnection owner;
    final ExceptionFactory errors;
    String text;

    public ClobWrapper(String text, BaseConnection owner, ExceptionFactory errors) {
        this.text = text;
        this.owner = owner;
        this.errors = errors;
    }

    SQLException notSupported(String method) {
        return errors.error(6003, new String[] {"Clob." + method});
    }

    String text() throws SQLException {
        if (text == null) {
            throw errors.error(6009);
        }
        return text;
    }

    public long length() throws SQLException {
        return text().length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        String s = text();
        return s.substring((int) Math.min(pos - 1, s.length()), (int) Math.min(pos - 1 + length, s.length()));
    }

    public Reader getCharacterStream() throws SQLException {
        return new StringReader(text());
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException {
        return new ByteArrayInputStream(text().getBytes(StandardCharsets.US_ASCII));
    }

    public void free() throws SQLException {
        text = null;
    }

    public long position(String searchstr, long start) throws SQLException { throw notSupported("position"); }
    public long position(Clob searchstr, long start) throws SQLException { throw notSupported("position"); }
    public int setString(long pos, String str) throws SQLException { throw notSupported("setString"); }
    public int setString(long pos, String str, int offset, int len) throws SQLException { throw notSupported("setString"); }
    public OutputStream setAsciiStream(long pos) throws SQLException { throw notSupported("setAsciiStream"); }
    public Writer setCharacterStream(long pos) throws SQLException { throw notSupported("setCharacterStream"); }
    public void truncate(long len) throws SQLException { throw notSupported("truncate"); }
}
