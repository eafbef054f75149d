package gartetec.jdbc.sqlserver.tds;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;

import gartetec.jdbc.sqlserver.CursorBuffer;
import gartetec.jdbc.sqlserver.SQLServerImplConnection;
import gartetec.jdbc.sqlserver.SessionState;
import gartetec.jdbc.sqlserver.TdsColumn;
import gartetec.jdbc.sqlserver.TdsTypeInfo;
import gartetec.jdbc.sqlserverbase.BaseStatement;
import gartetec.jdbc.sqlserverbase.BaseWarnings;
import gartetec.jdbc.sqlserverbase.ColumnDescriptor;
import gartetec.jdbc.sqlserverbase.ResultMetadata;
import gartetec.sqlserverutil.UtilException;

/**
 * One request and the reading of its reply. setStatement (or execute) sends the request that the
 * subclass writes; the reply is a stream of tokens, read one result at a time:
 * - COLMETADATA 0x81: uint16 column count; per column uint32 user type, uint16 flags (bit 0x0001
 *   nullable, 0x0010 identity), the type byte and its type info, the name as B_VARCHAR. Rows follow.
 * - ROW 0xD1: the values of the columns in order; NBCROW 0xD2: a bitmap of the NULL columns (bit
 *   i &amp; 7 of byte i &gt;&gt; 3), then the other values.
 * - DONE 0xFD, DONEPROC 0xFE, DONEINPROC 0xFF: uint16 status (0x01 more follows, 0x02 error, 0x10
 *   count valid), uint16 command, uint64 row count. A DONE or DONEPROC without 0x01 ends the reply.
 * - RETURNSTATUS 0x79: int32, the procedure's return status. RETURNVALUE 0xAC: uint16 ordinal, the
 *   name as B_VARCHAR, status byte, uint32 user type, uint16 flags, the type info and the value of an
 *   output parameter, in the order of the output parameters sent. The DONEPROC after them is state 1.
 * - ERROR, INFO and ENVCHANGE as TdsConnection reads them.
 * States: 0 no more results, 1 output parameters, 2 rows, 3 an update count.
 * cancel sends an attention (TdsExecRequest); the reply is then read to its end as usual, and the
 * statement reports the cancel.
 * Values are read when asked for: getColumn reads the row up to the column, nextRow skips what is left.
 */
public abstract class TdsSession {

    static final int SQL_BATCH = 0x01;
    static final int RPC = 0x03;
    static final int COLMETADATA = 0x81;
    static final int ROW = 0xD1;
    static final int NBCROW = 0xD2;
    static final int DONE = 0xFD;
    static final int DONEPROC = 0xFE;
    static final int DONEINPROC = 0xFF;
    static final int RETURNSTATUS = 0x79;
    static final int RETURNVALUE = 0xAC;

    public boolean moreResults;
    public boolean active;
    public boolean dbccCommand;
    public boolean metadataAvailable;
    public final TdsConnection tdsConnection;
    public final CursorBuffer dataBuffer;
    public final TdsContext context;
    public TdsWriter writer;
    public TdsColumn[] columns;
    public int currentColumn;
    public byte[] nullBitmap;
    protected final SessionState sessionState;
    protected final TdsTypeInfo typeInfo;

    int state;
    int updateCount = -1;
    boolean inRows;
    boolean replyDone = true;
    SQLException error;
    ResultMetadata metadata;
    int returnStatus;
    boolean outputs;

    /**
     * The sessions enlisted in distributed transactions, by session id.
     */
    public static final java.util.Map<Long, TdsSession> sessionCache = new java.util.concurrent.ConcurrentHashMap<>();

    protected TdsSession(TdsConnection tdsConnection, SessionState sessionState, TdsTypeInfo typeInfo) {
        this.tdsConnection = tdsConnection;
        this.sessionState = sessionState;
        this.typeInfo = typeInfo;
        dataBuffer = tdsConnection.buffer;
        context = tdsConnection.context;
    }

    /**
     * Writes the request into writer and returns its message type.
     */
    protected abstract int writeRequest(BaseStatement statement) throws SQLException;

    /**
     * Sends the request for the statement (null for the driver's own requests). A reply that another
     * request of the session has not read to its end is read and dropped first.
     */
    public void setStatement(BaseStatement statement) throws SQLException {
        BaseWarnings warnings = new BaseWarnings();
        if (sessionState.activeRequest != null) {
            sessionState.activeRequest.finish(warnings);
        }
        writer = new TdsWriter();
        int type = writeRequest(statement);
        try {
            tdsConnection.sendMessage(type, writer.toByteArray());
        } catch (IOException e) {
            throw tdsConnection.exceptions.wrapIOException(e);
        }
        sessionState.activeRequest = this;
        replyDone = false;
        moreResults = false;
        outputs = false;
        inRows = false;
        state = 0;
        updateCount = -1;
        error = null;
    }

