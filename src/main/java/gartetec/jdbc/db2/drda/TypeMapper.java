package gartetec.jdbc.db2.drda;

import java.util.Locale;

import gartetec.jdbc.db2.drda.datatypes.DrdaDataType;

/**
 * Maps the server's type names to wire types.
 */
public class TypeMapper {

    /**
     * The wire type code of a type name; an unknown name is sent as VARCHAR.
     */
    public int typeCodeFor(String typeName) {
        return find(typeName).typeCode;
    }

    public int sqlTypeFor(String typeName) {
        return find(typeName).sqlType;
    }

    private DrdaDataType find(String typeName) {
        String name = typeName.trim().toUpperCase(Locale.ROOT);
        name = name.equals("INT") ? "INTEGER" : name.equals("NUMERIC") ? "DECIMAL" : name.equals("FLOAT") ? "DOUBLE" : name;
        for (DrdaDataType type : DrdaDataType.TYPES) {
            if (type.typeName.equals(name)) {
                return type;
            }
        }
        return DrdaDataType.forSqlType(java.sql.Types.VARCHAR);
    }
}
