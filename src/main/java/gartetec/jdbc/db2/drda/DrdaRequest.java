/*
 * Builds a chain of DRDA commands for one statement, sends it through SessionContext and decodes
 * the reply chain into result columns, rows, update counts, output parameters and result cursors.
 * The add methods queue Command entries. endChain marks the chain ready, appending a commit under
 * auto-commit. process then sends the chain once through exchange, which writes each command and
 * its objects and then calls readReplies until the reply chain ends. Replies are matched to
 * commands by correlator, and readReplies keeps the first error and throws it only after the chain
 * is drained. The getters expose what the last chain left, and getField decodes catalog rows
 * lazily and caches them.
 */
package gartetec.jdbc.db2.drda;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import gartetec.db2util.UtilException;
import gartetec.jdbc.db2.DB2Cursor;
import gartetec.jdbc.db2.DB2ImplConnection;
import gartetec.jdbc.db2.Db2ColumnDescriptor;
import gartetec.jdbc.db2.drda.datatypes.DrdaDataType;
import gartetec.jdbc.db2base.BaseConnection;
import gartetec.jdbc.db2base.BaseData;
import gartetec.jdbc.db2base.Conversion;
import gartetec.jdbc.db2base.DescriptorValue;
import gartetec.jdbc.db2base.ParamDescriptor;
import gartetec.jdbc.db2base.ParamSet;
import gartetec.jdbc.db2base.ResultDescriptor;
import gartetec.jdbc.db2base.ValueHolder;

/**
 * A chain of commands for one statement. The add methods record the commands; process sends the chain
 * and reads the whole reply chain, and a second process on the same chain reads nothing more. A
 * command that fails ends the chain on the server, and process throws its error. Each command names
 * its section (PKGNAMCSN); SQL text follows in an SQLSTT object and parameter values in an SQLDTA
 * object: their count, each one's type code and length, then each value after its null indicator.
 */
public class DrdaRequest extends RequestBase implements CodePoints {

    /** One command of the chain. */
    static class Command {
        final int codePoint;
        final int section;
        final String sql;
        final boolean describe;
        final int row;
        final ParamSet params;

        Command(int codePoint, int section, String sql, boolean describe, int row, ParamSet params) {
            this.params = params;
            this.codePoint = codePoint;
            this.section = section;
            this.sql = sql;
            this.describe = describe;
            this.row = row;
        }
    }

    /**
     * Filled by readReplies only when an execute's replies described result sets (QRYDSC); reset
     * to 0 and null at the start of each reply chain.
     */
    public int resultCursorCount;
    public DB2Cursor[] resultCursors;
    public boolean reexecuting;
    public boolean iteratorSupported;
    public List<Object> deferredData = new ArrayList<>();
    public SectionInfo preparedSection;
    /** The columns of the catalog rows that getField reads. */
    public DataDescriptor[] descriptorFields;
    /**
     * Decoded catalog rows, built on first use by fields() from descriptorFields and rows;
     * readReplies sets it to null whenever it repoints them.
     */
    private DescriptorValue[][] fields;
    public final DB2ImplConnection implConnection;
    protected final DrdaConnection drdaConnection;
    /**
     * Captured into each Command when it is added, so setParams must come before the add calls it
     * should apply to.
     */
    protected ParamSet params;
    protected final List<Command> commands = new ArrayList<>();
    /**
     * Set by endChain and cleared by process or reset; while it is false, process sends nothing.
     */
    private boolean pending;
    private ResultDescriptor resultDescriptor;
    private DataDescriptor[] columns;
    private byte[] rows;
    /**
     * Stays -1 until an execute's SQLCARD supplies SQLERRD3; clearReplies sets it back to -1.
     */
    private int updateCount = -1;
    private int resultType;
    private int returnValue;
    /**
     * Set when process ran a describe before a re-execution; getResultType then turns its next 1
     * into a single 3.
     */
    private boolean countAfterReexecute;

    public DrdaRequest(DB2ImplConnection implConnection, DrdaConnection drdaConnection, DrdaTransport transport,
            SessionContext sessionContext, SectionInfo sectionInfo) {
        this.implConnection = implConnection;
        this.drdaConnection = drdaConnection;
        this.transport = transport;
        this.sessionContext = sessionContext;
        this.sectionInfo = sectionInfo;
        this.typeMapper = drdaConnection.typeMapper;
    }

