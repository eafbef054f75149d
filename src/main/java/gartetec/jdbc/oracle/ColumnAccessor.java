package gartetec.jdbc.oracle;

import gartetec.oracleutil.ByteChunkBuffer;
import gartetec.oracleutil.UtilException;

/**
 * Reads one column of the reply's current row: isNull reads its length, then read or readChunked
 * copies its bytes into the fetch buffer.
 */
class ColumnAccessor {

    final RowFetcher fetcher;
    int length;

    ColumnAccessor(RowFetcher fetcher) {
        this.fetcher = fetcher;
    }

    boolean isNull() throws UtilException {
        length = fetcher.reader.readInt();
        return length < 0;
    }

    int read(byte[] buf, int off) throws UtilException {
        fetcher.reader.readFully(buf, off, length);
        return length;
    }

    int readChunked(ByteChunkBuffer buffer, int off) throws UtilException {
        byte[] bytes = new byte[length];
        fetcher.reader.readFully(bytes, 0, length);
        buffer.write(off, bytes);
        return length;
    }
}
