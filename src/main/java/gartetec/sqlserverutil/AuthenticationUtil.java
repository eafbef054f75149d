package gartetec.sqlserverutil;

/**
 * Who a connection authenticates as when the program names no user.
 */
public class AuthenticationUtil {

    /**
     * The user the operating system runs the program as: the one integrated authentication presents.
     */
    public static String anonymousUser() {
        return System.getProperty("user.name");
    }
}