    protected void add(int codePoint, String sql, boolean describe, int row) {
        // A request without a section gets section 0. The current params are captured now, so a
        // later setParams does not change commands already queued.
        commands.add(new Command(codePoint, sectionInfo == null ? 0 : sectionInfo.sectionNumber, sql, describe, row, params));
    }

    public void setParams(ParamSet params) {
        this.params = params;
    }

    /**
     * Drops the commands not yet sent.
     */
    public void reset() {
        commands.clear();
        pending = false;
    }

    /**
     * Forgets the prepared statement and its rows.
     */
    public void close() {
        preparedSection = null;
        // Only rows, update count and result type are cleared; columns and the result descriptor
        // stay until a later reply replaces them.
        clearReplies();
    }

    public void clearReplies() {
        rows = null;
        updateCount = -1;
        resultType = 0;
    }

    public void addPrepare(String sql, boolean describe, boolean describeOnly, boolean isQuery, boolean readOnly) {
        add(PRPSQLSTT, sql, describe, 0);
        preparedSection = sectionInfo;
    }

    public void addDescribeInput(short correlator) {
        add(DSCSQLSTT, null, true, 0);
    }

    /**
     * Closes the chain; under auto-commit a commit ends it, unless lastInChain is false.
     */
    public void endChain() {
        // Only executes and query opens count as work, so a chain of prepares and describes never
        // gets a commit and never marks uncommitted work.
        boolean work = false;
        for (Command command : commands) {
            work |= command.codePoint == EXCSQLSTT || command.codePoint == EXCSQLIMM || command.codePoint == OPNQRY;
        }
        // With auto-commit on but lastInChain false, no commit is added and the connection is
        // marked as having uncommitted work instead.
        if (work && implConnection.autoCommit && lastInChain) {
            add(RDBCMM, null, false, 0);
        } else if (work) {
            implConnection.uncommittedWork = true;
        }
        pending = true;
    }

    public void process(Conversion context) throws SQLException {
        if (!pending) {
            // The count the statement reported was the chain's last reply: nothing follows.
            if (countPending) {
                countPending = false;
                resultType = 0;
            }
            return;
        }
        pending = false;
        countAfterReexecute = false;
        try {
            // Before a re-execution with parameters, a separate one-command DSCSQLSTT chain is
            // sent and read first. describeParams thus refreshes the parameter descriptors before
            // the queued commands write their SQLDTA from them.
            if (reexecuting && params != null && params.getCount() > 0) {
                List<Command> describe = new ArrayList<>();
                describe.add(new Command(DSCSQLSTT, sectionInfo.sectionNumber, null, true, 0, params));
                exchange(describe);
                countAfterReexecute = true;
            }
            reexecuting = false;
            exchange(commands);
        } catch (UtilException e) {
            throw drdaConnection.exceptionFactory.wrap(e);
        } finally {
            // Cleared even when the exchange fails, so a later process does not send a failed
            // chain again.
            commands.clear();
        }
    }

    private void exchange(List<Command> chain) throws SQLException, UtilException {
        SessionContext out = sessionContext;
        for (int i = 0; i < chain.size(); i++) {
            Command command = chain.get(i);
            // Each command is a request DSS (format 1) with correlator i+1, so the first command
            // is 1. Its SQLSTT or SQLDTA object follows as a format-3 DSS with the same
            // correlator, which is how readReplies finds the command a reply belongs to.
            out.begin(1, i + 1, command.codePoint);
            // A commit names no section, so it carries no PKGNAMCSN.
            if (command.codePoint != RDBCMM) {
                out.writeParam(PKGNAMCSN, packageName(command.section));
            }
            if (command.describe) {
                // A describe asks for the input description (TYPSQLDA) on DSCSQLSTT and for the
                // output description (RTNSQLDA) on other commands; both take the single byte 1.
                out.writeParam(command.codePoint == DSCSQLSTT ? TYPSQLDA : RTNSQLDA, new byte[] {1});
            }
            // SQL text and parameter data exclude each other: parameters go only with an execute
            // or query open that has no SQL text and has a parameter set.
            if (command.sql != null) {
                out.begin(3, i + 1, SQLSTT);
                out.writeString(command.sql);
            } else if ((command.codePoint == EXCSQLSTT || command.codePoint == OPNQRY) && command.params != null) {
                out.begin(3, i + 1, SQLDTA);
                writeParams(out, command.params);
            }
        }
        out.send();
        // running marks this request as the one reading the connection, and the finally clears it
        // even when reading throws.
        drdaConnection.running = this;
        try {
            readReplies(chain);
        } finally {
            drdaConnection.running = null;
        }
    }

