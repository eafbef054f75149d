package gartetec.jdbc.db2.drda;

/**
 * Constant tables of the wire layer.
 */
public class DrdaTables {

    public static final char[] DEFAULT_CHARS = new char[0];
    public static final byte[] DEFAULT_BYTES = new byte[0];
    /** The ASCII tens and units digits of 0 to 99. */
    public static final byte[] TENS_DIGITS = new byte[100];
    public static final byte[] UNITS_DIGITS = new byte[100];

    static {
        for (int i = 0; i < 100; i++) {
            TENS_DIGITS[i] = (byte) ('0' + i / 10);
            UNITS_DIGITS[i] = (byte) ('0' + i % 10);
        }
    }
}
