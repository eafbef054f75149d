package gartetec.jdbc.db2base;

/**
 * The conversion an application asked for when it reads a value; the getters take it last. The
 * values of this driver need none beyond their type.
 */
public class Conversion {
}
