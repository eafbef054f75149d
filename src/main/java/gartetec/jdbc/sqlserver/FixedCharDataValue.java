/*
 * Reads a fixed-length character column: an unsigned two-byte length in which 0xFFFF marks null,
 * followed by bytes decoded with the session's default charset converter and padded with spaces to
 * the declared size. readVariantData decodes a length given by the caller with no prefix, and
 * skipData steps over a prefixed value.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsSession;
import gartetec.jdbc.sqlserverbase.BaseCharDataValue;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.sqlserverutil.UtilException;

public class FixedCharDataValue
    extends BaseCharDataValue
    implements DataTransfer
{
    /**
     * Declared size of the column, used as the padding target.
     */
    final int maxLength;

    public FixedCharDataValue(BaseConnection connection, int size)
    {
        super(connection, 70, size);
        maxLength = size;
    }

    public void readData(TdsSession session)
        throws SQLException
    {
        try {
            CursorBuffer buffer = session.dataBuffer;
            int len = buffer.readUnsignedShort();
            // A zero length is not null here: it decodes no characters and pads to a full-width
            // value of spaces.
            if (len == 0xffff) {
                isNull = true;
            } else {
                // The converter is set on the session's shared buffer before every decode, since
                // other values may have left a different one there.
                buffer.charsetConverter = session.context.defaultCharsetConverter;
                int count = buffer.readChars(len, chars);
                // pad to the fixed length with spaces
                for (; count < maxLength; chars[count++] = 32);
                charCount = count;
                isNull = false;
            }
        } catch (UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    public void skipData(TdsSession session)
        throws SQLException
    {
        try {
            CursorBuffer buffer = session.dataBuffer;
            int len = buffer.readUnsignedShort();
            if (len != 0xffff)
                buffer.skip(len);
        } catch (UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }
    }

    public void readVariantData(TdsSession session, int len)
        throws SQLException
    {
        try {
            CursorBuffer buffer = session.dataBuffer;
            buffer.charsetConverter = session.context.defaultCharsetConverter;
            int count = buffer.readChars(len, chars);
            // pad to the fixed length with spaces
            for (; count < maxLength; chars[count++] = 32);
            charCount = count;
            isNull = false;
        } catch (UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }
    }
}
