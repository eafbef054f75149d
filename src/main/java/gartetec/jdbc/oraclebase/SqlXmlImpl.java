/*
 * Wraps an XML value held as a String: the text, the readers and the binary stream are all made
 * from it, the stream as UTF-8 bytes. free sets the text to null, after which every read raises
 * error 6009 until setString gives new text. Writing through streams, sources or results raises
 * error 6003 naming the method.
 */
package gartetec.jdbc.oraclebase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLXML;
import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * An XML value, readable once as text.
 */
public class SqlXmlImpl implements SQLXML {

    final ExceptionFactory errors;
    String text;

    public SqlXmlImpl(String text, ExceptionFactory errors) {
        this.text = text;
        this.errors = errors;
    }

    SQLException notSupported(String method) {
        // The method name, prefixed with "SQLXML.", is passed to error 6003 as its argument.
        return errors.error(6003, new String[] {"SQLXML." + method});
    }

    public Reader getReader() throws SQLException {
        return getCharacterStream();
    }

    public String getString() throws SQLException {
        if (text == null) {
            throw errors.error(6009);
        }
        return text;
    }

    public Reader getCharacterStream() throws SQLException {
        // Each call makes a new reader over the current text, so the value can be read again.
        return new StringReader(getString());
    }

    public InputStream getBinaryStream() throws SQLException {
        // The bytes are the text encoded as UTF-8.
        return new ByteArrayInputStream(getString().getBytes(StandardCharsets.UTF_8));
    }

    public void free() throws SQLException {
        text = null;
    }

    public void setString(String value) throws SQLException {
        text = value;
    }

    public OutputStream setBinaryStream() throws SQLException { throw notSupported("setBinaryStream"); }
    public Writer setCharacterStream() throws SQLException { throw notSupported("setCharacterStream"); }
    public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException { throw notSupported("getSource"); }
    public <T extends Result> T setResult(Class<T> resultClass) throws SQLException { throw notSupported("setResult"); }
}
