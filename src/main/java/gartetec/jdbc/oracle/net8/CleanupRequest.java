package gartetec.jdbc.oracle.net8;

/**
 * Frees what the server keeps of the branch last finished in doubt or forgotten.
 */
public class CleanupRequest extends OracleRequest {

    public CleanupRequest() {
        super(3);
    }
}
