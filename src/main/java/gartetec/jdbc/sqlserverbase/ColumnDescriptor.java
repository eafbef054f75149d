package gartetec.jdbc.sqlserverbase;

/**
 * A column of a result: its name and label, JDBC type and type name, and the type details the server
 * gave.
 */
public class ColumnDescriptor {

    public ColumnTypeInfo typeInfo;
    public String columnName;
    public String label;
    public int sqlType;
    public String typeName;
    public boolean nullable;
    public boolean autoIncrement;
}
