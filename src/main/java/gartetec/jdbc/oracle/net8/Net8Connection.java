package gartetec.jdbc.oracle.net8;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * The socket to the server. A message is a 4-byte big-endian length, a type byte and a body; each request
 * gets one reply, OK (0x10) with its body or ERROR (0x11) with the server's message, SQLSTATE and number.
 */
public class Net8Connection {

    public static final int CONNECT = 1;
    public static final int EXECUTE = 2;
    public static final int FETCH = 3;
    public static final int CLOSE = 4;
    public static final int COMMIT = 5;
    public static final int ROLLBACK = 6;
    public static final int LOGOFF = 7;
    public static final int TYPE = 8;
    public static final int LOB_LENGTH = 9;
    public static final int LOB_READ = 10;
    static final int ERROR = 0x11;

    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;

    /**
     * Opens the socket; a refused or unknown host gives SQLSTATE 08001.
     */
    public Net8Connection(String host, int port, int timeoutMillis) throws SQLException {
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch (IOException e) {
            throw new SQLException(e.toString(), "08001", e);
        }
    }

    /**
     * The body of one request; send it with send.
     */
    public static class Request extends DataOutputStream {

        final int type;
        final ByteArrayOutputStream bytes;

        Request(int type) {
            this(type, new ByteArrayOutputStream());
        }

        private Request(int type, ByteArrayOutputStream bytes) {
            super(bytes);
            this.type = type;
            this.bytes = bytes;
        }

        public void writeString(String text) throws IOException {
            writeBytes(text == null ? null : text.getBytes(StandardCharsets.UTF_8));
        }

        public void writeBytes(byte[] bytes) throws IOException {
            writeInt(bytes == null ? -1 : bytes.length);
            if (bytes != null) {
                write(bytes);
            }
        }
    }

    public Request request(int type) {
        return new Request(type);
    }

    /**
     * Sends the request and reads its reply; a failed read or write gives SQLSTATE 08S01.
     */
    public synchronized ResponseReader send(Request request) throws SQLException {
        byte[] body;
        int type;
        try {
            byte[] bytes = request.bytes.toByteArray();
            out.writeInt(bytes.length + 1);
            out.writeByte(request.type);
            out.write(bytes);
            out.flush();
            body = new byte[in.readInt() - 1];
            type = in.readUnsignedByte();
            in.readFully(body);
        } catch (IOException e) {
            throw new SQLException(e.toString(), "08S01", e);
        }
        ResponseReader reply = new ResponseReader(this, body);
        if (type == ERROR) {
            try {
                String message = reply.readString();
                String state = reply.readString();
                throw new SQLException(message, state, reply.readInt());
            } catch (gartetec.oracleutil.UtilException e) {
                throw new SQLException(e.getMessage(), "08S01", e);
            }
        }
        return reply;
    }

    public void closeCursor(int cursorId) throws SQLException {
        Request request = request(CLOSE);
        try {
            request.writeInt(cursorId);
        } catch (IOException e) {
            throw new SQLException(e.toString(), "08S01", e);
        }
        send(request);
    }

    public void close() {
        try {
            if (!socket.isClosed()) {
                send(request(LOGOFF));
            }
        } catch (SQLException e) {
            // the server went away first
        }
        try {
            socket.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
