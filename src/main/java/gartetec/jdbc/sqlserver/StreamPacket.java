/*
 * A non-reusable data packet that writes the first eight bytes of its buffer to a session writer
 * as a header and, for the trailer, only asks the writer to skip eight. Writer protocol errors
 * reach callers as SQLException. Copying builds a fresh packet on the same connection.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsSession;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.PacketBase;
import gartetec.jdbc.sqlserverbase.PacketBuffer;
import gartetec.sqlserverutil.TdsProtocolException;

public class StreamPacket extends BaseDataValue implements DataTransfer
{
	public StreamPacket(BaseConnection connection)
	{
		super(connection, 67);
	}

	public void writeHeader(TdsSession session) throws SQLException
	{
		try
		{
			// Always sends exactly eight bytes from offset zero, whatever byteCount holds.
			session.writer.write(bytes, 0, 8);
		}
		catch (TdsProtocolException ex)
		{
			// The connection's exception helper converts the protocol error, so callers need to
			// handle only SQLException.
			throw connection.getExceptions().toSQLException(ex);
		}
	}

	public void writeTrailer(TdsSession session) throws SQLException
	{
		try
		{
			// Nothing from this buffer is written here.
			session.writer.skip(8);
		}
		catch (TdsProtocolException ex)
		{
			throw connection.getExceptions().toSQLException(ex);
		}
	}

	public void writeHeaderWithIndex(TdsSession session, int index) throws SQLException
	{
		// The index is ignored, so the output matches writeHeader.
		writeHeader(session);
	}

	@Override
	public boolean isReusable()
	{
		return false;
	}

	@Override
	public PacketBase copy() throws SQLException
	{
		// A new instance is built because packets of this class are not reused; with byteCount 20,
		// bytes 0 to 19 are copied.
		PacketBuffer copy = new StreamPacket(connection);
		copy.byteCount = byteCount;
		// Copies only the first byteCount bytes; the new buffer must hold that many, or arraycopy
		// throws IndexOutOfBoundsException.
		System.arraycopy(this.bytes, 0, copy.bytes, 0, byteCount);

		return copy;
	}
}
