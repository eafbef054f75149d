package gartetec.sqlserverutil;

/**
 * The JDBC version that the Java runtime provides.
 */
public class VersionUtil {

    public static double jdbcVersion() {
        return 4.2;
    }
}
