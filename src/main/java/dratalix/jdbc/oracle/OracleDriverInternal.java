/*
 * Package-private BaseDriver subclass whose parent-logger lookup swallows exceptions, plus a
 * static helper that passes any BaseDriver instance to BaseDriver.registerDriver.
 */
package dratalix.jdbc.oracle;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import gartetec.jdbc.oraclebase.BaseDriver;

class OracleDriverInternal extends BaseDriver {
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Any failure yields null instead of SQLFeatureNotSupportedException.
        try {
            return super.getParentLogger();
        }
        catch (Exception e) {
            return null;
        }
    }
    
    public static void register(final BaseDriver bd) {
        BaseDriver.registerDriver(bd);
    }

}
