package gartetec.jdbc.sqlserver.tds;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import gartetec.jdbc.sqlserver.CursorBuffer;
import gartetec.jdbc.sqlserver.SessionState;
import gartetec.jdbc.sqlserver.TdsTypeInfo;
import gartetec.jdbc.sqlserverbase.BaseStatement;
import gartetec.jdbc.sqlserverbase.BaseWarnings;
import gartetec.jdbc.sqlserverbase.ErrorFactory;
import gartetec.sqlserverutil.CharsetConverter;
import gartetec.sqlserverutil.UtilException;

/**
 * The socket to the server and the state of the session on it. Requests go out as messages split into
 * packets (CursorBuffer describes the packet header); replies are streams of tokens.
 *
 * Login: a message of type 0x10 whose payload is the TDS version (4 bytes) followed by the user name,
 * password and database name, each a US_VARCHAR (a 2-byte character count and UTF-16LE characters).
 * The reply carries ENVCHANGE (the database), LOGINACK (TDS version, program name and version) or
 * ERROR tokens, and ends with DONE.
 */
public class TdsConnection {

    static final int LOGIN = 0x10;
    static final int TDS_VERSION = 0x74000004;

    static final int ENVCHANGE = 0xE3;
    static final int LOGINACK = 0xAD;
    static final int ERROR = 0xAA;
    static final int INFO = 0xAB;
    static final int DONE = 0xFD;

    public Socket socket;
    OutputStream out;
    public CursorBuffer buffer;
    final ErrorFactory exceptions;
    public final TdsContext context = new TdsContext();
    private final SessionState sessionState = new SessionState();
    private final TdsTypeInfo typeInfo = new TdsTypeInfo();
    private BaseStatement pendingStatement;

    /**
     * Set when a statement in a manual transaction commits or rolls back.
     */
    public boolean transactionControlPending;
    public final TransactionState transactionState = new TransactionState(this);

    String database;
    String programName;
    int tdsVersion;
    int majorVersion;
    int minorVersion;
    int build;

    public TdsConnection(ErrorFactory exceptions) {
        this.exceptions = exceptions;
    }

    /**
     * Opens the socket and logs in; a refused login throws the server's error.
     */
    public void open(String host, int port, String user, String password, String databaseName)
            throws SQLException {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port));
            out = new BufferedOutputStream(socket.getOutputStream());
            buffer = new CursorBuffer(socket.getInputStream(), new CharsetConverter(StandardCharsets.UTF_16LE));
            TdsWriter login = new TdsWriter();
            login.writeInt(TDS_VERSION);
            login.writeUnicode(user, true);
            login.writeUnicode(password, true);
            login.writeUnicode(databaseName, true);
            sendMessage(LOGIN, login.toByteArray());
            SQLException error = null;
            for (int token = buffer.readUnsignedByte(); token != DONE; token = buffer.readUnsignedByte()) {
                SQLException next = processToken(token);
                if (error == null) {
                    error = next;
                }
            }
            buffer.skip(12);
            if (error != null) {
                close();
                throw error;
            }
        } catch (IOException e) {
            close();
            throw exceptions.wrapIOException(e);
        } catch (UtilException e) {
            close();
            throw exceptions.toSQLException(e);
        }
    }

    /**
     * Reads the token of the given type that describes the session or reports a message; an ERROR token
     * is returned as an SQLException and an INFO token as an SQLWarning.
     */
    SQLException processToken(int token) throws UtilException, SQLException {
        switch (token) {
        case ENVCHANGE: {
            buffer.readUnsignedShort();
            int type = buffer.readUnsignedByte();
            String value = buffer.readUnicode(false);
            buffer.readUnicode(false);
            if (type == 1) {
                database = value;
            }
            return null;
        }
        case LOGINACK:
            buffer.readUnsignedShort();
            buffer.readUnsignedByte();
            tdsVersion = buffer.readInt();
            programName = buffer.readUnicode(false);
            majorVersion = buffer.readUnsignedByte();
            minorVersion = buffer.readUnsignedByte();
            build = (buffer.readUnsignedByte() << 8) | buffer.readUnsignedByte();
            return null;
        case ERROR:
        case INFO: {
            // Number, state, class, the message, then the SQLSTATE where the protocol names the
            // server, the procedure name and the line number.
            buffer.readUnsignedShort();
            int number = buffer.readInt();
            buffer.readUnsignedByte();
            buffer.readUnsignedByte();
            String message = buffer.readUnicode(true);
            String sqlState = buffer.readUnicode(false);
            buffer.readUnicode(false);
            buffer.readInt();
            return token == ERROR ? new SQLException(message, sqlState, number)
                    : new java.sql.SQLWarning(message, sqlState, number);
        }
        default:
            throw exceptions.wrapIOException(new java.net.ProtocolException("unexpected token " + token));
        }
    }

    /**
     * Sends a message; its reply is read from the start, except after an attention, which may interrupt
     * a reply being read.
     */
    public synchronized void sendMessage(int type, byte[] payload) throws IOException {
        int offset = 0;
        int packetNumber = 1;
        do {
            int length = Math.min(payload.length - offset, CursorBuffer.PACKET_SIZE - 8);
            boolean last = offset + length == payload.length;
            byte[] header = {(byte) type, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8),
                    0, 0, (byte) packetNumber++, 0};
            out.write(header);
            out.write(payload, offset, length);
            offset += length;
        } while (offset < payload.length);
        out.flush();
        if (type != TdsExecRequest.ATTENTION) {
            buffer.beginMessage();
        }
    }

    /**
     * Runs SQL of the driver's own, such as a session setting, and reads its reply to the end.
     */
    public void executeSql(String sql, BaseWarnings warnings) throws SQLException {
        TdsSqlRequest request = new TdsSqlRequest(this, sessionState, typeInfo);
        request.setSql(sql);
        request.setStatement(null);
        request.readResults(3, warnings);
        request.release();
    }

    public String getDatabase() {
        return database;
    }

    public TdsTypeInfo getTypeInfo() {
        return typeInfo;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    /**
     * The protocol level of the TDS version the server accepted: its minor number, 4 for 7.4.
     */
    public int getProtocolLevel() {
        return tdsVersion & 0xff;
    }

    /**
     * The statement whose request may be interrupted, if any.
     */
    public BaseStatement getPendingStatement() {
        return pendingStatement;
    }

    public void setPendingStatement(BaseStatement statement) {
        pendingStatement = statement;
    }

    /**
     * The connection can no longer be used: the socket is closed.
     */
    public void invalidate() {
        close();
    }

    public int getServerMajorVersion() {
        return majorVersion;
    }

    public String getProgramName() {
        return programName;
    }

    /**
     * The server's version as major.minor.build, for example 11.00.0232.
     */
    public String getServerVersion() {
        return String.format("%d.%02d.%04d", majorVersion, minorVersion, build);
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }
}
