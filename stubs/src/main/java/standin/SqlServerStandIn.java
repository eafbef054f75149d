/*
 * Stand-in for a SQL Server, which can't be had here: a TCP server that speaks the SQL Server driver's TDS
 * layout and runs what it is sent on an embedded H2 database (MODE=MSSQLServer). Each database name is one
 * in-memory H2 database, kept while the stand-in runs; the login's user and password go to H2, so a wrong
 * password for an existing database fails as it would on the server.
 *
 * Messages are split into packets with the 8-byte header the driver writes (type, status with bit 1 on
 * the last packet, big-endian length, session id, packet number, window); numbers in payloads are
 * little-endian. Login is message 0x10: TDS version, then user, password and database as US_VARCHAR.
 * Replies are message 0x04: a stream of tokens (ENVCHANGE, LOGINACK, ERROR, DONE...). An ERROR token
 * carries H2's error code, message and SQLSTATE; the SQLSTATE stands where the protocol names the server.
 *
 * Start: java standin.SqlServerStandIn PORT; tests call start(0) and read getPort().
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class SqlServerStandIn implements Closeable {

    static final int LOGIN = 0x10;
    static final int REPLY = 0x04;
    static final int PACKET_SIZE = 4096;

    static final int ENVCHANGE = 0xE3;
    static final int LOGINACK = 0xAD;
    static final int ERROR = 0xAA;
    static final int DONE = 0xFD;

    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final ServerSocket server;
    private final String instance = "sqlserver" + INSTANCES.incrementAndGet() + "_";

    private SqlServerStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Starts the stand-in on the port (0 for a free one) and accepts connections in the background.
     */
    public static SqlServerStandIn start(int port) throws IOException {
        SqlServerStandIn standIn = new SqlServerStandIn(port);
        Thread acceptor = new Thread(standIn::accept, "sqlserver-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        SqlServerStandIn standIn = new SqlServerStandIn(Integer.parseInt(args[0]));
        System.out.println("SQL Server stand-in listening on localhost:" + standIn.getPort());
        standIn.accept();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                Thread session = new Thread(() -> new Session(socket).run(), "sqlserver-session");
                session.setDaemon(true);
                session.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** One client connection: its socket and its H2 session. */
    class Session {
        final Socket socket;
        DataInputStream in;
        OutputStream out;
        Connection h2;
        int messageType;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                in = new DataInputStream(s.getInputStream());
                out = s.getOutputStream();
                while (true) {
                    ByteBuffer request = readMessage();
                    if (request == null) {
                        break;
                    }
                    Reply reply = new Reply();
                    if (messageType == LOGIN) {
                        login(request, reply);
                    }
                    send(reply);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                try {
                    if (h2 != null) {
                        h2.close();
                    }
                } catch (SQLException e) {
                }
            }
        }

        /** Reads the packets of one message; null at the end of the stream. */
        ByteBuffer readMessage() throws IOException {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            byte[] header = new byte[8];
            while (true) {
                int first = in.read();
                if (first < 0) {
                    return null;
                }
                header[0] = (byte) first;
                in.readFully(header, 1, 7);
                messageType = header[0] & 0xff;
                byte[] body = new byte[(((header[2] & 0xff) << 8) | (header[3] & 0xff)) - 8];
                in.readFully(body);
                payload.writeBytes(body);
                if ((header[1] & 1) != 0) {
                    return ByteBuffer.wrap(payload.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                }
            }
        }

        void send(Reply reply) throws IOException {
            byte[] payload = reply.toByteArray();
            int offset = 0;
            int number = 1;
            do {
                int length = Math.min(payload.length - offset, PACKET_SIZE - 8);
                boolean last = offset + length == payload.length;
                out.write(new byte[] {REPLY, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8),
                        0, 0, (byte) number++, 0});
                out.write(payload, offset, length);
                offset += length;
            } while (offset < payload.length);
            out.flush();
        }

        void login(ByteBuffer request, Reply reply) {
            request.getInt();
            String user = readUnicode(request);
            String password = readUnicode(request);
            String database = readUnicode(request);
            if (database.isEmpty()) {
                database = "master";
            }
            try {
                h2 = DriverManager.getConnection("jdbc:h2:mem:" + instance + database
                        + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", user, password);
                reply.envChange(1, database, "");
                reply.loginAck(org.h2.engine.Constants.BUILD_ID);
                reply.done(0, 0, 0);
            } catch (SQLException e) {
                reply.error(e);
                reply.done(2, 0, 0);
            }
        }
    }

    static String readUnicode(ByteBuffer buffer) {
        byte[] bytes = new byte[(buffer.getShort() & 0xffff) * 2];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    /** A reply message being built: tokens in the driver's layout. */
    static class Reply extends ByteArrayOutputStream {

        void writeByte(int value) {
            write(value);
        }

        void writeShort(int value) {
            write(value);
            write(value >> 8);
        }

        void writeInt(int value) {
            writeShort(value);
            writeShort(value >> 16);
        }

        void writeLong(long value) {
            writeInt((int) value);
            writeInt((int) (value >> 32));
        }

        /** B_VARCHAR (one-byte length) or US_VARCHAR (two-byte length) of UTF-16LE characters. */
        void writeUnicode(String value, boolean longPrefix) {
            if (longPrefix) {
                writeShort(value.length());
            } else {
                writeByte(value.length());
            }
            writeBytes(value.getBytes(StandardCharsets.UTF_16LE));
        }

        /** Writes a token's body behind its type and 2-byte length. */
        void token(int type, Reply body) {
            writeByte(type);
            writeShort(body.size());
            writeBytes(body.toByteArray());
        }

        void envChange(int type, String newValue, String oldValue) {
            Reply body = new Reply();
            body.writeByte(type);
            body.writeUnicode(newValue, false);
            body.writeUnicode(oldValue, false);
            token(ENVCHANGE, body);
        }

        /** The server's version: 11.0 with H2's build number. */
        void loginAck(int build) {
            Reply body = new Reply();
            body.writeByte(1);
            body.writeInt(0x74000004);
            body.writeUnicode("SQL Server", false);
            body.writeByte(11);
            body.writeByte(0);
            body.writeByte(build >> 8);
            body.writeByte(build);
            token(LOGINACK, body);
        }

        void error(SQLException e) {
            Reply body = new Reply();
            body.writeInt(e.getErrorCode());
            body.writeByte(1);
            body.writeByte(16);
            String message = String.valueOf(e.getMessage());
            body.writeUnicode(message.substring(0, Math.min(message.length(), 4000)), true);
            body.writeUnicode(e.getSQLState() == null ? "HY000" : e.getSQLState(), false);
            body.writeUnicode("", false);
            body.writeInt(1);
            token(ERROR, body);
        }

        /** DONE: status (1 more results, 2 error, 0x10 count valid), current command, row count. */
        void done(int status, int command, long count) {
            writeByte(DONE);
            writeShort(status);
            writeShort(command);
            writeLong(count);
        }
    }
}
