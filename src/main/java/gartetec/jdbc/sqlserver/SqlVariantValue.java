/*
 * Reads and holds an sql_variant column value, whose own small header names the underlying type
 * ahead of the data. readData reads an int total length, where zero means null, then the type byte
 * and the property byte count. It parses the type-specific properties into length, scale and
 * collation, and builds a delegate data object for the underlying type, which reads the remaining
 * bytes. Getters return a null-like default for null values and otherwise forward to the delegate.
 * populate, writeTo and readFrom handle the header fields first and then rebuild or forward to the
 * delegate.
 */
package gartetec.jdbc.sqlserver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Properties;

import gartetec.jdbc.sqlserver.tds.TdsSession;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseCursor;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.BaseDataReader;
import gartetec.jdbc.sqlserverbase.BaseDataWriter;
import gartetec.jdbc.sqlserverbase.ColumnTypeInfo;
import gartetec.jdbc.sqlserverbase.TimestampSource;
import gartetec.sqlserverutil.ConnectionMonitor;
import gartetec.sqlserverutil.UtilException;

public class SqlVariantValue extends gartetec.jdbc.sqlserverbase.BaseData
        implements DataTransfer, ColumnTypeInfo {
    
    /**
     * Constructs an sql_variant data value with given connection
     * @param connection Connection
     */
    public SqlVariantValue(BaseConnection connection) {
        this.connection = connection;
        // This is the fixed type code of the wrapper itself. The underlying type is held
        // separately in sqlVariantType and changes per row.
        type = 169;
    }

    public void readData(TdsSession session) throws SQLException {
        try
        {
            CursorBuffer b = session.dataBuffer;
            
            // A total length of zero is the null marker. Otherwise the length covers the type
            // byte, the property count byte, the properties and the data.
            int dataLen = b.readInt();
            if (0 == dataLen) {
                isNull = true;
                delegate = null;
            } else {
                isNull = false;
                
                sqlVariantType = b.readByte();    
                short sqlVariantPropBytes = b.readUnsignedByte();
                
                // type-specific properties that precede the value
                switch(sqlVariantType)
                {
                case -91:
                case -83:
                case 37:
                case 45:
                    // These types carry a two-byte length as their only property.
                    length = b.readUnsignedShort();
                    break;
                case -89:
                case -81:
                case -25:
                case -17:
                case 39:
                case 47:
                    // These types carry five collation bytes, decoded through the session context
                    // into the converter the delegate will use, followed by a two-byte length.
                    b.readBytes(collationBytes, 0, 5);
                    collation = session.context.getCharsetConverter(session.context.decodeCollation(collationBytes));
                    length = b.readUnsignedShort();
                    break;
                case -15:
                case 34:
                case 35:
                case 38:
                case 55:
                case 63:
                case 98:
                case 99:
                case 104:
                case 109:
                case 110:
                case 111:
                    // These codes are handed to the monitor check with a false condition rather
                    // than being treated as known types.
                    ConnectionMonitor.check("Unexpected sql_variant type.", false);
                    break;
                case 36:
                case 40:
                case 48:
                case 50:
                case 52:
                case 56:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 122:
                case 127:
                    // These types take no properties, so the header must declare zero property
                    // bytes.
                    ConnectionMonitor.check("Unexpected sql_variant property", 0 == sqlVariantPropBytes);
                    break;
                case 41:
                case 42:
                case 43:
                    // These carry a single scale byte.
                    scale = b.readUnsignedByte();
                    break;
                case 106:
                case 108:
                    // These carry a one-byte length followed by a one-byte scale, and no
                    // collation.
                    length = b.readUnsignedByte();
                    scale = b.readUnsignedByte();
                    break;
                // Other codes read no properties here. createDelegate then sends any code it has
                // no mapping for to the monitor check.
                default:
                    break;
                }
                
                // The delegate receives only the bytes left after the type byte, the count byte
                // and the properties. For example, a total of 12 with 2 property bytes leaves 12 -
                // (2 + 2) = 8 data bytes.
                this.delegate = createDelegate();
                ((DataTransfer) this.delegate).readVariantData(session, dataLen - (2 + sqlVariantPropBytes));
            }
        }
        catch(UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }        
    }

    public void skipData(TdsSession session) throws SQLException {
        try
        {
            CursorBuffer b = session.dataBuffer;
            
            int dataLen = b.readInt();
            if (0 != dataLen) {             
                b.skip(dataLen);
            }
        }
        catch(UtilException e) {
            throw connection.getExceptions().toSQLException(e);
        }   
    }

    public void readVariantData(TdsSession session, int dataLen) throws SQLException {
        // Always throws, because a variant cannot itself be the payload of another variant.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    /**
     * Maps the variant's type code to the driver's internal data type and asks the connection for
     * a matching data object. Each pair of codes sharing a branch maps to the same delegate type.
     */
    final BaseData createDelegate() {
        int delegateType = 0;
        
        switch(sqlVariantType)
        {
        case -91:
        case 37:
            delegateType = 164;
            break;
        case -89:
        case 39:
            delegateType = 53;
            break;
        case -83:
        case 45:
            delegateType = 163;
            break;
        case -81:
        case 47:
            delegateType = 54;
            break;
        case -25:
            delegateType = 69;
            break;
        case -17:
            delegateType = 70;
            break;
        case 36:
            delegateType = 151;
            break;
        case 40:
            delegateType = 162;
            break;
        case 41:
            // A connection flag chooses between two delegate types for this code, so the same
            // stored value can surface differently depending on the connection's setting.
            delegateType = (((SQLServerImplConnection) connection.implConnection).useAlternateTimeType) ? 160 : 161;
            break;
        case 42:
            delegateType = 166;
            break;
        case 43:
            delegateType = (((SQLServerImplConnection) connection.implConnection).useAlternateDateTimeOffsetType) ? 167 : 168;
            break;
        case 48:
            delegateType = 55;
            break;
        case 50:
            delegateType = 71;
            break;
        case 52:
            delegateType = 57;
            break;
        case 56:
            delegateType = 51;
            break;
        case 58:
            delegateType = 153;
            break;
        case 59:
            delegateType = 61;
            break;
        case 60:
            delegateType = 67;
            break;
        case 61:
            delegateType = 152;
            break;
        case 62:
            delegateType = 63;
            break;
        case 106:
        case 108:
            delegateType = 159;
            break;
        case 122:
            delegateType = 65;
            break;
        case 127:
            delegateType = 59;
            break;
        default:
            // With no mapping, delegateType stays 0 after the check and is still passed to
            // createData.
            ConnectionMonitor.check("Unexpected sql_variant type.", false);
            break;
        }
        
        // This object is passed as the delegate's ColumnTypeInfo, so the delegate can use the
        // length, scale and collation parsed from the header. Those fields must therefore be set
        // before this method runs.
        return connection.implConnection.createData(delegateType, this);
    }

    @Override
    public void setNull(int rowOffset) throws SQLException {
        // Dropping the delegate along with the value keeps getters from reaching stale data from
        // an earlier row.
        isNull = true;
        delegate = null;
    }

    @Override
    public void setNull() {
        isNull = true;
        delegate = null;
    }

    public int getScale() {
        return scale;
    }

    public int getPrecision() {
        // Precision is never parsed from the header and is reported as 0. Scale and length come
        // from the last readData, populate or readFrom.
        return 0;
    }

    public int getLength() {
        return length; 
    }

    public gartetec.sqlserverutil.CharsetConverter getCharsetConverter(Properties props) {
        // The props argument is ignored, and the converter decoded from the variant's own
        // collation bytes is returned.
        return collation;
    }

    @Override
    public BigDecimal getBigDecimal(BaseCursor cursor) throws SQLException {
        // Each getter returns null, false or zero for a null value and otherwise forwards to the
        // delegate built for the underlying type.
        if (isNull) return null;
        return delegate.getBigDecimal(cursor);
    }

    @Override
    public boolean getBoolean(BaseCursor cursor) throws SQLException {
        if (isNull) return false;
        return delegate.getBoolean(cursor);
    }

    @Override
    public byte getByte(BaseCursor cursor) throws SQLException {
        if (isNull) return 0;
        return delegate.getByte(cursor);
    }

    @Override
    public byte[] getBytes(int jdbcType, gartetec.sqlserverutil.CharsetConverter collation,
            BaseCursor cursor) throws SQLException {
        if (isNull) return null;
        return delegate.getBytes(jdbcType, collation, cursor);
    }

    @Override
    public Reader getReader(int jdbcType, BaseConnection conn,
            BaseCursor cursor) throws SQLException {
        if (isNull) return null;
        return delegate.getReader(jdbcType, conn, cursor);
    }

    @Override
    public Reader getReader(int jdbcType, BaseConnection conn,
            BaseCursor cursor, boolean noCharConv) throws SQLException {
        if (isNull) return null;
        return delegate.getReader(jdbcType, conn, cursor, noCharConv);
    }

    @Override
    public InputStream getInputStream(int jdbcType, BaseConnection conn,
            BaseCursor cursor) throws SQLException {
        if (isNull) return null;
        return delegate.getInputStream(jdbcType, conn, cursor);
    }

    @Override
    public InputStream getInputStream(int jdbcType, BaseConnection conn,
            BaseCursor cursor, boolean noCharConv) throws SQLException {
        if (isNull) return null;
        return delegate.getInputStream(jdbcType, conn, cursor, noCharConv);
    }

    @Override
    public short getShort(BaseCursor cursor) throws SQLException {
        if (isNull) return 0;
        return delegate.getShort(cursor);
    }

    @Override
    public int getInt(BaseCursor cursor) throws SQLException {
        if (isNull) return 0;
        return delegate.getInt(cursor);
    }

    @Override
    public long getLong(BaseCursor cursor) throws SQLException {
        if (isNull) return 0;
        return delegate.getLong(cursor);
    }

    @Override
    public float getFloat(BaseCursor cursor) throws SQLException {
        if (isNull) return 0;
        return delegate.getFloat(cursor);
    }

    @Override
    public double getDouble(BaseCursor cursor) throws SQLException {
        if (isNull) return 0;
        return delegate.getDouble(cursor);
    }
    
    @Override
    public String getString(int jdbcType, BaseCursor cursor) throws SQLException {
        if (isNull) return null;
        return delegate.getString(jdbcType, cursor); 
    }

    @Override
    public Date getDate(int jdbcType, BaseCursor cursor) throws SQLException {
        if (isNull) return null;
        return delegate.getDate(jdbcType, cursor);
    }

    @Override
    public Date getDate(int jdbcType, Calendar cal,
            BaseCursor cursor) throws SQLException {
        if (isNull) return null;
        return delegate.getDate(jdbcType, cal, cursor);
    }

    @Override
    public Time getTime(int jdbcType, BaseCursor cursor) throws SQLException {
        if (isNull) return null;
        return delegate.getTime(jdbcType, cursor);
    }

    @Override
    public Time getTime(int jdbcType, Calendar cal,
            BaseCursor cursor) throws SQLException {
        if (isNull) return null;
        return delegate.getTime(jdbcType,  cal, cursor);
    }

    @Override
    public TimestampSource getTimestamp(int jdbcType, BaseCursor cursor) throws SQLException {
        if (isNull) return null;
        return delegate.getTimestamp(jdbcType, cursor);
    }

    @Override
    public TimestampSource getTimestamp(int jdbcType, Calendar cal,
            BaseCursor cursor) throws SQLException {
        if (isNull) return null;
        return delegate.getTimestamp(jdbcType, cal, cursor);
    }

    @Override
    public BaseData copy() throws SQLException {
        // The copy starts empty and is filled through populate, which builds the copy its own
        // delegate instead of sharing this one.
        SqlVariantValue result = new SqlVariantValue(this.connection);        
        result.populate(this);
        return result;
    }   
    
    @Override
    public void populate(BaseData other) throws SQLException {
        super.populate(other);
        
        // isNull is tested after the base populate, so the flag checked is the one the base copy
        // leaves on this object.
        if(isNull) return;
        
        if(!(other instanceof SqlVariantValue))
            throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");

        SqlVariantValue otherSqlVariant = (SqlVariantValue) other;
        
        // Header fields are copied before createDelegate because the new delegate takes its type
        // info from this object.
        System.arraycopy(otherSqlVariant.collationBytes, 0, this.collationBytes, 0, 5);
        this.length = otherSqlVariant.length;
        this.scale = otherSqlVariant.scale;
        this.sqlVariantType = otherSqlVariant.sqlVariantType;
        this.collation = otherSqlVariant.collation;    
        delegate = createDelegate();
        // The fresh delegate is then filled from the source's delegate, giving the two values
        // separate but equal data.
        delegate.populate(otherSqlVariant.delegate);
    }
    
    @Override
    public void writeTo(BaseDataWriter writer) throws SQLException {
        // The serialised layout is the null flag, then for non-null values the type byte, five
        // collation bytes, length, scale and the delegate's own data. readFrom reads the same
        // fields in the same order.
        writer.writeBoolean(isNull);
        
        if (isNull) return;
        
        writer.writeByte(sqlVariantType);
        // All five collation bytes are written even for types whose header carried no collation.
        writer.writeBytes(collationBytes, 0, 5);
        writer.writeInt(length);
        writer.writeInt(scale);
        
        delegate.writeTo(writer);        
    }

    @Override
    public void readFrom(BaseDataReader reader) throws SQLException {
        isNull = reader.readBoolean();
        
        if (isNull)
        {
            delegate = null;
            return;
        }
        else
        {
            sqlVariantType = reader.readByte();
            reader.readBytes(collationBytes, 0, 5);
            length = reader.readInt();
            scale = reader.readInt();
            
            SQLServerImplConnection con = ((SQLServerImplConnection) this.connection.implConnection);
            try {
                // The converter itself is not serialised. It is rebuilt from the five bytes
                // through the connection's TDS context, which requires the implementation
                // connection to be an SQLServerImplConnection.
                collation = con.tdsContext.getCharsetConverter(con.tdsContext.decodeCollation(collationBytes));
            } catch (UtilException e) {
                throw connection.getExceptions().toSQLException(e);
            }

            // The delegate is created only after type, length, scale and collation are restored,
            // so it sees the same type info it had when written.
            delegate = createDelegate();
            delegate.readFrom(reader);
        }
    }

    @Override
    public Object getObject() throws SQLException {
        if (isNull) return null;
        return delegate.getObject();
    }
    
    /**
     * This is the underlying type code from the variant header, and it drives both property
     * parsing and delegate selection.
     */
    byte sqlVariantType;
    int length;
    int scale;
    /**
     * These are the raw collation bytes as read, kept so writeTo and readFrom can recreate the
     * converter.
     */
    byte[] collationBytes = new byte[5];
    gartetec.sqlserverutil.CharsetConverter collation;
    /**
     * This data object for the underlying type is set whenever a non-null value is read, populated
     * or deserialised.
     */
    BaseData delegate;
}
