package gartetec.jdbc.db2;

import gartetec.jdbc.db2base.SqlHelper;

/**
 * The DB2 form of the JDBC escapes: {d '...'} is DATE('...'), {t} TIME, {ts} TIMESTAMP, {call p}
 * CALL p, and {fn f(...)} and {oj ...} their bodies.
 */
public class DB2SqlHelper implements SqlHelper {

    public DB2SqlHelper(DB2ImplConnection connection) {
    }

    public String translate(String keyword, String body) {
        switch (keyword) {
            case "d": return "DATE(" + body + ")";
            case "t": return "TIME(" + body + ")";
            case "ts": return "TIMESTAMP(" + body + ")";
            case "call": return "CALL " + body;
            case "?=call": return "? = CALL " + body;
            default: return body;
        }
    }
}
