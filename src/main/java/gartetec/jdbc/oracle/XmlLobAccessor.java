/*
 * Holds an object, collection or XMLTYPE value as its raw image bytes in a LargeByteBuffer, and
 * decodes the bytes on demand into a struct, an array, a CLOB or a string. The reading methods
 * fill the buffer from a response or a byte reader and mark NULL when the size is zero.
 * setTypeInfo records the descriptor that later decides which decoder a getter runs. The static
 * createStruct, createCollection and createScalar call each other recursively and walk one shared
 * ByteReader in field order, so each must consume exactly its own bytes. writeTo and readValue
 * exchange the same fields in the same order, and copy and copyFrom fill a buffer of their own
 * rather than reusing the source's buffer object.
 */
package gartetec.jdbc.oracle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Clob;
import java.sql.SQLException;

import gartetec.jdbc.oraclebase.BaseArray;
import gartetec.jdbc.oraclebase.BaseConnection;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.BaseLobAccessor;
import gartetec.jdbc.oraclebase.BaseStructData;
import gartetec.jdbc.oraclebase.ValueReader;
import gartetec.jdbc.oraclebase.ColumnInfo;
import gartetec.jdbc.oraclebase.TypeMap;
import gartetec.jdbc.oraclebase.ValueWriter;
import gartetec.jdbc.oraclebase.ExceptionFactory;
import gartetec.jdbc.oraclebase.StatementContext;
import gartetec.jdbc.oraclebase.BaseStruct;

public class XmlLobAccessor extends BaseLobAccessor implements PacketWriter
{
  static private String footprint = "$Revision: #6 $";

  //------------------------- Instance variables ------------------------

  private TypeDescriptor typeInfo;
  /**
   * Handed unchanged to every create call during decoding and written by writeTo; set through
   * setLobFlag or taken from a source value.
   */
  boolean lobFlag;
  /**
   * Kept in step with typeInfo by setTypeInfo: true only when the descriptor's type name is
   * exactly XMLTYPE.
   */
  boolean xmlType;
  /**
   * Receives the response reader at the end of readInto and readDefineResponse, so it must be set
   * before either runs.
   */
  ClosingAction consumer;


  //------------------------- Constructor -------------------------------

  public XmlLobAccessor(XmlLobAccessor old) {
    // Copies the null flag, type descriptor, xmlType and LOB flags and the stored bytes. The sink is
    // not copied.
    super(old.connection, old.type);
    isNull = old.isNull;
    typeInfo = old.typeInfo;
    xmlType = old.xmlType;
    lobFlag = old.lobFlag;
    if (old.store != null) {
      // A fresh buffer is built and filled from the old contents rather than sharing the old
      // buffer object.
      store = new gartetec.oracleutil.LargeByteBuffer(Integer.MAX_VALUE);
      store.write(0L, old.store.getContents());
    }
  }

  public XmlLobAccessor
  (OracleImplConnection conn, ColumnInfo column)
  {
    super(conn.baseConnection, 172);
    // The buffer is created here because readInto and readBytes clear it and write to it without a
    // null check.
    super.store = new gartetec.oracleutil.LargeByteBuffer(Integer.MAX_VALUE);
  }

  //------------------------- Instance variable methods -----------------

  @Override
  public boolean isXmlType() {return xmlType;}          // XMLTYPE column
  public TypeDescriptor getTypeInfo() {
    return typeInfo;
  }
  public void setTypeInfo(TypeDescriptor val)
  {
    typeInfo = val;
    // Reset first, so a null or non-XMLTYPE descriptor clears a flag left over from an earlier
    // descriptor. compareTo returning 0 means an exact, case-sensitive match.
    xmlType = false;
    if (val != null) {
      if (val.typeName.compareTo ("XMLTYPE") == 0)
        xmlType = true;
    }
  }


  public void setSink(ClosingAction sink)
  {
    consumer = sink;
  }

  public void setLobFlag(boolean flag) {lobFlag = flag;}

  // -------------------- Input methods ----------------------------------

