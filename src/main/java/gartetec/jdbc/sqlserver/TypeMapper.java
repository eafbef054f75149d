/*
 * Converts the ODBC type code a catalog procedure reports into a JDBC type code. The lowercased
 * type name is checked first, so datetimeoffset and sql_variant map by name whatever their code; a
 * few codes are remapped and the rest pass through.
 */
package gartetec.jdbc.sqlserver;

import java.sql.Types;

/**
 * Maps the ODBC type a catalog procedure reports, with the type's name, to the JDBC type.
 */
public final class TypeMapper {

    private TypeMapper() {
    }

    public static short mapType(short odbcType, String typeName, SQLServerImplConnection connection) {
        // A null name becomes empty, which matches neither prefix, so the code alone decides.
        String name = typeName == null ? "" : typeName.toLowerCase();
        if (name.startsWith("datetimeoffset")) {
            return (short) Types.TIMESTAMP_WITH_TIMEZONE;
        }
        if (name.startsWith("sql_variant")) {
            return (short) Types.OTHER;
        }
        switch (odbcType) {
        case -8:
            return (short) Types.NCHAR;
        case -10:
            return (short) Types.LONGNVARCHAR;
        case -11:
            return (short) Types.CHAR;
        case -152:
            return connection.extendedTypeCode;
        default:
            return odbcType;
        }
    }
}
