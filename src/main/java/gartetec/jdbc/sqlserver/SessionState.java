package gartetec.jdbc.sqlserver;

import gartetec.jdbc.sqlserver.tds.TdsSession;

/**
 * The state of the session that requests share: the request whose reply is still being read.
 */
public class SessionState {

    public TdsSession activeRequest;

    /**
     * Called once a statement's results are closed: no reply is pending any more.
     */
    public void reset() {
        activeRequest = null;
    }
}