  public void readInto
    (gartetec.jdbc.oracle.net8.ResponseReader buf)
    throws gartetec.oracleutil.UtilException, SQLException
  {
    store.clear();
    // Four bytes plus the reader's header length come before the long that gives the image size. A
    // size of 0 marks NULL, and then no image bytes are read.
    buf.skip(4 + buf.headerLength());
    int nBytes = (int) buf.readLong();
    buf.skipTrailer();
    if (nBytes == 0) isNull = true;       // null LOB
    else {
      isNull = false;
      // A zero byte is placed at position 0 of the buffer before the reader copies the image in,
      // with 1 as the start argument. Any failure is rethrown as a SQLException by the
      // connection's exception factory.
      store.writeByte(0, (byte) 0);
      try {buf.readBytes(1, store);}
      catch (Exception e) {throw connection.getExceptions().wrap(e);}
    }
    // Called for NULL and non-NULL values alike, after the image has been consumed.
    consumer.release(buf);
  }


  public void readIntoHolder
    (gartetec.jdbc.oracle.net8.ResponseReader buf)
    throws gartetec.oracleutil.UtilException, SQLException
  {
    // The holder variant behaves exactly like readInto.
    readInto(buf);
  }


  public void readBytes
    (gartetec.jdbc.oracle.net8.ByteReader buf, int totalLen)
    throws gartetec.oracleutil.UtilException, SQLException
  {
    store.clear();
    // Reads exactly totalLen bytes, then appends them at the buffer's current length, which is 0
    // after the clear. Unlike readInto, no leading zero byte is added, and a totalLen of 0 leaves
    // the buffer empty and so NULL.
    byte[] tmp = new byte[totalLen];
    buf.readFully(tmp, 0, totalLen);
    store.write(store.length(), tmp);
    isNull = (store.length() == 0);       // null LOB
  }

  public void readDefineResponse
    (gartetec.jdbc.oracle.net8.DefineResponseReader buf)
    throws gartetec.oracleutil.UtilException, SQLException
  {
    // Follows readInto's header layout, except that two bytes are skipped where readInto calls
    // skipTrailer. The value is skipped only when the size is non-zero, and nothing is stored.
    buf.skip(4 + buf.headerLength());
    int nBytes = (int) buf.readLong();
    buf.skip(2);
    if (nBytes != 0) buf.skipValue();
    consumer.release(buf);
  }

  public void reset() {}

  // ------------------ Reference copying methods -----------------------

  @Override
  public BaseData copy() throws SQLException {
    return new XmlLobAccessor(this);
  }

  @Override
  public void copyFrom(BaseData source) throws SQLException {
    super.copyFrom(source);

    // Only a non-null source with type code 172, the code this class's constructor sets, has its
    // image copied; the cast below depends on that check.
    if (!isNull && (source.getType() == 172))
    {
      XmlLobAccessor xsource = (XmlLobAccessor) source;
      // xmlType is recomputed from the source descriptor rather than copied.
      setTypeInfo(xsource.typeInfo);
      lobFlag = xsource.lobFlag;

      // An existing buffer is truncated before the write at offset 0, so no bytes of an older,
      // longer image remain after the new one.
      if (super.store == null) {
        super.store = new gartetec.oracleutil.LargeByteBuffer(Integer.MAX_VALUE);
      } else {
        try {
          super.store.truncate(0);
        } catch (gartetec.oracleutil.UtilException ue) {
          throw connection.getExceptions().wrap(ue);
        }
      }
      try {
        super.store.writeStream(0, xsource.store.getInputStream());
      }
      catch (Exception x) {
        throw connection.getExceptions().wrap(x);
      }

    }
  }


  // ------------------ Serialization methods ---------------------------

  @Override
  public void writeTo(ValueWriter buf) throws SQLException
  {
    // Writes the null flag, then, only for a non-null value, the schema name, type name, LOB flag
    // and image stream; readValue reads them back in this order. A non-null value therefore needs
    // a typeInfo here.
    buf.writeBoolean(isNull);
    if (!isNull)
    {
      buf.writeString(typeInfo.schemaName);
      buf.writeString(typeInfo.typeName);
      buf.writeBoolean(lobFlag);
      buf.writeStream(store.getInputStream(), false);
    }
  }

