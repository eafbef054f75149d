/*
 * Reads a long character column value from the session's data buffer into a reusable character
 * buffer, or skips past it. Each value starts with a long length, where -1 means null. When the
 * collation's kind is 1, the characters follow as length-prefixed chunks ending with a zero
 * length. Otherwise a stream of the stated length is decoded through the collation's reader.
 * readValue either fills this object itself or returns a separate raw data object holding the
 * whole string.
 */
package gartetec.jdbc.sqlserver;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsSession;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.BaseLongCharData;
import gartetec.jdbc.sqlserverbase.CharDataBuffer;
import gartetec.sqlserverutil.UtilException;

public class ChunkedDataValue extends BaseLongCharData
            implements NestedDataReader, DataTransfer {
    
    /**
     * The collation is kept for every later read, and its kind selects the chunked or
     * single-stream layout in readData.
     */
    public ChunkedDataValue(BaseConnection conn, gartetec.sqlserverutil.CharsetConverter collation) {
        super(conn, 76);
        this.collation = collation;
    }
    
    final gartetec.sqlserverutil.CharsetConverter collation;

    public void readData(TdsSession session) throws SQLException {    
        try {
            CursorBuffer b = session.dataBuffer;
            prepareForRead();
            
            long dataLenOrPlpNull = b.readLong();
            if (-1L == dataLenOrPlpNull) {
                isNull = true;
            }
            else
            {
                isNull = false;
                // The character buffer is created once and then only cleared for later rows. A
                // bufferLength of -1 falls back to an initial capacity of 2048.
                if (null == this.charBuffer)
                    charBuffer = new CharDataBuffer((-1 == bufferLength) ? 2048 : bufferLength, connection.getExceptions());
                else
                    charBuffer.clear();
                hasCharData = true;
                
                if (collation.getKind() == 1)
                {
                    // the value arrives in length-prefixed chunks, terminated by a zero length
                    byte[] chunkBuffer = session.context.getChunkBuffer(16384);
                    
                    // The 16384-byte scratch buffer comes from the session context instead of
                    // being allocated per value. A first chunk length of zero gives an empty but
                    // non-null value.
                    for (int chunkLen = b.readInt(); 0 != chunkLen; chunkLen = b.readInt())
                        charBuffer.appendChunk(b, collation, chunkLen, chunkBuffer);                                
                }
                else
                {
                    // On this path the total length is known up front, so the value is read as one
                    // stream of that many bytes and decoded by the collation's reader.
                    InputStream is = b.openStream((int) dataLenOrPlpNull, true);                    
                    Reader reader = collation.createReader(is);                
                    charBuffer.appendFrom(reader);                
                }            
            }
        }
        catch(UtilException e) {
            // Utility-layer failures are turned into SQLException through the connection's
            // exception factory.
            throw connection.getExceptions().toSQLException(e);
        }        
    }
    
    public BaseData readValue(TdsSession session, int requestedType) throws SQLException {
        // Only type 20 reads into this object itself. Any other type returns a separate raw
        // data object holding the whole string read in one piece.
        if (20 == requestedType)
        {
            readData(session);
            return this;
        }
        
        try {
            CursorBuffer b = session.dataBuffer;

            BaseData other = connection.implConnection.createRawData();
            long dataLenOrPlpNull = b.readLong();        
            
            if (-1L == dataLenOrPlpNull) {
                other.setNull();
            }
            else
            {
                // The buffer's converter is switched to this column's collation for this one
                // string only. It is then reset to the session default so later columns decode
                // with that.
                b.charsetConverter = collation;
                other.setValue(b.readString((int) dataLenOrPlpNull, true));        
                b.charsetConverter = session.context.defaultCharsetConverter;
            }
            
            return other;
        }
        catch(UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }
    }
        
    public void skipData(TdsSession session) throws SQLException {    
        try {
            CursorBuffer b = session.dataBuffer;
            
            // Skipping walks the chunk lengths and discards each chunk until the zero length that
            // ends the value. A null value (-1) has no chunks to skip.
            if (-1L != b.readLong()) {
                for (int chunkLen = b.readInt(); 0 != chunkLen; chunkLen = b.readInt())
                    b.skip(chunkLen);                
            }
        }
        catch(UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }        
    }

    /**
     * Always throws, because this class does not support being filled as the payload of a variant
     * value.
     */
    public void readVariantData(TdsSession session, int dataLen) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }
    
    @Override
    public boolean isChunked() {
        return true;
    }
}
