package gartetec.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * The value of an object type (type code 23): its type's name and its attribute values.
 */
public class BaseStructData extends BaseData {

    public final String typeName;
    public final BaseData[] attributes;

    public BaseStructData(BaseConnection connection, String typeName, BaseData[] attributes) {
        super(connection, 23);
        this.typeName = typeName;
        this.attributes = attributes;
    }

    @Override
    public BaseData copy() {
        return this;
    }

    @Override
    public String getString(int maxChars, ExceptionFactory exceptions) throws SQLException {
        throw exceptions.error(6008);
    }
}
