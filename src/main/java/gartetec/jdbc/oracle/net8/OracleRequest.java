package gartetec.jdbc.oracle.net8;

import java.io.IOException;
import java.util.Arrays;

import javax.transaction.xa.Xid;

import gartetec.oracleutil.UtilException;

/**
 * A request of the XA family (message XA): its kind (1 branch, 2 transaction, 3 cleanup), operation, timeout
 * in seconds, options, the branch context and the xid (format, global id, branch qualifier). The reply is
 * the status, the error number (0 for none), its text and detail (SQLSTATE), and the branch context.
 */
public abstract class OracleRequest {

    /** The status of the last reply. */
    public int status;
    final int kind;
    int operation;
    int timeout;
    int options;
    byte[] context;
    Xid xid;
    ResponseReader reply;

    OracleRequest(int kind) {
        this.kind = kind;
    }

    void set(byte operation, int timeout, int options, byte[] context, Xid xid) {
        this.operation = operation;
        this.timeout = timeout;
        this.options = options;
        this.context = context;
        this.xid = xid;
    }

    void writeTo(Net8Connection.Request message) throws IOException {
        message.writeByte(kind);
        message.writeByte(operation);
        message.writeInt(timeout);
        message.writeInt(options);
        message.writeBytes(context);
        message.writeInt(xid == null ? 0 : xid.getFormatId());
        message.writeBytes(xid == null ? null : xid.getGlobalTransactionId());
        message.writeBytes(xid == null ? null : xid.getBranchQualifier());
    }

    /**
     * Reads the reply into the status, the context and the response's error fields.
     */
    public void readReply(OracleResponse response) throws UtilException {
        status = reply.readInt();
        response.errorNumber = reply.readInt();
        response.errorText = reply.readString();
        response.errorDetail = reply.readString();
        byte[][] holder = {new byte[0]};
        int length = reply.readBytesInto(holder);
        context = length < 0 ? null : Arrays.copyOf(holder[0], length);
    }
}