    private void readReplies(List<Command> chain) throws SQLException, UtilException {
        SQLException error = null;
        List<DataDescriptor[]> setColumns = new ArrayList<>();
        List<byte[]> setRows = new ArrayList<>();
        resultCursorCount = 0;
        resultCursors = null;
        do {
            byte[] body = transport.readObject();
            // Correlator c maps to command c-1, clamped into the chain: with 3 commands,
            // correlator 5 maps to the third command and correlator 0 to the first.
            Command command = chain.get(Math.max(0, Math.min(transport.correlator, chain.size()) - 1));
            DrdaTransport reply = new DrdaTransport(body);
            switch (transport.codePoint) {
                case SQLCARD:
                    Sqlca sqlca = Sqlca.read(reply);
                    // Only the first error is kept and the loop goes on, so the rest of the reply
                    // chain is read off the connection before the error is thrown.
                    if (sqlca.isError()) {
                        error = error == null ? sqlca.toException() : error;
                    } else if (command.codePoint == EXCSQLSTT || command.codePoint == EXCSQLIMM) {
                        updateCount = sqlca.sqlerrd[2];
                        replied(command, updateCount);
                    } else if (command.codePoint == RDBCMM) {
                        implConnection.uncommittedWork = false;
                    }
                    break;
                case SQLDARD:
                    Sqlca describeCa = Sqlca.read(reply);
                    if (describeCa.isError()) {
                        error = error == null ? describeCa.toException() : error;
                    } else if (command.codePoint == DSCSQLSTT) {
                        describeParams(command.params, readColumns(reply));
                    } else {
                        setColumns(readColumns(reply));
                    }
                    break;
                case QRYDSC:
                    // Under an execute, each QRYDSC and QRYDTA is one result set of a call and is
                    // collected in order; otherwise each replaces the single result's columns or
                    // rows.
                    if (command.codePoint == EXCSQLSTT) {
                        setColumns.add(readColumns(reply));
                    } else {
                        setColumns(readColumns(reply));
                    }
                    break;
                case OPNQRYRM:
                    resultType = 2;
                    break;
                case QRYDTA:
                    if (command.codePoint == EXCSQLSTT) {
                        setRows.add(body);
                    } else {
                        rows = body;
                    }
                    break;
                case SQLDTARD:
                    readOutputs(reply, command.params);
                    break;
                default:
                    break;
            }
        } while (!transport.chainEnded());
        // Result cursors are built only when no error was seen; set i pairs the i-th QRYDSC with
        // the i-th QRYDTA.
        if (!setColumns.isEmpty() && error == null) {
            resultCursors = new DB2Cursor[setColumns.size()];
            for (int i = 0; i < resultCursors.length; i++) {
                // descriptorFields and rows are pointed at set i, and fields is cleared, before
                // the cursor is built, so getField decodes that set afresh. After the loop they
                // are left on set 0.
                descriptorFields = setColumns.get(i);
                fields = null;
                rows = setRows.get(i);
                // A subclass whose functionId is nonzero gets Db2ColumnDescriptor cursors; the
                // others get plain DB2Cursor ones.
                resultCursors[i] = functionId() != 0 ? new Db2ColumnDescriptor(this, drdaConnection)
                        : new DB2Cursor(this, drdaConnection);
                resultCursors[i].setRows(setColumns.get(i), setRows.get(i));
            }
            descriptorFields = setColumns.get(0);
            rows = setRows.get(0);
            resultCursorCount = resultCursors.length;
        }
        // A chain that opened no cursor ends as 1; an OPNQRYRM has already set 2.
        if (resultType == 0) {
            resultType = 1;
        }
        if (error != null) {
            throw error;
        }
    }

