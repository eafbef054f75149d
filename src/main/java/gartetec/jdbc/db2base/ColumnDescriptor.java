package gartetec.jdbc.db2base;

/**
 * What the server says of one result column.
 */
public class ColumnDescriptor {

    public String name;
    public String label;
    public String tableName;
    public String schemaName;
    public String typeName;
    public int sqlType;
    public int precision;
    public int scale;
    public int nullable;
    public boolean readOnly;
}
