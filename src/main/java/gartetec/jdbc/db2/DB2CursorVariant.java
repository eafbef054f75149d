package gartetec.jdbc.db2;

import java.sql.SQLException;

import gartetec.jdbc.db2.drda.DrdaConnection;
import gartetec.jdbc.db2.drda.DrdaRequest;

/**
 * The cursor of a statement whose fetch mode is not the plain forward one; its rows are read as
 * DB2Cursor reads them.
 */
public class DB2CursorVariant extends DB2Cursor {

    public DB2CursorVariant(DrdaRequest request, DrdaConnection drdaConnection) throws SQLException {
        super(request, drdaConnection);
    }
}
