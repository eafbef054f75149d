package gartetec.resource.jdbcoracle.spi;

import java.util.Objects;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * The user and password that an application asks a connection for; two are equal when both are.
 */
public class JCAConnectionRequestInfo implements ConnectionRequestInfo {

    final String user;
    final String password;

    public JCAConnectionRequestInfo(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public boolean equals(Object other) {
        return other instanceof JCAConnectionRequestInfo && Objects.equals(user, ((JCAConnectionRequestInfo) other).user)
                && Objects.equals(password, ((JCAConnectionRequestInfo) other).password);
    }

    public int hashCode() {
        return Objects.hash(user, password);
    }
}