  @Override
  public void readValue(ValueReader in)
    throws SQLException
  {
    isNull = in.readBoolean();
    if (!isNull)
    {
      String schemaName = in.readString();
      String localName = in.readString();
      // The descriptor is looked up through the connection by schema and name, and setTypeInfo
      // recomputes xmlType from it.
      setTypeInfo (((OracleImplConnection) connection.implementation).lookupType(schemaName, localName));
      lobFlag = in.readBoolean();
      InputStream oracleData = in.readStream();
      if (super.store == null)
        super.store = new gartetec.oracleutil.LargeByteBuffer(Integer.MAX_VALUE);
      else {
        try {
          super.store.truncate(0);
        } catch (gartetec.oracleutil.UtilException ue) {
          throw connection.getExceptions().wrap(ue);
        }
      }
      try {
        super.store.writeStream(0, oracleData);
      }
      catch (Exception x) {
        throw connection.getExceptions().wrap(x);
      }
    }
    // Drops any value decoded from the previous image, so getters do not return stale results.
    hasCachedValue = false;
    cachedValue = null;
  }


  // static routines

  public static BaseData createScalar
    (int rowLen, gartetec.jdbc.oracle.net8.ByteReader input,
     TypeDescriptor type, ExceptionFactory exceptions, OracleImplConnection conn, boolean lobCall)
    throws SQLException
  {
    try
    {
      BaseData ob;
      ob = conn.createValue(((ScalarTypeDescriptor) type).dataType, (ScalarTypeDescriptor) type,
                            ((ScalarTypeDescriptor) type).typeModifier);
      // A length of zero or less gives a NULL value of the descriptor's type. Otherwise exactly
      // rowLen bytes are read into the value, for example readBytes(input, 8) for a length of 8,
      // so the created value must implement PacketWriter.
      if (rowLen <= 0)
        ob.setNull();
      else
        ((PacketWriter) ob).readBytes(input, rowLen);
      return ob;
    }
    catch (gartetec.oracleutil.UtilException ex)
    {
      throw exceptions.wrap(ex);
    }
  }


