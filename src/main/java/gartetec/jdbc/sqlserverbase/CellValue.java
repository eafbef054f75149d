package gartetec.jdbc.sqlserverbase;

/**
 * A parameter of a statement: its value, JDBC type (java.sql.Types) and direction (1 input, 2 output,
 * 3 both), with the name, size, type name and TDS type it is sent with, and the scale registered for an output.
 */
public class CellValue {

    public String name;
    public int sqlType;
    public int size;
    public int scale;
    public int tdsType;
    public String typeName;
    public Object value;
    public int direction = 1;
}
