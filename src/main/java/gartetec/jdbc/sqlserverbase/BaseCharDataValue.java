package gartetec.jdbc.sqlserverbase;

/**
 * A character value held in a char buffer: chars holds charCount characters, at least size of them.
 */
public abstract class BaseCharDataValue extends BaseData {

    public char[] chars;
    public int charCount;

    protected BaseCharDataValue(BaseConnection connection, int type, int size) {
        super(connection, type);
        chars = new char[size];
    }

    public Object getObject() {
        return isNull ? null : new String(chars, 0, charCount);
    }
}