  public static BaseData createStruct
    (StructTypeDescriptor type, gartetec.jdbc.oracle.net8.ByteReader input,
     boolean lobCall, ExceptionFactory exceptions, OracleImplConnection conn, boolean lobFlag)
    throws SQLException
  {
    try
    {
      // With no descriptor the value is read as an untyped one.
      int numFields = (type == null) ? 0 : type.fields.size();
      // An embedded struct that has fields (lobCall false) starts with a one-byte null marker;
      // when the marker is present, it is skipped and null is returned. Every other case starts
      // with a length prefix instead.
      if (!lobCall && (numFields != 0)) {
        if (input.isNullMarker()) {
          input.skip(1);
          return null;
        }
      }
      else {
        // A length of -1 returns a NULL value built with createTypedValue(20, ...), not a plain
        // null.
        if (input.readLength() == -1) {
          BaseData ob = conn.createTypedValue(20, TypeMap.DEFAULT);
          ob.setNull();
          return ob;
        }
        // Two header bytes are read and ignored before the field data.
        input.readByte();
        input.skip(1);

        if (numFields == 0) {
          // untyped value: work out its length and the header bytes to skip
          boolean hasMoreRef = true;
          int totalLen, nSkip;
          // Masking turns the byte into 0..255. For example, a length byte of 16 gives totalLen 16
          // - 2 - 1 = 13. A byte of -2 means the size is in the following short, and 6 + 1 is
          // subtracted from it instead, so a short of 300 gives 293.
          int len = input.readByte();
          if (len == -2)
            totalLen = input.readShort() - 6 - 1;
          else
            totalLen = (len&0xff) - 2 - 1;

          // The raw descriptor is the default; only the last branch can switch it to the char
          // descriptor.
          ScalarTypeDescriptor savedType = conn.rawType;
          input.skip(1);
          // Each comparison reads a new byte, so this chain consumes between one and four bytes
          // depending on which test matches. A first byte of 1 ends the chain at once: totalLen -
          // 2 further bytes are skipped and null is returned.
          if (input.readByte() == 1) {
            nSkip = totalLen - 2;
            totalLen = 0;
            hasMoreRef = false;
          }
          else if (input.readByte() == 2) {
            // After a second byte of 2, a third byte of 2 skips totalLen - 4 bytes and returns
            // null. Otherwise, a fourth byte of 0x19 skips 20 bytes and leaves totalLen reduced by
            // 25; any other fourth byte skips nothing and subtracts 5.
            if (input.readByte() == 2) {
              nSkip = totalLen - 4;
              totalLen = 0;
              hasMoreRef = false;
            }
            else if (input.readByte() == 0x19) {
              nSkip = 20;
              totalLen -= 25;
            }
            else {
              nSkip = 0;
              totalLen -= 5;
            }
          }
          else {
            input.skip(1);
            byte item = input.readByte();
            // An item byte of 0x19 skips 20 bytes and leaves totalLen unchanged. Item 4 or 20
            // selects the char descriptor and any other item the raw one, with 5 subtracted.
            if (item == 0x19)
              nSkip = 20;
            else {
              nSkip = 0;
              totalLen -= 5;
              if ((item != 4) && (item != 20))
                savedType = conn.rawType;
              else
                savedType = conn.charType;
            }
          }
          if (nSkip > 0) input.skip(nSkip);

          // Worked case: totalLen 13, first byte 0, second byte 0, then one skipped byte and an
          // item of 4. That gives nSkip 0, totalLen 13 - 5 = 8 and the char descriptor, so
          // createScalar reads 8 bytes.
          if (hasMoreRef)
            return createScalar(totalLen, input, savedType, exceptions, conn, lobFlag);
          else
            return null;
        }
        // For a typed value a second length is read and discarded before the fields.
        input.readLength();
      }

      // Fields are decoded in descriptor order, each consuming its own bytes from input. Nested
      // structs are passed lobCall false, so they use the null-marker form.
      StructValue coll = new StructValue(type, false, conn.baseConnection);
      for (int i = 0; i < numFields; i++)
      {
        TypeDescriptor ftype = type.fields.get(i);
        if (ftype.isStructured) {
          BaseData elem = createStruct((StructTypeDescriptor) ftype, input, false, exceptions, conn, lobFlag);
          if (elem == null) {
            // A null nested struct is stored as a NULL value from createTypedValue(10, ...), so
            // the attribute slot is never left empty.
            BaseData ob1 = conn.createTypedValue(10, TypeMap.DEFAULT);
            ob1.setNull();
            coll.attributes[i] = ob1;  // NULL array
          }
          else
            coll.attributes[i] = elem;
        }
        else if (ftype.isCollection)
        {
          coll.attributes[i] = createCollection((CollectionTypeDescriptor) ftype, input, exceptions, conn, lobFlag);
        }
        else
        {
          // A scalar field carries its own length prefix, which createScalar uses as its row
          // length.
          int rowLen = input.readLength();
          coll.attributes[i] = createScalar(rowLen, input, ftype, exceptions, conn, lobFlag);
        }
      }
      return coll;
    }
    catch (gartetec.oracleutil.UtilException ex)
    {
      throw exceptions.wrap(ex);
    }
  }

