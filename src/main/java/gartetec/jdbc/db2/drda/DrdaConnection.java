/*
 * Holds one DB2 session over a single socket: the constructor connects it, a DrdaTransport reads
 * the server's replies and a SessionContext writes commands. connect must run before anything
 * else, because it fills in the server profile, the product fields and the correlation token that
 * the version fields, endUnitOfWork and interrupt depend on. Every statement reads through the one
 * shared transport.
 */
package gartetec.jdbc.db2.drda;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import gartetec.db2util.CharConverter;
import gartetec.db2util.UtilException;
import gartetec.jdbc.db2.drda.datatypes.DrdaDataType;
import gartetec.jdbc.db2base.MessageCatalog;

/**
 * The session with a DB2 server: the socket, the server's profile from the connect exchange
 * (EXCSAT, ACCSEC, SECCHK, ACCRDB in one chain), and the factories the statements use.
 */
public class DrdaConnection implements CodePoints {

    /** Connection options the values read. */
    public static class Options {
        public boolean timestampAsObject;
    }

    public int serverVersion;
    public int serverType;
    public int serverRelease;
    public int serverPlatform;
    public boolean holdCursorsSupported;
    public boolean markColumnsReadOnly;
    public boolean chainedCommit;
    public boolean describeInputSupported = true;
    public boolean batchIdTracking;
    public boolean batchReuseSupported;
    public boolean extendedCallSupport = true;
    public final CursorFactory cursorFactory = new CursorFactory(this);
    public final MessageCatalog exceptionFactory;
    public final SectionManager sectionManager = new SectionManager();
    public final TypeMapper typeMapper = new TypeMapper();
    public final Options options = new Options();
    /**
     * Converters by charset name: EBCDIC code page 037, UTF-8 as the default (DB2ImplConnection
     * uses it for identifiers), and big-endian UTF-16.
     */
    public final CharConverter ebcdicConverter = new CharConverter("IBM037");
    public final CharConverter defaultConverter = new CharConverter("UTF-8");
    public final CharConverter ucs2Converter = new CharConverter("UTF-16BE");
    public String productName;
    public String productId;
    /** The server's name (SRVNAM) and instance (its EXTNAM) from EXCSATRD. */
    public String serverName;
    public String instanceName;
    public SessionContext sessionContext;
    /** The request whose reply is awaited. */
    volatile DrdaRequest running;
    private String database;
    /**
     * Taken from ACCRDBRM by connect; interrupt sends it back together with the database name.
     */
    private String correlationToken;
    private final InetSocketAddress address;
    private final Socket socket;
    private final DrdaTransport transport;

    public DrdaConnection(String host, int port, MessageCatalog exceptionFactory) throws SQLException {
        this.exceptionFactory = exceptionFactory;
        socket = new Socket();
        address = new InetSocketAddress(host, port);
        try {
            socket.connect(address);
            transport = new DrdaTransport(socket.getInputStream());
            sessionContext = new SessionContext(socket.getOutputStream());
        } catch (IOException e) {
            throw new SQLException("Can't connect to " + host + ":" + port + ": " + e.getMessage(), "08001", e);
        }
    }

    /**
     * Reads the parameters of a command or reply body by code point.
     */
    public static Map<Integer, byte[]> params(byte[] body) {
        Map<Integer, byte[]> params = new HashMap<>();
        // Each parameter is a 2-byte length that counts its own 4-byte header, then a 2-byte code
        // point, then the value. For example, 00 08 21 10 followed by four bytes gives RDBNAM a
        // 4-byte value and moves i on by 8. Fewer than 4 bytes left end the loop, and a repeated
        // code point keeps its last value.
        for (int i = 0; i + 4 <= body.length; ) {
            int length = (body[i] & 0xFF) << 8 | body[i + 1] & 0xFF;
            byte[] value = new byte[length - 4];
            System.arraycopy(body, i + 4, value, 0, value.length);
            params.put((body[i + 2] & 0xFF) << 8 | body[i + 3] & 0xFF, value);
            i += length;
        }
        return params;
    }

