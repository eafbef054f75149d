package gartetec.oracleutil;

public class DigitWriter {

    /**
     * Writes value as width digits, zero-padded on the left, at pos; returns the position after them.
     */
    public static int writeDigits(char[] buf, int pos, int value, int width) {
        for (int i = pos + width - 1; i >= pos; i--) {
            buf[i] = (char) ('0' + value % 10);
            value /= 10;
        }
        return pos + width;
    }
}
