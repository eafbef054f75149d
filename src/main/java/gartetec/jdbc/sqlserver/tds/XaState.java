package gartetec.jdbc.sqlserver.tds;

import java.sql.SQLException;

/**
 * A session's part in a distributed transaction: begin enlists it in the branch that the server's start
 * data names, so that its SQL is that branch's work; end takes it out again.
 */
public interface XaState {

    void begin(byte[] startData) throws SQLException;

    void end() throws SQLException;
}
