/*
 * Stores each fetched row's column values back to back in one byte array that is allocated once,
 * and records every column's length per row. The constructor sizes that array from the row size,
 * the batch size and the connection's buffer limit. fetchColumns appends one row at bufferOffset.
 * hasRoom reports whether another row of rowSize bytes still fits. readBytes copies stored bytes
 * back out.
 */
package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oraclebase.FetchContext;
import gartetec.jdbc.oraclebase.ExceptionFactory;

class BufferedRowFetcher extends RowFetcher {
	int maxBufferOffset;

	int rowSize;

	private byte[] buffer;

	BufferedRowFetcher(OracleImplConnection connection,
			ColumnDefinition[] definitions, ExceptionFactory errorMapper,
			FetchContext fetchContext, int[] columnTypes, int rowsPerBatch, int rowSize, int mode)
			throws SQLException {
		super(connection, definitions, errorMapper, 
				fetchContext, columnTypes, rowsPerBatch, mode);
		// A fetchMode other than 100, 200 or 300 leaves headerLength at whatever value it already
		// had, since the switch has no default.
		switch (fetchMode) {
		case 100:
			headerLength = 12;
			break;

		case 200:
			headerLength = 28;
			break;

		case 300:
			headerLength = 60;
			break;
		}
		this.rowSize = rowSize;
		// Buffer holds min(rowSize * rowsPerBatch, bufferSizeKb KB) bytes but never less than one row.
		// Example: rowSize 200, rowsPerBatch 100, 16 KB gives min(20000, 16384) = 16384, and maxBufferOffset
		// is 16384 - 200 = 16184.
		int limit = connection.bufferSizeKb * 1024;
		int size = rowSize * rowsPerBatch;
		if (size > limit)
			size = limit;
		if (this.rowSize > size)
			size = this.rowSize;
		buffer = new byte[size];
		maxBufferOffset = size - this.rowSize;
	}

	@Override
	public boolean hasRoom() {
		// True while at least rowSize bytes remain past bufferOffset. With a 16384-byte buffer and
		// rowSize 200, offset 16184 still passes, and that row would end exactly at 16384.
		return bufferOffset <= maxBufferOffset;
	}

	@Override
	public void fetchColumns() throws SQLException {
		// newBatch runs before bufferOffset is read, so this row's start offset reflects whatever
		// newBatch leaves.
		if (rowCount == maxRows)
			newBatch(buffer.length);
		int offset = bufferOffset;
		try {
			for (int j = 0; j < accessors.length; j++) {
				ColumnAccessor accessor = accessors[j];
				// A null column is stored with length -1 and takes no bytes. Each non-null column
				// starts where the previous one ended.
				if (accessor.isNull())
					columnLengths[j][rowCount] = -1;
				else {
					int length = accessor.read(buffer, offset);
					columnLengths[j][rowCount] = length;
					offset += length;
				}
			}
		} catch (Exception exception) {
			throw errorMapper.wrap(exception);
		}
		// bufferOffset only advances once every column has been read, so a failed row does not
		// move it.
		bufferOffset = offset;
	}

	@Override
	public void readBytes(int offset, byte[] dest, int destPos, int count) {
		System.arraycopy(buffer, offset, dest, destPos, count);
	}
}
