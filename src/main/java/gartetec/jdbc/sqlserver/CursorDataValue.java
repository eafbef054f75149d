/*
 * Holds a short character value read from the session's data buffer and decoded with its own
 * collation. A two-byte unsigned length comes first, and 0xffff in it means null. The value can
 * also be filled as the payload of a variant value, where the caller supplies the byte count and
 * no length prefix is read.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsSession;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.ColumnTypeInfo;
import gartetec.sqlserverutil.UtilException;

public class CursorDataValue extends gartetec.jdbc.sqlserverbase.BaseCharData implements DataTransfer {

    CursorDataValue(BaseConnection conn, ColumnTypeInfo pmd) {
        super(conn, 53, pmd.getLength());
        // When built from column metadata, both the buffer length and the collation come from that
        // metadata, and the collation also depends on the connection properties.
        collation = pmd.getCharsetConverter(conn.getProperties());
    }
    
    public CursorDataValue(BaseConnection conn, int bufLen, gartetec.sqlserverutil.CharsetConverter collation) {
        super(conn, 53, bufLen);
        this.collation = collation;
    }
    
    gartetec.sqlserverutil.CharsetConverter collation;

    public void readData(TdsSession session) throws SQLException {    
        try {
            CursorBuffer b = session.dataBuffer;
            int plpLengthOrNull = b.readUnsignedShort();
            
            // 0xffff marks a null value
            if (0xffff == plpLengthOrNull) {
                isNull = true;
            }
            else {
                // The converter swap covers this one string only and is reset to the session
                // default afterwards, so neighbouring columns are not decoded with this collation.
                b.charsetConverter = collation;
                this.value = b.readString(plpLengthOrNull, this.readFlag);
                b.charsetConverter = session.context.defaultCharsetConverter;
                isNull = false;
            }
        }
        catch(UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }        
    }
    
    public void skipData(TdsSession session) throws SQLException {    
        try {
            CursorBuffer b = session.dataBuffer;
            int plpLengthOrNull = b.readUnsignedShort();
            
            if (0xffff != plpLengthOrNull) {
                // Only non-null values carry bytes after the length, so the null marker skips
                // nothing further.
                b.skip(plpLengthOrNull);                
            }
        }
        catch(UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }        
    }

    /**
     * No length prefix or null marker is read here. dataLen is the byte count left after the
     * variant header, and the result is always non-null.
     */
    public void readVariantData(TdsSession session, int dataLen) throws SQLException {        
        try {
            CursorBuffer b = session.dataBuffer;
            b.charsetConverter = collation;
            this.value = b.readString(dataLen, this.readFlag);
            b.charsetConverter = session.context.defaultCharsetConverter;
            isNull = false;
        }
        catch(UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }        
    }
}
