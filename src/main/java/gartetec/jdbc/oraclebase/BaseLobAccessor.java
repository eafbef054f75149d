/*
 * Base for values held as a LargeByteBuffer image, with a parsed value cached beside it. Here
 * every read, write and stream path fails, with error 6003 naming the operation or with
 * conversionError's 6008, so a subclass must override the paths it supports.
 */
package gartetec.jdbc.oraclebase;

import java.sql.SQLException;

import gartetec.oracleutil.LargeByteBuffer;

/**
 * A value kept as the bytes of its image (an object, a collection, XMLTYPE), parsed by its getters.
 */
public abstract class BaseLobAccessor extends BaseData {

    public LargeByteBuffer store;
    /**
     * Tells whether cachedValue holds a parsed result, so a cached null can be told from no cache.
     */
    public boolean hasCachedValue;
    public Object cachedValue;

    protected BaseLobAccessor(BaseConnection connection, int type) {
        super(connection, type);
    }

    public SQLException conversionError(ExceptionFactory exceptions) {
        return exceptions.error(6008);
    }

    public boolean isXmlType() {
        return false;
    }

    public void writeTo(ValueWriter writer) throws SQLException {
        throw connection.getExceptions().error(6003, new String[] {"writeTo"});
    }

    public void readValue(ValueReader reader) throws SQLException {
        throw connection.getExceptions().error(6003, new String[] {"readValue"});
    }

    public BaseArray openStream(int mode, ExceptionFactory exceptions) throws SQLException {
        throw conversionError(exceptions);
    }

    /**
     * Same error as openStream, but built from the statement context's exception factory instead
     * of a given one.
     */
    public BaseArray openStreamAt(int mode, StatementContext context) throws SQLException {
        throw conversionError(context.getExceptionFactory());
    }
}
