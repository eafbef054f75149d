/*
 * Stores fetched column values in a ByteChunkBuffer rather than a fixed array, using chunkSize
 * (bufferSizeKb KB) as both the batch limit and the room check. fetchColumns appends one row at
 * bufferOffset, and readBytes copies stored bytes back out of the chunk stream. fetchChunk handles
 * a row that arrives in pieces, reading pieces until the flag stops being 3. It then records that
 * row's piece count and status. close clears the chunk stream after the superclass close.
 */
package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oraclebase.FetchContext;
import gartetec.jdbc.oraclebase.ExceptionFactory;
import gartetec.oracleutil.ByteChunkBuffer;
import gartetec.oracleutil.UtilException;

class ChunkedRowFetcher extends RowFetcher {
	private int chunkSize;

	private ByteChunkBuffer chunkStream;

	ChunkedRowFetcher(OracleImplConnection connection,
		ColumnDefinition[] definitions, ExceptionFactory errorMapper,
		FetchContext fetchContext,
		int[] columnTypes, int rowsPerBatch, int mode) throws SQLException {
		super(connection, definitions, errorMapper, 
				fetchContext, columnTypes, rowsPerBatch, mode);
		headerLength = 12;
		chunkStream = new ByteChunkBuffer();
		// Shifting left by 10 multiplies by 1024, so a bufferSizeKb of 16 gives 16384.
		chunkSize = connection.bufferSizeKb << 10;
	}

	@Override
	public void fetchColumns() throws SQLException {
		if (rowCount == maxRows) {
			newBatch(chunkSize);
		}
		int offset = bufferOffset;
		try {
			for (int j = 0; j < accessors.length; j++) {
				ColumnAccessor accessor = accessors[j];
				if (accessor.isNull()) {
					columnLengths[j][rowCount] = -1;
				} else {
					int length = accessor.readChunked(chunkStream, offset);
					columnLengths[j][rowCount] = length;
					offset += length;
				}
			}
		} catch (UtilException e) {
			throw errorMapper.wrap(e);
		}
		bufferOffset = offset;
	}

	@Override
	public boolean hasRoom() {
		// Only the start offset is checked, so a row that starts below chunkSize is accepted even
		// if its data runs past it.
		return bufferOffset < chunkSize;
	}

	@Override
	public void fetchChunk() throws UtilException {
		// These one-element arrays are out-parameters that appendPiece and readPiece update across
		// calls. pieces starts at 1 for the first piece.
		int state[] = new int[1];
		int pieces[] = new int[1];
		byte flag[] = new byte[1];
		state[0] = 0;
		pieces[0] = 1;
		int len = pieceLength(rowCount);
		// When the piece length is 0x7fffffff, the row is handled by the superclass instead.
		if (len == 0x7fffffff)
			super.fetchChunk();
		else {
			int start = rowOffset(rowCount, 0);
			// The first piece is appended at the row's start offset with position 1. The returned
			// offset is where readPiece and the next append continue.
			int off = appendPiece(null, rowCount, 1, len, start, state, pieces);
			int position = len;
			// Pieces are read while the flag is 3. The position moves by len - 1 per piece. Example:
			// position 100, then a 50-byte piece gives 149.
			do {
				len = readPiece(rowCount, position, off, flag);
				pieces[0]++;
				off = appendPiece(null, rowCount, position, len, off, state, pieces);
				position += len - 1;
			} while (flag[0] == 3);
			// The do-while always reads at least one more piece, so a row has at least 2 pieces.
			// For example, two read pieces give 3. rowCount advances so the next call works on the
			// next row.
			totalPieces += pieces[0];
			rowPieces[rowCount] = pieces[0];
			rowStatus[rowCount] = 9;
			rowCount++;
		}
	}

	@Override
	public void close() throws UtilException {
		super.close();
		chunkStream.clear();
	}

	@Override
	public void readBytes(int offset, byte[] dest, int destPos, int count)
		throws UtilException {
		chunkStream.copyTo(offset, dest, destPos, count);
	}
}