    /**
     * Opens the database for the user; a refused password or database fails with the server's error.
     */
    public void connect(String database, String user, String password) throws SQLException {
        this.database = database;
        SessionContext out = sessionContext;
        // Correlators 1 to 4 number the commands in order; all four are sent together by send and
        // their replies are read as one chain below.
        out.begin(1, 1, EXCSAT);
        out.writeParam(EXTNAM, "gartetec");
        out.writeParam(SRVCLSNM, "QDB2/JVM");
        out.begin(1, 2, ACCSEC);
        out.writeParam(SECMEC, new byte[] {0, 3});
        out.writeParam(RDBNAM, database);
        out.begin(1, 3, SECCHK);
        out.writeParam(SECMEC, new byte[] {0, 3});
        out.writeParam(RDBNAM, database);
        out.writeParam(USRID, user == null ? "" : user);
        out.writeParam(PASSWORD, password == null ? "" : password);
        out.begin(1, 4, ACCRDB);
        out.writeParam(RDBNAM, database);
        out.writeParam(PRDID, "DDJ01000");
        try {
            out.send();
            SQLException error = null;
            // The loop reads to the end of the chain before throwing, so the next request starts
            // reading at a fresh chain. Any SQLCARD here becomes the exception, and the last one
            // wins.
            do {
                byte[] body = transport.readObject();
                if (transport.codePoint == EXCSATRD) {
                    // The first character of SRVCLSNM is dropped; a missing SRVNAM or EXTNAM
                    // leaves an empty name.
                    productName = new String(params(body).get(SRVCLSNM), "UTF-8").substring(1);
                    serverName = new String(params(body).getOrDefault(SRVNAM, new byte[0]), "UTF-8");
                    instanceName = new String(params(body).getOrDefault(EXTNAM, new byte[0]), "UTF-8");
                } else if (transport.codePoint == ACCRDBRM) {
                    productId = new String(params(body).get(PRDID), "UTF-8");
                    correlationToken = new String(params(body).get(CRRTKN), "UTF-8");
                } else if (transport.codePoint == SQLCARD) {
                    error = Sqlca.read(new DrdaTransport(body)).toException();
                }
            } while (!transport.chainEnded());
            if (error != null) {
                throw error;
            }
        } catch (UtilException | IOException e) {
            throw exceptionFactory.wrap(e);
        }
        // The first three characters of productId pick the family (DSN gives 3, QSQ gives 8,
        // anything else 1), and the next two digit pairs give version and release. For example,
        // DSN11015 gives type 3, version 11, release 1.
        serverType = productId.startsWith("DSN") ? 3 : productId.startsWith("QSQ") ? 8 : 1;
        serverVersion = Integer.parseInt(productId.substring(3, 5));
        serverRelease = Integer.parseInt(productId.substring(5, 7));
    }

    /**
     * Ends the unit of work: a commit (RDBCMM) or a rollback (RDBRLLBCK).
     */
    public synchronized void endUnitOfWork(boolean commit) throws SQLException {
        // Synchronized on the connection, so two callers cannot interleave their commands and
        // reply reads on the shared socket.
        sessionContext.begin(1, 1, commit ? RDBCMM : RDBRLLBCK);
        try {
            sessionContext.send();
            SQLException error = null;
            // Unlike connect, only an SQLCARD that isError counts here, and a later non-error
            // SQLCARD clears an earlier error.
            do {
                byte[] body = transport.readObject();
                if (transport.codePoint == SQLCARD) {
                    Sqlca sqlca = Sqlca.read(new DrdaTransport(body));
                    error = sqlca.isError() ? sqlca.toException() : null;
                }
            } while (!transport.chainEnded());
            if (error != null) {
                throw error;
            }
        } catch (UtilException e) {
            throw exceptionFactory.wrap(e);
        }
    }

    /**
     * Interrupts the request of the session that is running on the server (INTRDBRQS), through a
     * connection of its own, as the session's connection awaits the reply.
     */
    void interrupt() throws SQLException {
        // Needs connect to have run, since the database and correlation token it saved name the
        // session. One reply object is read without being inspected, then try-with-resources
        // closes the socket.
        try (Socket interrupt = new Socket()) {
            interrupt.connect(address);
            SessionContext out = new SessionContext(interrupt.getOutputStream());
            out.begin(1, 1, INTRDBRQS);
            out.writeParam(RDBNAM, database);
            out.writeParam(CRRTKN, correlationToken);
            out.send();
            new DrdaTransport(interrupt.getInputStream()).readObject();
        } catch (IOException | UtilException e) {
            throw exceptionFactory.wrap(e);
        }
    }

    public DrdaDataType getDataType(int code) throws SQLException {
        return DrdaDataType.forCode(code);
    }

    /**
     * The connection's one reader, which every statement shares.
     */
    public DrdaTransport acquireTransport() {
        // Every caller gets the same instance, so reads by different statements must not overlap;
        // releaseTransport has nothing to give back.
        return transport;
    }

    public void releaseTransport(DrdaTransport transport) {
    }

    /**
     * A reader of its own over the connection's socket, for replies that its owner reads itself.
     */
    public DrdaTransport createReader() {
        try {
            // Draws on the same socket input stream as the shared transport. An IOException is
            // rethrown unchecked.
            return new DrdaTransport(socket.getInputStream());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        try {
            // A failure to close is swallowed, so close never throws.
            socket.close();
        } catch (IOException ignore) {
        }
    }
}
