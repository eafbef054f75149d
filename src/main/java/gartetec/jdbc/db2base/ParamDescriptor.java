package gartetec.jdbc.db2base;

/**
 * What the server says of one parameter. mode: 1 in, 2 in/out, 4 out; dataType is the wire type code.
 */
public class ParamDescriptor {

    public int mode = 1;
    public int dataType;
    public int precision;
    public int scale;
    public int nullable;
    public int sqlType;
    public int byteLength;
    public int length;
    public boolean defined;
}
