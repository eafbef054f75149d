package gartetec.jdbc.db2;

import java.sql.SQLException;

import gartetec.db2util.CharConverter;
import gartetec.jdbc.db2.drda.DrdaConnection;
import gartetec.jdbc.db2.drda.DrdaRequest;
import gartetec.jdbc.db2base.DescriptorValue;
import gartetec.jdbc.db2base.Value;

/**
 * The rows of a catalog reply, read field by field: describeField moves to a row (currentColumn holds
 * its index), getAttribute gives one field of it, as the subclass reshapes it.
 */
public abstract class ColumnDescriptorBase extends DB2Cursor {

    protected DB2ImplConnection implConnection;
    protected int currentColumn = -1;
    protected CharConverter encoding;
    protected ChunkHead headChunk;
    protected BlobHead headBlob;
    protected int displaySize;
    protected int scale;
    protected int sqlType;
    protected int procedureColumnType;
    protected String typeName;

    public ColumnDescriptorBase() throws SQLException {
    }

    public ColumnDescriptorBase(DrdaRequest request, DrdaConnection connection) throws SQLException {
        super(request, connection);
        implConnection = request.implConnection;
        encoding = connection.defaultConverter;
    }

    /**
     * Moves to row index (from 0); false past the last.
     */
    public boolean describeField(int index) throws SQLException {
        currentColumn = index;
        return index < request.getRowCount();
    }

    public abstract DescriptorValue getAttribute(int field, int type) throws SQLException;

    @Override
    public boolean next(int orientation) throws SQLException {
        return request != null && describeField(currentColumn + 1);
    }

    @Override
    public Value getValue(int column, int type) throws SQLException {
        return getAttribute(column, type);
    }
}
