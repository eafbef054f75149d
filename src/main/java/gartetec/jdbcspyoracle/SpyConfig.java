package gartetec.jdbcspyoracle;

import java.io.PrintWriter;
import java.util.Properties;

/**
 * The settings of the spy logging, given as spy attributes. The spy classes that write the log are not part of
 * this program, so it gives no log writer and nothing is logged.
 */
public class SpyConfig {

    public void setProperties(Properties properties) {
    }

    public PrintWriter getLogWriter() {
        return null;
    }
}
