package gartetec.jdbc.oraclebase;

/**
 * How values of user-defined types map to Java classes; DEFAULT is the driver's own mapping.
 */
public class TypeMap {

    public static final TypeMap DEFAULT = new TypeMap();
}
