/*
 * Holds one binary value in a growable byte buffer, filled from a network response (readInto,
 * readBytes), from another value (copyFrom, copy) or from a parameter stream (readFrom), and
 * written back out through writeTo. A read that yields zero bytes marks the value null, so empty
 * and null cannot be told apart afterwards. The handler given to setSink is shared state that
 * readInto and readDefineResponse pass the reader to once the value is consumed, so setSink has to
 * come before either of them.
 */
package gartetec.jdbc.oracle;

import java.io.InputStream;
import java.sql.SQLException;

import gartetec.jdbc.oracle.net8.ByteReader;
import gartetec.jdbc.oracle.net8.DefineResponseReader;
import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.BinaryStreamData;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.ParameterReader;
import gartetec.jdbc.oraclebase.ParameterWriter;
import gartetec.oracleutil.LargeByteBuffer;
import gartetec.oracleutil.UtilException;

public class BlobWriter extends BinaryStreamData implements PacketWriter {
    private static String footprint = "$Revision: #1 $";
    ClosingAction handler;

    /**
     * Copies the null flag and, when the source has a buffer, its bytes into a fresh buffer of its
     * own; the sink handler is not copied, so the copy needs setSink before it reads from the
     * network.
     */
    public BlobWriter(BlobWriter source) {
        super(source.connection, source.type);
        this.isNull = source.isNull;
        if (source.byteBuffer != null) {
            this.byteBuffer = new LargeByteBuffer(Integer.MAX_VALUE);
            this.byteBuffer.write(0L, source.byteBuffer.getContents());
        }
    }


    /**
     * Always starts with an empty buffer, so the read methods can clear it without a null check.
     */
    public BlobWriter(final OracleImplConnection connection, final ColumnInfo converterSource) {
        super(connection.baseConnection, 164);
        this.byteBuffer = new LargeByteBuffer(Integer.MAX_VALUE);
    }

    @Override
    public boolean hasByteLimit() {
        // No byte limit is reported, since the buffer is sized up to Integer.MAX_VALUE.
        return false;
    }

    public void setSink(final ClosingAction handler) {
        this.handler = handler;
    }

    public void readInto(final ResponseReader net) throws UtilException, SQLException {
        // Clearing first keeps bytes from a previous row from being mixed into this value.
        byteBuffer.clear();
        try {
            net.readBytes(0L, byteBuffer);
        } catch (Exception ex) {
            throw connection.getExceptions().wrap(ex);
        }
        isNull = (byteBuffer.length() == 0L);
        // setSink must have been called first; release dereferences the handler.
        handler.release(net);
    }

    public void readIntoHolder(final ResponseReader net) throws UtilException, SQLException {
        readInto(net);
    }

    public void readBytes(final ByteReader net, final int n) throws UtilException, SQLException {
        // Reads exactly n bytes; because the buffer was just cleared, the write at its length
        // lands at offset 0, and n of 0 leaves the value null.
        byteBuffer.clear();
        final byte[] array = new byte[n];
        net.readFully(array, 0, n);
        byteBuffer.write(byteBuffer.length(), array);
        isNull = (byteBuffer.length() == 0L);
    }

    public void readDefineResponse(final DefineResponseReader packet) throws UtilException, SQLException {
        // The value itself is skipped rather than stored, but the handler is still released so the
        // response keeps moving.
        packet.skipValue();
        handler.release(packet);
    }

    public void reset() {
    }

    @Override
    public BaseData copy() throws SQLException {
        return new BlobWriter(this);
    }

    @Override
    public void copyFrom(final BaseData data) throws SQLException {
        super.copyFrom(data);
        // The cast below is guarded by the type check, so only a non-null source of the same type
        // has its bytes streamed in.
        if (!isNull && data.getType() == 164) {
            final BlobWriter blobWriter = (BlobWriter) data;
            // A copy of a value that had no buffer has none, so it may still be null here.
            if (byteBuffer == null) {
                byteBuffer = new LargeByteBuffer(Integer.MAX_VALUE);
            } else {
                try {
                    byteBuffer.truncate(0L);
                } catch (UtilException ex) {
                    throw connection.getExceptions().wrap(ex);
                }
            }
            try {
                // The stream is requested with -1 as the length limit and written from offset 0
                // after the truncate, replacing the old contents.
                byteBuffer.writeStream(0L, data.getBinaryStream(-1, connection, connection.getExceptions(), false));
            } catch (Exception ex2) {
                throw connection.getExceptions().wrap(ex2);
            }
        }
    }

    @Override
    public void writeTo(final ParameterWriter writer) throws SQLException {
        // The null flag always goes first; bytes follow only for a non-null value, which readFrom
        // mirrors.
        writer.writeIsNull(isNull);
        if (!isNull) {
            writer.writeBytes(byteBuffer.getContents(), false);
        }
    }

    @Override
    public void readFrom(final ParameterReader input) throws SQLException {
        isNull = input.readIsNull();
        if (!isNull) {
            final InputStream stream = input.readBinaryStream();
            if (byteBuffer == null) {
                byteBuffer = new LargeByteBuffer(Integer.MAX_VALUE);
            } else {
                try {
                    byteBuffer.truncate(0L);
                } catch (UtilException ex) {
                    throw connection.getExceptions().wrap(ex);
                }
            }
            try {
                byteBuffer.writeStream(0L, stream);
            } catch (Exception ex2) {
                throw connection.getExceptions().wrap(ex2);
            }
        }
        // Any cached conversion belonged to the old bytes, so it is dropped.
        hasConvertedValue = false;
        convertedValue = null;
    }
}
