package gartetec.jdbc.oracle;

import java.util.ArrayList;
import java.util.List;

/**
 * An object type: the types of its attributes in order. XMLTYPE is one with none.
 */
public class StructTypeDescriptor extends TypeDescriptor {

    public List<TypeDescriptor> fields = new ArrayList<>();

    public StructTypeDescriptor() {
        isStructured = true;
    }
}
