package gartetec.jdbc.oracle;

import gartetec.jdbc.oraclebase.BaseConnection;
import gartetec.jdbc.oraclebase.BaseData;
import gartetec.jdbc.oraclebase.BaseStructData;

/**
 * The value of an object type: its attribute values.
 */
public class StructValue extends BaseStructData {

    public StructValue(StructTypeDescriptor type, boolean isNull, BaseConnection connection) {
        super(connection, type.typeName, new BaseData[type.fields.size()]);
        this.isNull = isNull;
    }
}
