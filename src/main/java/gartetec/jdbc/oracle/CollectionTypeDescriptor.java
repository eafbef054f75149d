package gartetec.jdbc.oracle;

/**
 * A VARRAY or nested table type: the type of its elements.
 */
public class CollectionTypeDescriptor extends TypeDescriptor {

    public TypeDescriptor elementType;

    public CollectionTypeDescriptor() {
        isCollection = true;
    }
}
