/*
 * Represents a column value that is always SQL NULL. The constructor sets isNull and type code
 * 151, and every getter returns null, false or zero. On the wire the accessor only consumes its
 * slot: readInto and readDefineResponse skip the value when the close-only sink is installed, then
 * hand the reader to the sink. readIntoHolder and readBytes read nothing. setSink must be called
 * before readInto or readDefineResponse, because both call release on the sink.
 */
package gartetec.jdbc.oracle;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.ExceptionFactory;
import gartetec.jdbc.oraclebase.TimestampWithCalendar;

public class NullColumnAccessor extends BaseData implements PacketWriter
{
  static private String footprint = "$Revision: #1 $";
  ClosingAction sink;
  boolean sinkIsDefault;

  //------------------------- Constructor -------------------------------

  public NullColumnAccessor
    (OracleImplConnection conn)
  {
    type = 151;
    connection = conn.baseConnection;
    isNull = true;
  }


  public void setSink (ClosingAction sink)
  {
    this.sink = sink;
    // The comparison is made once here, so the reading methods test a boolean. Any other sink is
    // given the reader without a skip first.
    this.sinkIsDefault = (sink == ClosingAction.closeOnly);
  }

  // ------------------- Response reading methods ------------------------

  public void readInto(gartetec.jdbc.oracle.net8.ResponseReader buf)
    throws gartetec.oracleutil.UtilException, SQLException
  {
    if (sinkIsDefault)
      buf.skipValue();
    // Runs on every call after the optional skip, so a non-default sink receives the reader with
    // this column's value still unread.
    sink.release(buf);
  }

  public void readIntoHolder(gartetec.jdbc.oracle.net8.ResponseReader buf)
    throws gartetec.oracleutil.UtilException, SQLException
  {
  }

  public void readBytes
    (gartetec.jdbc.oracle.net8.ByteReader buf, int len)
    throws gartetec.oracleutil.UtilException, SQLException
  {
  }

  public void readDefineResponse(gartetec.jdbc.oracle.net8.DefineResponseReader buf)
    throws gartetec.oracleutil.UtilException, SQLException
  {
    // Same sequence as readInto, applied to a define response.
    if (sinkIsDefault)
      buf.skipValue();
    sink.release(buf);
  }

  public void reset() {}

  // ------------------ Reference copying methods -----------------------

  @Override
  public BaseData copy() throws SQLException
  {
    // Returning the same instance is enough because it holds only the connection, the type code
    // and the null flag, and no getter changes any of them.
    return this;
  }

  @Override
  public String getString (int ignoreThis, ExceptionFactory exceptions)
    throws SQLException
  {
    // NULL maps to null for object results and to zero or false for primitive results, whatever
    // argument is passed.
    return null;
  }

  @Override
  public BigDecimal getBigDecimal (ExceptionFactory exceptions)
    throws SQLException
  {
    return null;
  }

  @Override
  public boolean getBoolean (ExceptionFactory exceptions)
    throws SQLException
  {
    return false;
  }

  @Override
  public byte getByte (ExceptionFactory exceptions)
    throws SQLException
  {
    return (byte)0;
  }

  @Override
  public byte[] getBytes (int ignoreThis, gartetec.oracleutil.CharsetConverter f, ExceptionFactory exceptions)
    throws SQLException
  {
    return null;
  }

  @Override
  public short getShort (ExceptionFactory exceptions)
    throws SQLException
  {
    return (short)0;
  }

  @Override
  public int getInt (ExceptionFactory exceptions)
    throws SQLException
  {
    return 0;
  }

  @Override
  public long getLong (ExceptionFactory exceptions)
    throws SQLException
  {
    return (long)0;
  }

  @Override
  public float getFloat (ExceptionFactory exceptions)
    throws SQLException
  {
    return (float)0;
  }

  @Override
  public double getDouble (ExceptionFactory exceptions)
    throws SQLException
  {
    return 0D;
   }

  @Override
  public Date getDate (int forWhat, ExceptionFactory exceptions)
    throws SQLException
  {
    return null;
  }

  @Override
  public Time getTime (int forWhat, ExceptionFactory exceptions)
    throws SQLException
  {
    return null;
  }

  @Override
  public TimestampWithCalendar getTimestamp (int forWhat, ExceptionFactory exceptions)
    throws SQLException
  {
    return null;
  }
}
