package gartetec.oracleutil;

/**
 * Checks of what the code takes for granted; like Java's assert, they fail only when assertions are enabled.
 */
public final class Assertions {

    private Assertions() {
    }

    public static void check(String message, boolean condition) {
        assert condition : message;
    }
}
