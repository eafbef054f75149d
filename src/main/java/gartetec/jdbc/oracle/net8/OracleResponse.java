package gartetec.jdbc.oracle.net8;

import gartetec.jdbc.oracle.OracleImplConnection;

/**
 * The error fields of the last XA reply: the server's error number (0 for none), its text and its SQLSTATE.
 */
public class OracleResponse {

    public int errorNumber;
    public String errorText;
    String errorDetail;

    public OracleResponse(OracleImplConnection connection) {
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
