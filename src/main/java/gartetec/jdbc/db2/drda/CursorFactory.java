package gartetec.jdbc.db2.drda;

import java.sql.SQLException;

import gartetec.jdbc.db2.DB2Cursor;

/**
 * Makes the cursors over the rows of a request.
 */
public class CursorFactory {

    private final DrdaConnection connection;

    CursorFactory(DrdaConnection connection) {
        this.connection = connection;
    }

    public <T extends DB2Cursor> T create(Class<T> kind, DrdaRequest request) throws SQLException {
        return kind.cast(new DB2Cursor(request, connection));
    }
}
