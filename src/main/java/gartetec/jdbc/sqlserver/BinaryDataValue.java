/*
 * Reads a binary column value from the session's data buffer as a signed two-byte length followed
 * by that many bytes, where a length of zero stands for null, so an empty value reads back as
 * null. It can also step over such a value without storing it, or produce a separate copy, and
 * buffer errors become SQLExceptions through the connection's exception helper.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsSession;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.sqlserverutil.UtilException;

/**
 * Binary column value read from the TDS session buffer. skipData skips a value without storing
 * it.
 */
public class BinaryDataValue
    extends BaseDataValue
    implements DataTransfer
{

    public BinaryDataValue(BaseConnection connection)
    {
        super(connection, 68);
    }

    public void readData(TdsSession session)
        throws SQLException
    {
        CursorBuffer buffer = session.dataBuffer;
        try {
            // The length prefix is the only size information, so the bytes that follow are read or
            // skipped by exactly this count.
            short len = buffer.readShort();
            if (len != 0) {
                buffer.readBytes(bytes, 0, len);
                byteCount = len;
                isNull = false;
            } else
                isNull = true;
        } catch (UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    public void readVariantData(TdsSession session, int length)
        throws SQLException
    {
        // A binary value of this kind never arrives inside a variant, so this always fails with
        // state HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    public void skipData(TdsSession session)
        throws SQLException
    {
        try {
            CursorBuffer buffer = session.dataBuffer;
            short len = buffer.readShort();
            // A zero length carries no payload, so nothing follows it to skip.
            if (len != 0)
                buffer.skip(len);
        } catch (UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    @Override
    public BaseData copy()
        throws SQLException
    {
        BinaryDataValue copy = new BinaryDataValue(connection);
        // The copy shares no state with this value: the byte count and the first byteCount bytes
        // are copied into the new object's own array.
        if (isNull)
            copy.isNull = true;
        else {
            copy.isNull = false;
            copy.byteCount = byteCount;
            System.arraycopy(bytes, 0, copy.bytes, 0, byteCount);
        }
        return copy;
    }
}
