/*
 * Adds NClob, SQLXML, RowId and unwrap support to a callable statement, for parameters given by
 * index or by name. Most of these methods hold lock and first reject the call when state is 4,
 * when the connection has no implementation, or when its mode is 1. The by-name forms of the
 * guarded methods also require that the connection metadata report named-parameter support. Reads
 * set lastWasNull and build NClob or SQLXML objects from the raw parameter value through
 * LobFactory. Writes either bind an NClob directly, stream it as national characters, or load XML
 * into a ReaderWrapper before handing it to setParameterInternal.
 */
package gartetec.jdbc.oraclebase;

import java.io.Reader;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.sql.Wrapper;

/**
 * Adds the NClob, SQLXML, RowId and Wrapper methods on top of OracleCallableStatement. Each
 * parameter read and write runs under lock.
 */
public class OracleCallableStatement2
        extends OracleCallableStatement
        implements Wrapper
{
    /**
     * Returns null, an SQLXML or an NClob built from the raw value, or else a value converted to
     * the read type that ValueUtils.toReadType derives from the parameter's sqlType.
     */
    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        // Holding lock keeps the guard check, the lookup and the lastWasNull update in one step,
        // so another thread using this statement cannot interleave its own read between them.
        synchronized (lock) {
            // The call is rejected before any parameter is looked up when state is 4, the
            // connection is gone, or its status is 1. The cast assumes the connection is a
            // ServerInfo.
            if (state == 4
                    || connection.implementation == null
                    || ((ServerInfo) connection.implementation).mode == 1) {
                throw errors.error(6009);
            }
            ParamValue param = getParameter(parameterIndex);
            // lastWasNull is updated on every read, whether or not the value is null.
            lastWasNull = param.isNull();
            // The null test comes before the type dispatch, so a null XML or NClob parameter
            // returns null without LobFactory being called.
            if (lastWasNull)
              return null;
            else if (param.sqlType == Types.SQLXML)
              return LobFactory.createXml(param.rawValue(), connection, errors);
            else if (param.sqlType == Types.NCLOB)
              return LobFactory.createNClob(param.rawValue(), connection, errors);
            else
              return param.getObject(ValueUtils.toReadType(param.sqlType), -1, connection, errors);
        }
    }

    /**
     * Same dispatch as the index form, but reached only after the guard and the named-parameter
     * check both pass.
     */
    @Override
    public Object getObject(String parameterName) throws SQLException {
        synchronized (lock) {
            if (state == 4
                    || connection.implementation == null
                    || ((ServerInfo) connection.implementation).mode == 1) {
                throw errors.error(6009);
            }
            // Access by name is refused unless the metadata reports named parameter support. This
            // is checked before the name is looked up.
            if (!connection.getMetaData().supportsNamedParameters()) {
                String[] args = new String[] { "CallableStatement.getObject" };
                throw errors.error(6003, args);
            }
            // The name is looked up only after both checks, so an unknown name on a connection
            // without named-parameter support reports 6003 rather than a lookup failure.
            ParamValue param = getParameter(parameterName);
            lastWasNull = param.isNull();
            if (lastWasNull)
              return null;
            else if (param.sqlType == Types.SQLXML)
              return LobFactory.createXml(param.rawValue(), connection, errors);
            else if (param.sqlType == Types.NCLOB)
              return LobFactory.createNClob(param.rawValue(), connection, errors);
            else
              return param.getObject(ValueUtils.toReadType(param.sqlType), -1, connection, errors);
        }
    }

    /**
     * NClob and SQLXML values are handled here, and any other value, including null, goes to the
     * superclass with the mapped type in place of targetSqlType.
     */
    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength)
            throws SQLException {
        synchronized (lock) {
            if (state == 4
                    || connection.implementation == null
                    || ((ServerInfo) connection.implementation).mode == 1) {
                throw errors.error(6009);
            }
            if (!connection.getMetaData().supportsNamedParameters()) {
                String[] args = new String[] { "CallableStatement.setObject" };
                throw errors.error(6003, args);
            }
            // The mapped type is computed once before branching, so the direct NClob bind, the XML
            // bind and the superclass call all use the same value, while the streamed NClob path
            // ignores it.
            int type = mapSqlType(targetSqlType);
            // An NClobImpl created by this same connection is bound directly. Any other NClob is
            // streamed from its character stream, and its long length is cast to int, so lengths
            // above Integer.MAX_VALUE do not survive.
            if (x != null && x instanceof NClob) {
              // Ownership is a reference comparison with this statement's connection, so an
              // NClobImpl from another connection takes the streaming branch.
              if ((x instanceof NClobImpl) && ((NClobImpl)x).owner == connection)
                setParameterInternal(parameterName, x, 20, type, -1);
              else
                setNCharacterStream(parameterName, ((NClob)x).getCharacterStream(), (int)((NClob)x).length());
            } else if(x != null && x instanceof SQLXML) {
              // SqlXmlImpl supplies its own reader, and any other SQLXML is read through
              // getCharacterStream. The wrapper is loaded before it is bound.
              Reader r = null;
              // The choice of reader depends only on the runtime class of x, not on the target
              // type.
              if(x instanceof SqlXmlImpl)
                r = ((SqlXmlImpl) x).getReader();
              else
                r = ((SQLXML) x).getCharacterStream();
              // The length given to the wrapper is -1L, the same value used by every XML bind in
              // this class.
              ReaderWrapper wrapper = new ReaderWrapper(r, -1L, connection, errors);
              // load() runs before the bind, so if it throws, setParameterInternal is never
              // reached and the parameter is left as it was.
              wrapper.load();
              // This overload is the only XML bind that passes the caller's scaleOrLength instead
              // of -1.
              setParameterInternal(parameterName, wrapper, 18,type,scaleOrLength);
            }
            else
              super.setObject(parameterName,x,type,scaleOrLength);
        }
    }

    /**
     * With no target type supplied, mapSqlType is not called, and the NClob and XML binds use
     * fixed types instead.
     */
    @Override
    public void setObject(String parameterName, Object x) throws SQLException {
        synchronized (lock) {
            if (state == 4
                    || connection.implementation == null
                    || ((ServerInfo) connection.implementation).mode == 1) {
                throw errors.error(6009);
            }
            if (!connection.getMetaData().supportsNamedParameters()) {
                String[] args = new String[] { "CallableStatement.setObject" };
                throw errors.error(6003, args);
            }
            if (x != null && x instanceof NClob) {
              // This overload has no target type, so a same-connection NClob is bound as 2011.
              if ((x instanceof NClobImpl) && ((NClobImpl)x).owner == connection)
                setParameterInternal(parameterName, x, 20, Types.NCLOB, -1);
              else
                setNCharacterStream(parameterName, ((NClob)x).getCharacterStream(), (int)((NClob)x).length());
            } else if(x != null && x instanceof SQLXML) {
              // Unlike the three-argument overload, a null reader here still goes into a new
              // ReaderWrapper and through load().
              Reader r = null;
              if(x instanceof SqlXmlImpl)
                r = ((SqlXmlImpl) x).getReader();
              else
                r = ((SQLXML) x).getCharacterStream();
              ReaderWrapper wrapper = new ReaderWrapper(r, -1L, connection, errors);
              wrapper.load();
              // XML is always bound as 2009 here, with -1 in place of a scale or length.
              setParameterInternal(parameterName,wrapper,18,Types.SQLXML,-1);
            }
            else
              super.setObject(parameterName, x);
        }
    }

    /**
     * Follows the four-argument overload, except that XML is bound with -1 and anything else goes
     * to the three-argument superclass call.
     */
    @Override
    public void setObject(String parameterName, Object x, int targetSqlType)
            throws SQLException {
        synchronized (lock) {
            if (state == 4
                    || connection.implementation == null
                    || ((ServerInfo) connection.implementation).mode == 1) {
                throw errors.error(6009);
            }
            if (!connection.getMetaData().supportsNamedParameters()) {
                String[] args = new String[] { "CallableStatement.setObject" };
                throw errors.error(6003, args);
            }
            // targetSqlType is mapped through mapSqlType before it is used for binding.
            int type = mapSqlType(targetSqlType);
            if (x != null && x instanceof NClob) {
              if ((x instanceof NClobImpl) && ((NClobImpl)x).owner == connection)
                setParameterInternal(parameterName, x, 20, type, -1);
              else
                setNCharacterStream(parameterName, ((NClob)x).getCharacterStream(), (int)((NClob)x).length());
            } else if(x != null && x instanceof SQLXML) {
              Reader r = null;
              if(x instanceof SqlXmlImpl)
                r = ((SqlXmlImpl) x).getReader();
              else
                r = ((SQLXML) x).getCharacterStream();
              // Unlike the other overloads, a null reader is tolerated here and binds a null
              // wrapper.
              ReaderWrapper wrapper = null;
              if (r != null) {
                wrapper = new ReaderWrapper(r, -1L, connection, errors);
                wrapper.load();
              }
              // When r was null, wrapper stays null and a null value is bound with code 18 and the
              // mapped type.
              setParameterInternal(parameterName,wrapper,18,type,-1);
            }
            else
              super.setObject(parameterName, x, type);
        }
    }

    /**
     * No named-parameter check applies to the index form. The guard, the lookup and the type check
     * all run before any null handling.
     */
    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        synchronized (lock) {
            if (state == 4
                    || connection.implementation == null
                    || ((ServerInfo) connection.implementation).mode == 1) {
                throw errors.error(6009);
            }
            // For example, a parameter with sqlType -1 passes only if
            // connection.implementation.supportsLobs() returns true, and otherwise the call throws
            // 6008.
            ParamValue param = getParameter(parameterIndex);
            // Only types 2005 and 2011 are accepted, plus -1 and -16 when the connection supports
            // LOB types. The type check comes before the null check, so a null parameter of
            // another type still throws.
            if (param.sqlType != Types.CLOB
                    && param.sqlType != Types.NCLOB
                    && !(param.sqlType == Types.LONGVARCHAR
                        && connection.implementation.supportsLobs())
                    && !(param.sqlType == Types.LONGNVARCHAR
                        && connection.implementation.supportsLobs()))
              throw errors.error(6008);
            // lastWasNull is not updated when the type check throws, so it keeps the result of the
            // previous read.
            lastWasNull = param.isNull();
            if (lastWasNull)
              return null;
            else
              return LobFactory.createNClob(param.rawValue(), connection, errors);
        }
    }

    /**
     * Applies the same type rule as the index form, after the guard and the named-parameter check.
     */
    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        synchronized (lock) {
            if (state == 4
                    || connection.implementation == null
                    || ((ServerInfo) connection.implementation).mode == 1) {
                throw errors.error(6009);
            }
            if (!connection.getMetaData().supportsNamedParameters()) {
                String[] args = new String[] { "CallableStatement.getNClob" };
                throw errors.error(6003, args);
            }
            ParamValue param = getParameter(parameterName);
            // An NClob is also built from CLOB parameters, not only from NCLOB ones.
            if (param.sqlType != Types.CLOB
                    && param.sqlType != Types.NCLOB
                    && !(param.sqlType == Types.LONGVARCHAR
                        && connection.implementation.supportsLobs())
                    && !(param.sqlType == Types.LONGNVARCHAR
                        && connection.implementation.supportsLobs()))
              throw errors.error(6008);
            lastWasNull = param.isNull();
            if (lastWasNull)
              return null;
            else
              return LobFactory.createNClob(param.rawValue(), connection, errors);
        }
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        // RowId parameters are not supported, so this always throws.
        String[] args = new String[] {"CallableStatement.getRowId(int parameterIndex)"};
        // No lock is taken and no guard is checked, so this throws even on a statement that would
        // fail the guard.
        throw errors.error(6137, args);
    }

    /**
     * The argument text names the String overload, so the error identifies which form was called.
     */
    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        String[] args = new String[] {"CallableStatement.getRowId(String parameterName)"};
        throw errors.error(6137, args);
    }


    /**
     * Unlike getNClob, no sqlType check is made, so any non-null parameter is handed to
     * LobFactory.createXml.
     */
    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        synchronized (lock) {
            if (state == 4
                    || connection.implementation == null
                    || ((ServerInfo) connection.implementation).mode == 1) {
                throw errors.error(6009);
            }
            ParamValue param = getParameter(parameterIndex);
            lastWasNull = param.isNull();
            if (lastWasNull)
              return null;
            else
              return LobFactory.createXml(param.rawValue(), connection, errors);
        }
    }

    /**
     * The named form adds only the named-parameter check, and otherwise behaves like the index
     * form.
     */
    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        synchronized (lock) {
            if (state == 4
                    || connection.implementation == null
                    || ((ServerInfo) connection.implementation).mode == 1) {
                throw errors.error(6009);
            }
            if (!connection.getMetaData().supportsNamedParameters()) {
                String[] args = new String[] { "CallableStatement.getSQLXML" };
                throw errors.error(6003, args);
            }
            ParamValue param = getParameter(parameterName);
            lastWasNull = param.isNull();
            if (lastWasNull)
              return null;
            else
              return LobFactory.createXml(param.rawValue(), connection, errors);
        }
    }

    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException {
        synchronized (lock) {
            // No connection or state check is made here, and a null value throws
            // NullPointerException when it is dereferenced.
            setNCharacterStream(parameterName, value.getCharacterStream(), value.length());
        }
    }

    /**
     * Like the named form, this skips the guard, and it passes value.length() without the int cast
     * used in the setObject NClob branches.
     */
    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        synchronized (lock) {
            setNCharacterStream(parameterIndex, value.getCharacterStream(), value.length());
        }
    }

    /**
     * Throws 6137 without taking lock or checking the guard.
     */
    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException {
        String[] args = new String[] {"CallableStatement.setRowId(String parameterName, RowId x)"};
        throw errors.error(6137, args);
    }


    /**
     * Always binds with type 2009 and -1, and code 18 in both branches, whatever xmlObject holds.
     */
    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        synchronized (lock) {
            if (state == 4
                    || connection.implementation == null
                    || ((ServerInfo) connection.implementation).mode == 1) {
                throw errors.error(6009);
            }
            // A null xmlObject still binds a parameter, as null with type 2009.
            if(xmlObject != null)
            {
              Reader r = null;
              if(xmlObject instanceof SqlXmlImpl)
                r = ((SqlXmlImpl) xmlObject).getReader();
              else
                r = xmlObject.getCharacterStream();
              // The wrapper is loaded before the bind, so a failure while loading leaves the
              // parameter unbound.
              ReaderWrapper wrapper = new ReaderWrapper(r, -1L, connection, errors);
              wrapper.load();
              setParameterInternal(parameterIndex, wrapper, 18, Types.SQLXML,-1);
            }
            else
            {
              setParameterInternal(parameterIndex,null,18, Types.SQLXML,-1);
            }
        }
    }

    /**
     * Unlike the index form, this fails with 6003 on connections whose metadata does not report
     * named-parameter support, even when xmlObject is null.
     */
    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        synchronized (lock) {
            // Same guard as the index form, followed by the named-parameter check.
            if (state == 4
                    || this.connection.implementation == null
                    || ((ServerInfo) this.connection.implementation).mode == 1) {
                throw errors.error(6009);
            }
            if (!connection.getMetaData().supportsNamedParameters()) {
                String[] args = new String[] { "CallableStatement.setSQLXML" };
                throw errors.error(6003, args);
            }
            if(xmlObject != null)
            {
                Reader r = null;
                if(xmlObject instanceof SqlXmlImpl)
                    r = ((SqlXmlImpl) xmlObject).getReader();
                else
                    r = xmlObject.getCharacterStream();
                ReaderWrapper wrapper = new ReaderWrapper(r, -1L, connection, errors);
                wrapper.load();
                setParameterInternal(parameterName, wrapper, 18, Types.SQLXML,-1);
            }
            else
            {
                setParameterInternal(parameterName,null,18, Types.SQLXML,-1);
            }
        }
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        String[] args = new String[] {"CallableStatement.setRowId(int parameterIndex, RowId x)"};
        throw errors.error(6137, args);
    }

    /**
     * The check is delegated entirely to WrapperSupport with this statement as the candidate.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) {
      return WrapperSupport.isWrapperFor(iface,this);
    }


    /**
     * The cast to T is unchecked, so the result's type rests on WrapperSupport.unwrap returning an
     * object that conforms to iface.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
      Object conforming = WrapperSupport.unwrap(iface,this);
      // If no conforming object is found, this throws instead of returning null.
      if(conforming == null)
        throw new SQLException("Cannot unwrap object to class "+iface.getCanonicalName());
      else
        return (T)conforming;
    }

    private static String footprint = "$Revision: #1 $";
}
