/*
 * Holds a binary column value in the byte array inherited from BaseBinaryData, with length and
 * isNull describing what was last read. A value arrives through readInto, readIntoHolder or
 * readBytes. readInto and readIntoHolder pass the reader to the sink afterward, so setSink must
 * come first. copy builds a separate instance through the copy constructor, which copies the used
 * bytes into a new array.
 */
package gartetec.jdbc.oracle;

import java.sql.SQLException;

import gartetec.jdbc.oraclebase.BaseBinaryData;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ColumnInfo;

public class RawBytesAccessor extends BaseBinaryData
  implements PacketWriter
{
  static private String footprint = "$Revision: #1 $";

  //------------------------- Instance variables ------------------------

  ClosingAction sink;
  byte[][] bufferHolder = new byte[1][];


  //------------------------- Constructor -------------------------------
  public RawBytesAccessor(RawBytesAccessor old)
    {
      // Passes the old array's full capacity rather than its used length, so the copy can take
      // later reads as large as the original could.
      super(old.connection, old.type, old.data.length);
      length = old.length;
      // A negative length marks NULL and zero means empty, so only a positive length has bytes to
      // copy.
      if (length > 0)
        System.arraycopy(old.data, 0, data, 0, old.length);
      isNull = old.isNull;
    }

  public RawBytesAccessor
    (OracleImplConnection conn, ColumnInfo column, int length)
  {
    super(conn.baseConnection, 162, length);
  }

  public RawBytesAccessor
    (OracleImplConnection conn, ColumnInfo column)
  {
    super(conn.baseConnection, 162, column.getMaxLength());
  }

  //------------------------- Instance variable methods -----------------


  public void setSink (ClosingAction sink)
  {
    this.sink = sink;
  }

  // ------------------- Response reading methods ------------------------



  public void readInto
    (gartetec.jdbc.oracle.net8.ResponseReader buf)
    throws gartetec.oracleutil.UtilException, SQLException
  {
    // The read is capped at the array's capacity; a negative count from the reader is taken as
    // NULL two lines below.
    length = buf.readBytes(data, 0, data.length);
    sink.release(buf);
    isNull = (length < 0);             // NULL value
  }

  public void readIntoHolder
    (gartetec.jdbc.oracle.net8.ResponseReader buf)
    throws gartetec.oracleutil.UtilException, SQLException
  {
    // The one-element holder lets readBytesInto put a different array in its slot. The next two
    // lines adopt whatever array it left there, so data may be replaced by this call.
    bufferHolder[0] = data;
    length = buf.readBytesInto(bufferHolder);
    data = bufferHolder[0];
    sink.release(buf);
    isNull = (length < 0);             // NULL value
  }

  public void readBytes
    (gartetec.jdbc.oracle.net8.ByteReader in, int len)
    throws gartetec.oracleutil.UtilException, SQLException
  {
    // Reads exactly len bytes starting at offset 0, so the array must already be at least len
    // long.
    in.readFully(data, 0, len);
    length = len;
    isNull = (length < 0);             // NULL value
  }


  public void readDefineResponse(gartetec.jdbc.oracle.net8.DefineResponseReader buf)
    throws gartetec.oracleutil.UtilException, SQLException
  {
    // This accessor keeps nothing from a define response, so the value is always skipped before
    // the sink gets the reader.
    buf.skipValue();
    sink.release(buf);
  }

  public void reset() {}


  // -------------------- Reference copying methods ----------------------

  @Override
  public BaseData copy() throws SQLException
  {
    return new RawBytesAccessor(this);
  }



}
