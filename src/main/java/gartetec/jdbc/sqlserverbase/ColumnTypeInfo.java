package gartetec.jdbc.sqlserverbase;

import java.util.Properties;

import gartetec.sqlserverutil.CharsetConverter;

/**
 * The type details of a column that a value is built for.
 */
public interface ColumnTypeInfo {

    int getLength();

    int getScale();

    int getPrecision();

    CharsetConverter getCharsetConverter(Properties properties);
}
