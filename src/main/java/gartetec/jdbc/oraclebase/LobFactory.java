/*
 * Both methods cast the returned value to BaseData, read its text with getString(-1, errors) and
 * wrap that text; a value of another class fails with ClassCastException.
 */
package gartetec.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * Makes the SQLXML and NClob objects of a returned value.
 */
public class LobFactory {

    public static SqlXmlImpl createXml(Object value, BaseConnection connection, ExceptionFactory errors)
            throws SQLException {
        return new SqlXmlImpl(((BaseData) value).getString(-1, errors), errors);
    }

    public static NClobImpl createNClob(Object value, BaseConnection connection, ExceptionFactory errors)
            throws SQLException {
        return new NClobImpl(((BaseData) value).getString(-1, errors), connection, errors);
    }
}
