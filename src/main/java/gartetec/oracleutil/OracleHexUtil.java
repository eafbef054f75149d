package gartetec.oracleutil;

/**
 * Bytes as hexadecimal text.
 */
public class OracleHexUtil {

    /**
     * The byte as two hexadecimal digits.
     */
    public static String toHex(byte b) {
        return String.format("%02x", b & 0xff);
    }
}