  public static CollectionValue createCollection
    (CollectionTypeDescriptor type, gartetec.jdbc.oracle.net8.ByteReader input, ExceptionFactory exceptions,
     OracleImplConnection conn, boolean lobFlag)
    throws SQLException
  {
    try
    {
      CollectionValue coll;
      int vlen = input.readLength();
      // A -1 length returns null rather than a NULL value, and the callers store that null as is.
      if (vlen == -1) {
        return null;  // NULL collection
      }
      // Two single bytes, a length and an int are header fields that are read and discarded. The
      // element count that follows sizes the collection.
      input.skip(1);
      input.skip(1);
      input.readLength();
      input.readInt();
      input.skip(1);
      int arraySize = input.readLength();
      coll = new CollectionValue(type, arraySize, conn.baseConnection);
      if (type.elementType.isStructured)
      {
        StructTypeDescriptor et = (StructTypeDescriptor)type.elementType;
        for (int i = 0; i < arraySize; i++)
        {
          // Struct elements are passed lobCall true, so each starts with a length prefix rather
          // than the one-byte null marker.
          BaseData elem = createStruct(et, input, true, exceptions, conn, lobFlag);
          if (elem == null) {
            BaseData ob2 = conn.createTypedValue(10, TypeMap.DEFAULT);
            ob2.setNull();
            coll.elements[i] = ob2;     // NULL array
          }
          else
            coll.elements[i] = elem;
        }
      }
      else if (type.elementType.isCollection) {
        CollectionTypeDescriptor et2 = (CollectionTypeDescriptor) type.elementType;
        for (int i = 0; i < arraySize; i++)
        {
          coll.elements[i] = createCollection(et2, input, exceptions, conn, lobFlag);
        }
      }
      else
      {
        for (int i = 0; i < arraySize; i++)
        {
          // Each scalar element has its own length prefix, read into the reused vlen.
          vlen = input.readLength();
          coll.elements[i] = createScalar(vlen, input, type.elementType, exceptions, conn, lobFlag);
        }
      }
      return coll;
    }
    catch (gartetec.oracleutil.UtilException ex)
    {
      throw exceptions.wrap(ex);
    }
  }


  // ------------------ Data retrieval methods --------------------------

  @Override
  public Clob getClob(BaseConnection conn, ExceptionFactory exceptions)
    throws SQLException
  {
    // A NULL value gives null. Otherwise the whole image is decoded as a struct with lobCall true,
    // passing typeInfo even when it is null, which selects the untyped path. A null result from
    // the decoder raises error 7051; any other result supplies the CLOB.
    if (isNull) return null;
    BaseData ob;
    OracleImplConnection oconn = (OracleImplConnection) connection.implementation;

    // From server version 1102000300 onward, an XMLTYPE value is refused with error 7062. A value
    // with no descriptor is not checked.
    if (oconn.serverVersion >= 1102000300)
      if (null != typeInfo && null != typeInfo.typeName && typeInfo.typeName.equals("XMLTYPE"))
        throw exceptions.error(7062, new String[]{"XMLTYPE with BINARY storage."});

    gartetec.jdbc.oracle.net8.ByteReader inStream =
         new gartetec.jdbc.oracle.net8.ByteReader(super.store.getInputStream());
    ob = createStruct((StructTypeDescriptor) typeInfo, inStream, true, exceptions, oconn, lobFlag);
    if (ob == null)
      throw exceptions.error(7051);

    return ob.getClob(conn, exceptions);
  }

  @Override
  public BaseArray openStream(int mode, ExceptionFactory exceptions)
    throws SQLException
  {
    if (isNull) return null;
    // Only a collection descriptor can be opened as an array; a missing descriptor or a struct
    // descriptor is a conversion error.
    if ((typeInfo == null) || (typeInfo.isStructured))
      throw conversionError(exceptions);
    else {
      gartetec.jdbc.oracle.net8.ByteReader inStream =
          new gartetec.jdbc.oracle.net8.ByteReader(super.store.getInputStream());
      CollectionValue col = createCollection((CollectionTypeDescriptor)typeInfo, inStream, exceptions,
                                 (OracleImplConnection) connection.implementation, lobFlag);
      return new BaseArray(connection, col);
    }
  }


  @Override
  public BaseArray openStreamAt(int mode, StatementContext context)
    throws SQLException
  {
    // Same as openStream, except that errors come from the statement context's exception factory.
    if (isNull) return null;
    if ((typeInfo == null) || (typeInfo.isStructured))
      throw conversionError(context.getExceptionFactory());
    else {
      gartetec.jdbc.oracle.net8.ByteReader inStream =
          new gartetec.jdbc.oracle.net8.ByteReader(super.store.getInputStream());
      CollectionValue col = createCollection((CollectionTypeDescriptor)typeInfo, inStream, context.getExceptionFactory(),
                                 (OracleImplConnection) connection.implementation, lobFlag);
      return new BaseArray(connection, col);
    }
  }

