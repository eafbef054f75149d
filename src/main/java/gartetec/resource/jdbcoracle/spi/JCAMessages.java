package gartetec.resource.jdbcoracle.spi;

/**
 * The adapter's messages, known by number only: the bundle of their texts is not part of this program, so a
 * message is the number and its parameters.
 */
public class JCAMessages {

    public JCAMessages(String bundle) {
    }

    public String getMessage(int code, String[] params) {
        return params == null ? "[" + code + "]" : "[" + code + "] " + String.join(", ", params);
    }
}
