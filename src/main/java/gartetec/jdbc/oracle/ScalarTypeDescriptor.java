package gartetec.jdbc.oracle;

/**
 * A scalar type: the internal type code of its values.
 */
public class ScalarTypeDescriptor extends TypeDescriptor {

    public int dataType;
    public int typeModifier;
}