    /**
     * An execute command's count arrived; a batch keeps it per row.
     */
    protected void replied(Command command, int count) {
    }

    /**
     * The catalog function whose rows the request's result sets hold; 0 for other results.
     */
    protected int functionId() {
        return 0;
    }

    /**
     * The values of a call's OUT and INOUT parameters (SQLDTARD): their count, then of each its
     * position, type code, length and value; then the return value after its null indicator.
     */
    private void readOutputs(DrdaTransport reply, ParamSet params) throws SQLException, UtilException {
        BaseConnection connection = (BaseConnection) implConnection.jdbcConnection;
        // The output count comes first. Each value's position counts from 1, which is why the
        // descriptor is looked up at index-1 while holders take index itself.
        for (int n = reply.readShort(); n > 0; n--) {
            int index = reply.readShort();
            DataDescriptor descriptor = new DataDescriptor();
            descriptor.dataType = DrdaDataType.forCode(reply.readByte());
            descriptor.length = reply.readInt();
            BaseData value = descriptor.dataType.readValue(this, reply, descriptor, connection);
            ParamDescriptor param = params.getDescriptor(index - 1);
            // An INOUT parameter (mode 2) writes to its kind-4 holder when one is set, else to its
            // kind-2 holder; with no holder, the value is read and dropped.
            ValueHolder holder = param.mode == 2 && params.getHolder(index, 4) != null ? params.getHolder(index, 4)
                    : params.getHolder(index, 2);
            if (holder != null) {
                holder.setValue(descriptor.dataType.sqlType, value.getObject());
            }
        }
        // A null indicator of 0 means a return value follows; any other byte leaves returnValue as
        // it was.
        returnValuePresent = reply.readByte() == 0;
        if (returnValuePresent) {
            returnValue = reply.readInt();
        }
    }

    /**
     * Field field (from 1) of catalog row row (from 0).
     */
    public DescriptorValue getField(int field, int row) throws SQLException {
        // field counts from 1 and row from 0, so getField(1, 0) is the first column of the first
        // decoded row.
        return fields()[row][field - 1];
    }

    public int getRowCount() throws SQLException {
        // With no rows it returns 0 without decoding; otherwise it decodes all rows to count them.
        return rows == null ? 0 : fields().length;
    }

    private DescriptorValue[][] fields() throws SQLException {
        // Decodes every row once, with a fresh cursor over descriptorFields and rows, copying each
        // column's object into a DescriptorValue; the result is cached until readReplies clears
        // it.
        if (fields == null) {
            List<DescriptorValue[]> list = new ArrayList<>();
            DB2Cursor cursor = new DB2Cursor(this, drdaConnection);
            cursor.setRows(descriptorFields, rows);
            while (cursor.next(0)) {
                DescriptorValue[] values = new DescriptorValue[descriptorFields.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = new DescriptorValue(((BaseData) cursor.getValue(i + 1, 0)).getObject());
                }
                list.add(values);
            }
            fields = list.toArray(new DescriptorValue[0][]);
        }
        return fields;
    }

