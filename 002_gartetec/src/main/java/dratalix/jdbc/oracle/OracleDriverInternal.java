package dratalix.jdbc.oracle;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import dratalix.jdbc.common.DriverUtil;

import gartetec.jdbc.oraclebase.BaseDriver;

class OracleDriverInternal extends BaseDriver {
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        try {
            return (Logger)DriverUtil.invokeMethod(this, "getParentLogger", null);
        }
        catch (Exception e) {
            return null;
        }
    }
    
    public static void register(final BaseDriver bd) {
        BaseDriver.registerDriver(bd);
    }

}
