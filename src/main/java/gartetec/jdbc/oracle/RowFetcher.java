package gartetec.jdbc.oracle;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

import gartetec.jdbc.oracle.net8.ByteReader;
import gartetec.jdbc.oracle.net8.ResponseReader;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ConnectionContext;
import gartetec.jdbc.oraclebase.ExceptionFactory;
import gartetec.jdbc.oraclebase.FetchContext;
import gartetec.oracleutil.ByteChunkBuffer;
import gartetec.oracleutil.UtilException;

/**
 * Reads the rows of a query from the server in batches into a client buffer, which the subclass keeps.
 * In a reply each row starts with a marker: 1 a row, 3 a row in pieces, 2 the end of this reply while the
 * cursor has more rows (a FETCH asks for them), 0 the end of the rows (and of a call's rows, before its
 * output values). A row is its columns' values in
 * order; a row in pieces is that image cut into pieces: the first piece's length and bytes, then for
 * each other piece a flag (3 while another follows), its length and bytes.
 */
abstract class RowFetcher {

    final OracleImplConnection connection;
    final ExceptionFactory errorMapper;
    int fetchMode;
    int headerLength;
    int rowCount;
    /** The rows of one batch. */
    int maxRows;
    int bufferOffset;
    int totalPieces;
    final ColumnAccessor[] accessors;
    /** Per column and row, the length of the value in the buffer; -1 for NULL. */
    final int[][] columnLengths;
    final int[] rowPieces;
    /** 1 for a row read whole, 9 for a row that came in pieces. */
    final int[] rowStatus;
    final int[] rowStart;
    /** The rows that came in pieces, as their images. */
    final ByteChunkBuffer pieceStore = new ByteChunkBuffer();
    ResponseReader reader;
    int cursorId;
    int marker = 1;
    boolean exhausted;
    int nextRow;
    /** For the rows of a call: where its output values go, which follow the last row. */
    ConnectionContext outputs;

    RowFetcher(OracleImplConnection connection, ColumnDefinition[] definitions, ExceptionFactory errorMapper,
            FetchContext fetchContext, int[] columnTypes, int rowsPerBatch, int mode) throws SQLException {
        this.connection = connection;
        this.errorMapper = errorMapper;
        this.fetchMode = mode;
        this.maxRows = rowsPerBatch;
        accessors = new ColumnAccessor[definitions.length];
        for (int i = 0; i < accessors.length; i++) {
            accessors[i] = new ColumnAccessor(this);
        }
        columnLengths = new int[definitions.length][rowsPerBatch];
        rowPieces = new int[rowsPerBatch];
        rowStatus = new int[rowsPerBatch];
        rowStart = new int[rowsPerBatch];
    }

    void newBatch(int bytes) throws SQLException {
        rowCount = 0;
        bufferOffset = 0;
        totalPieces = 0;
        nextRow = 0;
        pieceStore.clear();
    }

    boolean hasRoom() {
        return true;
    }

    abstract void fetchColumns() throws SQLException;

    abstract void readBytes(int offset, byte[] dest, int destPos, int count) throws UtilException;

    /**
     * Reads the reply's current row whole.
     */
    void fetchChunk() throws UtilException {
        try {
            fetchColumns();
        } catch (SQLException e) {
            throw new UtilException(e.getMessage(), e);
        }
        rowStatus[rowCount] = 1;
        rowPieces[rowCount] = 1;
        rowCount++;
    }

    /**
     * The length of the row's first piece; 0x7fffffff for a row that is not in pieces.
     */
    int pieceLength(int row) throws UtilException {
        return marker == 3 ? reader.readInt() : 0x7fffffff;
    }

    int rowOffset(int row, int column) {
        int offset = rowStart[row];
        for (int i = 0; i < column; i++) {
            offset += Math.max(0, columnLengths[i][row]);
        }
        return offset;
    }

    /**
     * Reads a piece of len bytes from the reply to offset off of the piece store; returns the offset
     * after it.
     */
    int appendPiece(Object source, int row, int position, int len, int off, int[] state, int[] pieces)
            throws UtilException {
        byte[] piece = new byte[len];
        reader.readFully(piece, 0, len);
        pieceStore.write(off, piece);
        return off + len;
    }

    /**
     * Reads the head of the next piece: its flag into flag[0], and returns its length.
     */
    int readPiece(int row, int position, int off, byte[] flag) throws UtilException {
        flag[0] = reader.readByte();
        return reader.readInt();
    }

    /**
     * Reads the next batch of rows, asking the server for more when the reply has no more; false when
     * no row is left.
     */
    boolean fetchBatch() throws SQLException {
        newBatch(0);
        try {
            while (rowCount < maxRows && hasRoom() && !exhausted) {
                if (marker == 2) {
                    reader = connection.fetch(cursorId, maxRows);
                }
                marker = reader.readByte();
                if (marker == 0) {
                    exhausted = true;
                    if (outputs != null) {
                        connection.readOutputs(reader, outputs);
                        outputs.ensureLoaded();
                    }
                } else if (marker == 2) {
                    if (rowCount > 0) {
                        break;
                    }
                } else {
                    rowStart[rowCount] = marker == 3 ? (int) pieceStore.length() : bufferOffset;
                    fetchChunk();
                }
            }
        } catch (UtilException e) {
            throw errorMapper.wrap(e.getCause() instanceof SQLException ? (SQLException) e.getCause() : e);
        }
        return rowCount > 0;
    }

    /**
     * Gives each value the column of the row as a reply of its own, which it closes once read.
     */
    void loadRow(int row, BaseData[] values) throws SQLException {
        try {
            ByteReader image = null;
            if (rowStatus[row] == 9) {
                byte[] pieces = pieceStore.getContents();
                image = new ByteReader(new ByteArrayInputStream(pieces, rowStart[row], pieces.length - rowStart[row]));
            }
            for (int i = 0; i < values.length; i++) {
                int length = image != null ? image.readInt() : columnLengths[i][row];
                if (length < 0) {
                    values[i].setNull();
                    continue;
                }
                byte[] bytes = new byte[length];
                if (image != null) {
                    image.readFully(bytes, 0, length);
                } else {
                    readBytes(rowOffset(row, i), bytes, 0, length);
                }
                ((PacketWriter) values[i]).readInto(OracleImplConnection.image(bytes, length));
            }
        } catch (UtilException e) {
            throw errorMapper.wrap(e);
        }
    }

    /**
     * Ends a cursor that still has rows on the server.
     */
    void close() throws UtilException {
        if (!exhausted) {
            exhausted = true;
            try {
                ClosingAction.closeAndFlush.release(reader);
            } catch (SQLException e) {
                throw new UtilException(e.getMessage(), e);
            }
        }
    }
}
