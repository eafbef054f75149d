package gartetec.jdbc.oracle.net8;

import java.io.IOException;
import java.sql.SQLException;

import gartetec.jdbc.oracle.OracleImplConnection;

/**
 * Carries the XA requests of a session: write one, flush sends it and reads its reply, receive hands the
 * reply to the request.
 */
public class Net8Transport {

    /** The message type of an XA request. */
    public static final int XA = 11;

    final OracleImplConnection connection;
    OracleRequest request;
    Net8Connection.Request message;
    ResponseReader reply;

    public Net8Transport(OracleImplConnection connection) {
        this.connection = connection;
    }

    public void write(OracleRequest request) throws SQLException {
        this.request = request;
        message = new Net8Connection.Request(XA);
        try {
            request.writeTo(message);
        } catch (IOException e) {
            throw new SQLException(e.toString(), "08S01", e);
        }
    }

    public void flush() throws SQLException {
        reply = connection.send(message);
    }

    public void receive() throws SQLException {
        request.reply = reply;
    }
}