    public void execute(BaseStatement statement, BaseWarnings warnings) throws SQLException {
        setStatement(statement);
    }

    /**
     * Moves to the next result. Mode 3 reads the reply to its end; mode 1 stops at the next rows, update
     * count or end. Mode 5 reads through the update counts to the last one and, if rows follow it (the
     * identity of an INSERT), stops on their first row while it reports the count. An error the server
     * reported for a statement is thrown when its DONE is read.
     */
    public void readResults(int mode, BaseWarnings warnings) throws SQLException {
        try {
            if (inRows) {
                finishRows(warnings);
            }
            state = 0;
            updateCount = -1;
            int count = -1;
            while (!replyDone) {
                if (readToken(tdsConnection.buffer.readUnsignedByte(), warnings) && mode != 3) {
                    if (mode != 5 || state == 1 || state == 2 && count < 0) {
                        return;
                    } else if (state == 2) {
                        nextRow(warnings);
                        break;
                    }
                    count = updateCount;
                }
            }
            if (count >= 0) {
                state = 3;
                updateCount = count;
            }
        } catch (UtilException e) {
            throw fail(e);
        }
    }

    private SQLException fail(UtilException e) {
        replyDone = true;
        sessionState.activeRequest = null;
        return tdsConnection.exceptions.toSQLException(e);
    }

    /**
     * Reads a token other than a row; true when it starts a result.
     */
    private boolean readToken(int token, BaseWarnings warnings) throws UtilException, SQLException {
        switch (token) {
        case COLMETADATA:
            readColumns();
            state = 2;
            inRows = true;
            return true;
        case DONE:
        case DONEPROC:
        case DONEINPROC:
            return readDone(token, true);
        case RETURNSTATUS:
            returnStatus = dataBuffer.readInt();
            outputs = true;
            return false;
        case RETURNVALUE: {
            dataBuffer.readUnsignedShort();
            dataBuffer.readUnicode(false);
            dataBuffer.readUnsignedByte();
            dataBuffer.readInt();
            dataBuffer.readUnsignedShort();
            TdsColumnMeta meta = readType(dataBuffer);
            TdsColumn column = new TdsColumn(meta, context.connection.createData(
                    meta.dataType, meta));
            column.transfer.readData(this);
            outputValue(column.value.getObject());
            outputs = true;
            return false;
        }
        default:
            SQLException message = tdsConnection.processToken(token);
            if (message instanceof SQLWarning) {
                warnings.add((SQLWarning) message);
            } else if (message != null) {
                if (error == null) {
                    error = message;
                } else {
                    error.setNextException(message);
                }
            }
            return false;
        }
    }

    /**
     * A DONE token; counted is false for the one that ends rows. Throws the error of its statement.
     */
    private boolean readDone(int token, boolean counted) throws UtilException, SQLException {
        int status = dataBuffer.readUnsignedShort();
        dataBuffer.readUnsignedShort();
        long count = dataBuffer.readLong();
        if ((status & 0x01) == 0 && token != DONEINPROC) {
            replyDone = true;
            if (sessionState.activeRequest == this) {
                sessionState.activeRequest = null;
            }
        }
        if (error != null) {
            SQLException thrown = error;
            error = null;
            throw thrown;
        }
        if (counted && (status & 0x12) == 0x10) {
            state = 3;
            updateCount = (int) count;
            return true;
        }
        if (token == DONEPROC && outputs) {
            outputs = false;
            state = 1;
            return true;
        }
        return false;
    }

    /**
     * Takes the value of the next output parameter.
     */
    protected void outputValue(Object value) {
    }

    private void readColumns() throws UtilException, SQLException {
        CursorBuffer buffer = dataBuffer;
        int count = buffer.readUnsignedShort();
        SQLServerImplConnection connection = (SQLServerImplConnection) context.connection;
        columns = new TdsColumn[count];
        metadata = new ResultMetadata(count);
        for (int i = 0; i < count; i++) {
            buffer.readInt();
            int flags = buffer.readUnsignedShort();
            TdsColumnMeta meta = readType(buffer);
            ColumnDescriptor descriptor = metadata.getColumn(i + 1);
            descriptor.columnName = buffer.readUnicode(false);
            descriptor.label = descriptor.columnName;
            descriptor.typeInfo = meta;
            descriptor.sqlType = meta.jdbcType;
            descriptor.typeName = meta.typeName;
            descriptor.nullable = (flags & 1) != 0;
            descriptor.autoIncrement = (flags & 0x10) != 0;
            columns[i] = new TdsColumn(meta, connection.createData(meta.dataType, meta));
        }
        currentColumn = count;
        nullBitmap = new byte[(count + 7) / 8];
        metadataAvailable = true;
    }

