package gartetec.jdbc.db2base;

import java.util.Locale;
import java.util.Properties;

/**
 * The connection's properties, from the URL and the caller; names are matched ignoring case.
 */
public class ConnectionProperties extends Properties {

    @Override
    public String getProperty(String name) {
        return super.getProperty(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Object setProperty(String name, String value) {
        return super.setProperty(name.toLowerCase(Locale.ROOT), value);
    }
}