  @Override
  public String getString(int length, ExceptionFactory exceptions)
    throws SQLException
  {
    if (isNull) return null;                     // NULL

    OracleImplConnection oconn = (OracleImplConnection) connection.implementation;
    if (oconn.serverVersion >= 1102000300)
      if (null != typeInfo && null != typeInfo.typeName && typeInfo.typeName.equals("XMLTYPE"))
        throw exceptions.error(7062, new String[]{"XMLTYPE with BINARY storage."});

    // Only an untyped value or one whose type name is XMLTYPE is decoded to text; any other typed
    // value is a conversion error.
    if (typeInfo == null || typeInfo.typeName.compareTo ("XMLTYPE") == 0)
    {
      gartetec.jdbc.oracle.net8.ByteReader inStream = new gartetec.jdbc.oracle.net8.ByteReader(super.store.getInputStream());
      BaseData ob = createStruct ((StructTypeDescriptor) typeInfo , inStream, true, exceptions, oconn, lobFlag);
      if (ob == null)
        throw exceptions.error(7051);
      return ob.getString(length, exceptions);
    }
    else throw conversionError(exceptions);
  }

  @Override
  public Object getObject (int forWhat, int ignoreThis, int ignoreThisToo, BaseConnection conn, ExceptionFactory exceptions)
    throws SQLException
  {
    if (isNull) return null;    // NULL
    BaseData ob;
    OracleImplConnection oconn = (OracleImplConnection) connection.implementation;

    // An untyped value is returned as a Clob. A typed value becomes an array, a struct or a CLOB
    // depending on its descriptor and on the type of the decoded result.
    if (typeInfo == null)
      return getClob (conn, exceptions);
    else
    {
      if (oconn.serverVersion >= 1102000300)
        if (null != typeInfo.typeName && typeInfo.typeName.equals("XMLTYPE"))
          throw exceptions.error(7062, new String[]{"XMLTYPE with BINARY storage."});
    }

    gartetec.jdbc.oracle.net8.ByteReader inStream =
         new gartetec.jdbc.oracle.net8.ByteReader(super.store.getInputStream());
    if (!typeInfo.isStructured) {
      CollectionValue coll = createCollection ((CollectionTypeDescriptor) typeInfo, inStream, exceptions, oconn, lobFlag);
      return new BaseArray(conn, coll);
    }
    ob = createStruct ((StructTypeDescriptor) typeInfo , inStream, true, exceptions, oconn, lobFlag);
    if (ob == null)
      throw exceptions.error(7051);
    // A decoded type code of 23 is wrapped as a BaseStruct, and any other code is returned through
    // getClob.
    switch (ob.getType())
    {
      case 23: return new BaseStruct (conn, (BaseStructData)ob);
      default: return ob.getClob (conn, exceptions);
    }
  }

  @Override
  public byte[] getBytes (int ignoreThis, gartetec.oracleutil.CharsetConverter f, ExceptionFactory exceptions)
    throws SQLException
  {
    // Bytes are never returned. Only a NULL value on a connection with nullHandling 0 gives null;
    // every other case, including NULL under any other null handling, raises a conversion error.
    if (isNull && (connection != null) && (connection.nullHandling == 0)) return null;
    else
      throw conversionError(exceptions);
  }

  @Override
  public InputStream getBinaryStream (int forWhat, BaseConnection ignoreThis, ExceptionFactory exceptions, boolean forRsMd)
    throws SQLException
  {
    // Because getBytes only returns null or throws, this method also returns null or throws in the
    // same cases.
    byte[] raw = getBytes (-1, null, exceptions);
    if (raw == null) return null;
    return new ByteArrayInputStream (raw, 0, raw.length);
  }
}
