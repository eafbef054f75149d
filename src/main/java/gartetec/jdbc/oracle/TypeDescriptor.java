package gartetec.jdbc.oracle;

import gartetec.jdbc.oraclebase.ColumnInfo;

/**
 * A type as the server describes it: a scalar, an object type (structured) or a collection.
 */
public class TypeDescriptor extends ColumnInfo {

    public String schemaName;
    public boolean isStructured;
    public boolean isCollection;
}
