/*
 * Holds a character value of any length in a LargeCharBuffer and encodes text for it, with the
 * type code chosen by each subclass. Writing to and reading from parameters are refused with error
 * 6003 naming the method.
 */
package gartetec.jdbc.oraclebase;

import java.sql.SQLException;

import gartetec.oracleutil.CharsetConverter;

/**
 * A character value of any length (LONG).
 */
public abstract class CharacterStreamData extends BaseData {

    public LargeCharBuffer charBuffer;
    public boolean hasConvertedValue;
    public Object convertedValue;

    protected CharacterStreamData(BaseConnection connection, int type) {
        super(connection, type);
    }

    /**
     * Always true at this level.
     */
    public boolean hasCharacterLimit() {
        return true;
    }

    /**
     * The text in the converter's charset; in the connection's database charset without one.
     */
    public byte[] stringToBytes(String text, CharsetConverter converter, ExceptionFactory exceptions) {
        // A null converter selects the connection's database converter.
        CharsetConverter c = converter != null ? converter
                : connection.implementation.databaseConverter;
        return c.encode(text);
    }

    public void writeTo(ParameterWriter writer) throws SQLException {
        throw connection.getExceptions().error(6003, new String[] {"writeTo"});
    }

    public void readFrom(ParameterReader reader) throws SQLException {
        throw connection.getExceptions().error(6003, new String[] {"readFrom"});
    }
}
