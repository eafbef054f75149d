package gartetec.jdbc.sqlserverbase;

import java.util.TreeMap;

/**
 * The connection's properties, from the URL and the caller; names are matched ignoring case.
 */
public class ConnectionProperties {

    private final TreeMap<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