    private static void set(TdsColumnMeta meta, int dataType, int jdbcType, String typeName, int precision) {
        meta.dataType = dataType;
        meta.jdbcType = jdbcType;
        meta.typeName = typeName;
        meta.precision = precision;
    }

    /**
     * A type byte and its type info.
     */
    TdsColumnMeta readType(CursorBuffer buffer) throws UtilException, SQLException {
        TdsColumnMeta meta = new TdsColumnMeta();
        meta.tdsType = buffer.readUnsignedByte();
        switch (meta.tdsType) {
        case 0x26:
            meta.maxLength = buffer.readUnsignedByte();
            switch (meta.maxLength) {
            case 1:
                set(meta, 55, Types.TINYINT, "tinyint", 3);
                break;
            case 2:
                set(meta, 57, Types.SMALLINT, "smallint", 5);
                break;
            case 4:
                set(meta, 51, Types.INTEGER, "int", 10);
                break;
            default:
                set(meta, 59, Types.BIGINT, "bigint", 19);
            }
            break;
        case 0x68:
            meta.maxLength = buffer.readUnsignedByte();
            set(meta, 71, Types.BIT, "bit", 1);
            break;
        case 0x6D:
            meta.maxLength = buffer.readUnsignedByte();
            if (meta.maxLength == 4) {
                set(meta, 61, Types.REAL, "real", 24);
            } else {
                set(meta, 63, Types.DOUBLE, "float", 53);
            }
            break;
        case 0x6E:
            meta.maxLength = buffer.readUnsignedByte();
            meta.scale = 4;
            if (meta.maxLength == 4) {
                set(meta, 65, Types.DECIMAL, "smallmoney", 10);
            } else {
                set(meta, 67, Types.DECIMAL, "money", 19);
            }
            break;
        case 0x6A:
        case 0x6C:
            meta.maxLength = buffer.readUnsignedByte();
            set(meta, 159, meta.tdsType == 0x6A ? Types.DECIMAL : Types.NUMERIC,
                    meta.tdsType == 0x6A ? "decimal" : "numeric", buffer.readUnsignedByte());
            meta.scale = buffer.readUnsignedByte();
            break;
        case 0x24:
            meta.maxLength = buffer.readUnsignedByte();
            set(meta, 151, Types.CHAR, "uniqueidentifier", 36);
            break;
        case 0x28:
            set(meta, 162, Types.DATE, "date", 10);
            break;
        case 0x29:
            meta.scale = buffer.readUnsignedByte();
            set(meta, 161, Types.TIME, "time", meta.scale == 0 ? 8 : 9 + meta.scale);
            break;
        case 0x2A:
            meta.scale = buffer.readUnsignedByte();
            set(meta, 166, Types.TIMESTAMP, "datetime2", meta.scale == 0 ? 19 : 20 + meta.scale);
            break;
        case 0x2B:
            meta.scale = buffer.readUnsignedByte();
            set(meta, 168, Types.TIMESTAMP_WITH_TIMEZONE, "datetimeoffset", meta.scale == 0 ? 26 : 27 + meta.scale);
            break;
        case 0x6F:
            meta.maxLength = buffer.readUnsignedByte();
            if (meta.maxLength == 4) {
                set(meta, 153, Types.TIMESTAMP, "smalldatetime", 16);
            } else {
                set(meta, 152, Types.TIMESTAMP, "datetime", 23);
                meta.scale = 3;
            }
            break;
        case 0xA7:
        case 0xAF:
        case 0xE7:
        case 0xEF: {
            meta.maxLength = buffer.readUnsignedShort();
            byte[] collation = new byte[5];
            buffer.readBytes(collation, 0, 5);
            boolean unicode = meta.tdsType == 0xE7 || meta.tdsType == 0xEF;
            meta.collation = unicode ? context.defaultCharsetConverter
                    : context.getCharsetConverter(context.decodeCollation(collation));
            String name = (unicode ? "n" : "") + (meta.tdsType == 0xA7 || meta.tdsType == 0xE7 ? "varchar" : "char");
            if (meta.maxLength == 0xFFFF) {
                set(meta, 76, unicode ? Types.NVARCHAR : Types.VARCHAR, name, unicode ? 1073741823 : Integer.MAX_VALUE);
            } else if (unicode) {
                set(meta, meta.tdsType == 0xE7 ? 69 : 70, meta.tdsType == 0xE7 ? Types.NVARCHAR : Types.NCHAR, name,
                        meta.maxLength / 2);
            } else {
                set(meta, meta.tdsType == 0xA7 ? 53 : 54, meta.tdsType == 0xA7 ? Types.VARCHAR : Types.CHAR, name,
                        meta.maxLength);
            }
            break;
        }
        case 0xA5:
        case 0xAD:
            meta.maxLength = buffer.readUnsignedShort();
            set(meta, meta.tdsType == 0xA5 ? 164 : 163, meta.tdsType == 0xA5 ? Types.VARBINARY : Types.BINARY,
                    meta.tdsType == 0xA5 ? "varbinary" : "binary", meta.maxLength);
            break;
        case 0x62:
            meta.maxLength = buffer.readInt();
            set(meta, 169, Types.OTHER, "sql_variant", 8000);
            break;
        default:
            throw tdsConnection.exceptions.wrapIOException(new java.net.ProtocolException("unknown type " + meta.tdsType));
        }
        return meta;
    }

