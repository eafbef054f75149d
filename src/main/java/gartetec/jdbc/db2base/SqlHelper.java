package gartetec.jdbc.db2base;

/**
 * A dialect's form of the JDBC escapes: keyword is d, t, ts, fn, call or oj, body what follows it.
 */
public interface SqlHelper {

    String translate(String keyword, String body);
}
