package gartetec.jdbc.oraclebase;

/**
 * The driver's message catalog. Its texts are not in the program: errors carry their numbers.
 */
public class BaseLocalMessages {
}