    /**
     * The state of the current result; state 1 is reported once, as the output parameters end the reply.
     */
    public int getState() {
        if (state == 1) {
            state = 0;
            return 1;
        }
        return state;
    }

    public int getUpdateCount() {
        return state == 3 ? updateCount : -1;
    }

    public ResultMetadata getMetadata() {
        return metadata;
    }

    private boolean isNullColumn(int column) {
        return (nullBitmap[column >> 3] & (1 << (column & 7))) != 0;
    }

    /**
     * Moves to the next row of the current result, passing over the values of this row that were not
     * read; false once the rows end.
     */
    public boolean nextRow(BaseWarnings warnings) throws SQLException {
        try {
            while (inRows) {
                for (; currentColumn < columns.length; currentColumn++) {
                    if (!isNullColumn(currentColumn)) {
                        columns[currentColumn].transfer.skipData(this);
                    }
                }
                int token = dataBuffer.readUnsignedByte();
                if (token == ROW || token == NBCROW) {
                    java.util.Arrays.fill(nullBitmap, (byte) 0);
                    if (token == NBCROW) {
                        dataBuffer.readBytes(nullBitmap, 0, nullBitmap.length);
                    }
                    currentColumn = 0;
                    return true;
                }
                if (token == DONE || token == DONEPROC || token == DONEINPROC) {
                    inRows = false;
                    readDone(token, false);
                } else {
                    readToken(token, warnings);
                }
            }
            return false;
        } catch (UtilException e) {
            throw fail(e);
        }
    }

    /**
     * The column (1-based) of the current row, its value read.
     */
    public TdsColumn getColumn(int column, int requestedType) throws SQLException {
        for (; currentColumn < column; currentColumn++) {
            if (isNullColumn(currentColumn)) {
                columns[currentColumn].value.setNull();
            } else {
                columns[currentColumn].transfer.readData(this);
            }
        }
        return columns[column - 1];
    }

    public void finishRows(BaseWarnings warnings) throws SQLException {
        while (nextRow(warnings)) {
        }
    }

    /**
     * Ends the current result: its rows are no longer read.
     */
    public void endResult() {
        inRows = false;
    }

    /**
     * Reads the rest of the reply and drops it; errors in it are logged, not thrown.
     */
    public void finish(BaseWarnings warnings) throws SQLException {
        while (!replyDone) {
            try {
                readResults(3, warnings);
            } catch (SQLException e) {
                context.getErrorLog().record(e);
                if (e.getSQLState() != null && e.getSQLState().startsWith("08")) {
                    throw e;
                }
            }
        }
    }

    /**
     * Frees the rows; the metadata stays readable.
     */
    public void release() {
        columns = null;
        inRows = false;
    }

    /**
     * Closes what the request holds on the server.
     */
    public void closeOnServer(BaseWarnings warnings) throws SQLException {
        active = false;
    }

    /**
     * Interrupts the request while its reply is read: an attention goes to the server, and moreResults
     * tells the statement that its request was cancelled.
     */
    public void cancel() throws SQLException {
        synchronized (tdsConnection) {
            if (replyDone) {
                return;
            }
            moreResults = true;
        }
        new TdsExecRequest(tdsConnection, sessionState, typeInfo).setStatement(null);
    }

    /**
     * Reads the next update count into count[0], passing over rows; true when the reply has no more.
     */
    public boolean nextUpdateCount(int[] count, BaseWarnings warnings) throws SQLException {
        while (true) {
            readResults(1, warnings);
            if (state == 3) {
                count[0] = updateCount;
                return false;
            } else if (state == 0) {
                return true;
            }
        }
    }

    public boolean supportsStreaming() {
        return true;
    }
}
