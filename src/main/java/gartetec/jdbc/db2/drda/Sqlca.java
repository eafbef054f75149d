package gartetec.jdbc.db2.drda;

import java.sql.SQLException;
import java.sql.SQLWarning;

import gartetec.db2util.UtilException;

/**
 * The SQL communications area of a reply (SQLCARD): a null indicator (0xFF: no SQLCA, all went
 * well), SQLCODE, SQLSTATE (5 bytes), SQLERRPROC (8 bytes), the six SQLERRD words (SQLERRD3 is the
 * update count) and the message. A negative SQLCODE is an error, a positive one a warning.
 */
public class Sqlca {

    public int sqlcode;
    public String sqlstate = "00000";
    public final int[] sqlerrd = new int[6];
    public String message = "";

    public static Sqlca read(DrdaTransport transport) throws UtilException {
        Sqlca sqlca = new Sqlca();
        if (transport.readByte() == 0xFF) {
            return sqlca;
        }
        sqlca.sqlcode = transport.readInt();
        sqlca.sqlstate = new String(transport.readBytes(5), java.nio.charset.StandardCharsets.US_ASCII);
        transport.readBytes(8);
        for (int i = 0; i < 6; i++) {
            sqlca.sqlerrd[i] = transport.readInt();
        }
        sqlca.message = transport.readString();
        return sqlca;
    }

    public boolean isError() {
        return sqlcode < 0;
    }

    public SQLException toException() {
        return sqlcode < 0 ? new SQLException(message, sqlstate, sqlcode) : new SQLWarning(message, sqlstate, sqlcode);
    }
}