    private byte[] packageName(int section) {
        // The name is 62 ASCII characters: the database name, the collection (NULLID when none)
        // and the package, each padded or cut to 18, then 8 spaces.
        String name = String.format("%-18.18s%-18.18s%-18.18s%-8s", implConnection.databaseName,
                implConnection.collection == null ? "NULLID" : implConnection.collection, SectionInfo.PACKAGE, "");
        byte[] bytes = new byte[66];
        // Bytes 62 and 63 stay zero, and the section number goes big-endian into the last two
        // bytes, so section 300 gives 0x01 and 0x2C.
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, 62);
        bytes[64] = (byte) (section >>> 8);
        bytes[65] = (byte) section;
        return bytes;
    }

    private void writeParams(SessionContext out, ParamSet params) throws SQLException, UtilException {
        // Parameters with no descriptor or with mode 4 are left out of SQLDTA entirely; for modes
        // 1, 4 and 2, the count written is 2.
        List<DataDescriptor> inputs = new ArrayList<>();
        for (int i = 0; i < params.getCount(); i++) {
            ParamDescriptor param = params.getDescriptor(i);
            if (param != null && param.mode != 4) {
                DataDescriptor descriptor = new DataDescriptor();
                descriptor.dataType = DrdaDataType.forCode(param.dataType);
                descriptor.length = param.byteLength;
                // An INOUT parameter sends its kind-4 holder's value when that holder exists, and
                // otherwise its kind-1 holder, like an input.
                ValueHolder inOut = param.mode == 2 ? params.getHolder(i + 1, 4) : null;
                descriptor.target = inOut != null ? inOut : params.getHolder(i + 1, 1);
                inputs.add(descriptor);
            }
        }
        // All type codes and lengths are written before any value, matching the SQLDTA layout; a
        // missing holder writes a null value.
        out.writeShort(inputs.size());
        for (DataDescriptor descriptor : inputs) {
            out.writeByte(descriptor.dataType.typeCode);
            out.writeInt(descriptor.length);
        }
        for (DataDescriptor descriptor : inputs) {
            descriptor.dataType.writeValue(this, out, descriptor,
                    descriptor.target == null ? null : descriptor.target.getData());
        }
    }

    /**
     * The columns of an SQLDARD or QRYDSC: their count, then of each the type code, length,
     * precision, scale, nullability, name, label, table and schema.
     */
    private DataDescriptor[] readColumns(DrdaTransport reply) throws SQLException, UtilException {
        // The reads follow the wire order exactly; sqlType and typeName are not on the wire but
        // come from the decoded data type.
        DataDescriptor[] columns = new DataDescriptor[reply.readShort()];
        for (int i = 0; i < columns.length; i++) {
            DataDescriptor column = columns[i] = new DataDescriptor();
            column.dataType = DrdaDataType.forCode(reply.readByte());
            column.sqlType = column.dataType.sqlType;
            column.length = reply.readInt();
            column.precision = reply.readShort();
            column.scale = reply.readShort();
            column.nullable = reply.readByte();
            column.typeName = column.dataType.typeName;
            column.name = reply.readString();
            column.label = reply.readString();
            column.tableName = reply.readString();
            column.schemaName = reply.readString();
        }
        return columns;
    }

    private void setColumns(DataDescriptor[] columns) {
        // columns and resultDescriptor are always replaced together, so they describe the same
        // result.
        this.columns = columns;
        resultDescriptor = new ResultDescriptor(columns);
    }

    /**
     * Sets the parameters' descriptors from the server's description, in place where they exist.
     */
    private void describeParams(ParamSet params, DataDescriptor[] described) {
        // Only the first min(described, parameter count) entries are updated: 3 described columns
        // and 2 parameters update 2. A missing descriptor is created in place.
        for (int i = 0; i < described.length && i < params.getCount(); i++) {
            ParamDescriptor param = params.getDescriptor(i);
            if (param == null) {
                params.setDescriptor(i, param = new ParamDescriptor());
            }
            param.dataType = described[i].dataType.typeCode;
            param.precision = described[i].precision;
            param.scale = described[i].scale;
            param.nullable = described[i].nullable;
            param.sqlType = described[i].sqlType;
            param.length = described[i].length;
            // byteLength, which writeParams sends, is also taken from the described length.
            param.byteLength = described[i].length;
            param.defined = true;
        }
    }

    public ResultDescriptor getResultDescriptor() {
        return resultDescriptor;
    }

    public DataDescriptor[] getColumns() {
        return columns;
    }

    public byte[] getRows() {
        return rows;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    /**
     * 2 when the chain opened a cursor, 1 when it ran to its end, 0 once its count was taken. After a re-execution the count of
     * the statement is reported once (3) first.
     */
    public int getResultType() {
        // The 3 is reported once: clearing the flag makes the next call return the real 1.
        if (countAfterReexecute && resultType == 1) {
            countAfterReexecute = false;
            return 3;
        }
        return resultType;
    }

    public int getReturnValue() {
        return returnValue;
    }
}
