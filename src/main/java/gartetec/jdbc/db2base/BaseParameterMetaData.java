/*
 * Answers JDBC parameter metadata from a ParamSet. Each per-parameter getter checks the 1-based
 * index through param() and returns one field of the matching descriptor. The three unsupported
 * queries, and an unwrap that fails, throw errors built by the message catalog.
 */
package gartetec.jdbc.db2base;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * The parameters of a statement as the server described them, a call's as its procedure's catalog
 * columns give them; mode and nullable are JDBC's codes.
 */
public class BaseParameterMetaData implements ParameterMetaData {

    private final ParamSet params;
    /**
     * Used only to build the not-supported errors.
     */
    private final MessageCatalog messages;

    BaseParameterMetaData(ParamSet params, MessageCatalog messages) {
        this.params = params;
        this.messages = messages;
    }

    /**
     * Maps a 1-based JDBC index to the 0-based descriptor slot, so parameter 3 reads descriptor 2.
     * An index of 0, or one above the count, throws SQLState 07009 before any descriptor is
     * touched.
     */
    private ParamDescriptor param(int param) throws SQLException {
        if (param < 1 || param > params.getCount()) {
            throw new SQLException("No parameter " + param, "07009");
        }
        return params.getDescriptor(param - 1);
    }

    /**
     * Reports the ParamSet count directly, with no index check.
     */
    public int getParameterCount() { return params.getCount(); }
    public int getParameterType(int param) throws SQLException { return param(param).sqlType; }
    public int getPrecision(int param) throws SQLException { return param(param).precision; }
    public int getScale(int param) throws SQLException { return param(param).scale; }
    public int isNullable(int param) throws SQLException { return param(param).nullable; }
    public int getParameterMode(int param) throws SQLException { return param(param).mode; }
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw messages.notSupported("unwrap"); }
    public boolean isSigned(int param) throws SQLException { throw messages.notSupported("isSigned"); }
    public String getParameterTypeName(int param) throws SQLException { throw messages.notSupported("getParameterTypeName"); }
    public String getParameterClassName(int param) throws SQLException { throw messages.notSupported("getParameterClassName"); }
}
