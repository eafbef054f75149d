package gartetec.jdbc.sqlserverbase;

/**
 * The clock the driver times its work with.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
