package gartetec.jdbc.db2;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import gartetec.db2util.CharConverter;
import gartetec.jdbc.db2.data.DB2DataDateTime;
import gartetec.jdbc.db2.data.DB2DataUcs2Stream;
import gartetec.jdbc.db2.data.TimestampData;
import gartetec.jdbc.db2.drda.DrdaConnection;
import gartetec.jdbc.db2.drda.DrdaRequest;
import gartetec.jdbc.db2.drda.SessionContext;
import gartetec.jdbc.db2.drda.datatypes.DrdaDataType;
import gartetec.jdbc.db2base.BaseConnection;
import gartetec.jdbc.db2base.BaseConnection2;
import gartetec.jdbc.db2base.BaseData;
import gartetec.jdbc.db2base.BaseStatement;
import gartetec.jdbc.db2base.ConnectionProperties;
import gartetec.jdbc.db2base.DescriptorValue;
import gartetec.jdbc.db2base.ParamDescriptor;
import gartetec.jdbc.db2base.ParamSet;
import gartetec.jdbc.db2base.SqlQuery;

/**
 * The DB2 side of a connection: the session with the server and the settings its statements follow.
 * Under auto-commit each chain that runs a statement ends with a commit.
 */
public class DB2ImplConnection extends BaseConnection2 {

    public DrdaConnection drdaConnection;
    /** 0: a query's columns are given the table and schema named in its SQL. */
    public int tableNameMode;
    /** 1: labels are set to the names; 2: names to the labels. */
    public int columnNameMode;
    public Object statementOptions;
    public boolean autoCommit = true;
    public boolean uncommittedWork;
    public boolean autoCloseCursors = true;
    public boolean continueOnBatchError;
    public int batchId;
    /** "false" keeps tabs and line breaks in the SQL sent. */
    public String whitespaceOption;
    public String databaseName;
    public String collection;
    public String currentPath;
    public String currentSchema;
    public Collection<DB2StatementImpl> openStatements = new ArrayList<>();
    public DrdaRequest pendingRequest;
    public ParamSet pendingParams;
    public SessionContext sessionContext;
    public boolean mapTimestampTzToTimestamp;
    /** False while an XA branch is started on the connection and not ended. */
    public boolean xaEnded = true;
    public int xaRequestCount;
    /** The resource manager, from the server's connect reply: server name, instance and location. */
    public String rmName;
    public String rmInstance;
    public String rmLocation;
    public final BaseConnection baseConnection;
    /** Catalog rows of servers that keep their catalog another way; keys rules from the catalog. */
    public boolean alternateCatalog;
    public boolean keyRulesFromCatalog;
    public CharConverter identifierEncoding;
    /** The server's family: 3 and 8 have catalogs of their own, others the common one. */
    public int serverPlatform;
    public int targetPlatform;
    public int serverVersionMajor;
    public int serverVersionMinor;

    public DB2ImplConnection(ConnectionProperties properties, BaseConnection baseConnection) throws SQLException {
        this.baseConnection = baseConnection;
        int port;
        try {
            port = Integer.parseInt(properties.getProperty("portNumber"));
        } catch (NumberFormatException e) {
            throw new SQLException("Bad port in the URL " + properties.getProperty("URL"), "08001");
        }
        databaseName = properties.getProperty("DatabaseName");
        collection = properties.getProperty("CollectionId");
        String user = properties.getProperty("user");
        currentSchema = user == null ? null : user.toUpperCase();
        whitespaceOption = properties.getProperty("StripNewlines", "true");
        drdaConnection = new DrdaConnection(properties.getProperty("serverName"), port, messages);
        drdaConnection.options.timestampAsObject = "true".equalsIgnoreCase(properties.getProperty("FetchTSWTZasTimestamp"));
        drdaConnection.holdCursorsSupported = !"false".equalsIgnoreCase(properties.getProperty("WithHoldCursors"));
        try {
            drdaConnection.connect(databaseName, user, properties.getProperty("password"));
        } catch (SQLException e) {
            drdaConnection.close();
            throw e;
        }
        sessionContext = drdaConnection.sessionContext;
        rmName = drdaConnection.serverName;
        rmInstance = drdaConnection.instanceName;
        rmLocation = databaseName;
        identifierEncoding = drdaConnection.defaultConverter;
        serverPlatform = drdaConnection.serverType;
        targetPlatform = drdaConnection.serverType;
        serverVersionMajor = drdaConnection.serverVersion;
        serverVersionMinor = drdaConnection.serverRelease;
    }

    /**
     * The server has no catalogs above its schemas: catalog columns are NULL.
     */
    public boolean omitsCatalog() {
        return true;
    }

    public boolean omitsParameterCatalog() {
        return true;
    }

    @Override
    public void prepareCall(BaseStatement statement, SqlQuery query) {
        DB2StatementImpl call = (DB2StatementImpl) statement;
        call.procedureName = query.getProcedureName();
        call.hasReturnValue = query.hasReturnValue();
        call.returnValueSql = query.getSqlWithoutReturnValue();
    }

    @Override
    public void prepareCatalogCall(BaseStatement statement, ParamSet params) throws SQLException {
        ((DB2StatementImpl) statement).inProcedureCall = true;
        for (int i = 0; i < params.getCount(); i++) {
            ParamDescriptor descriptor = new ParamDescriptor();
            DrdaDataType type = drdaConnection.getDataType(drdaConnection.typeMapper.typeCodeFor("VARCHAR"));
            descriptor.dataType = type.typeCode;
            descriptor.sqlType = type.sqlType;
            descriptor.precision = type.defaultPrecision;
            descriptor.nullable = 1;
            descriptor.byteLength = type.lengthFor(descriptor);
            params.setDescriptor(i, descriptor);
        }
    }

    @Override
    public BaseStatement createStatement(int type, int concurrency) throws SQLException {
        DB2StatementImpl statement = new DB2StatementImpl(this, type, concurrency, messages);
        statement.setTransport(drdaConnection.acquireTransport());
        statement.setSessionContext(sessionContext);
        statement.connection = this;
        openStatements.add(statement);
        return statement;
    }

    @Override
    public SqlQuery newQuery(List<String> sqls) {
        return new SqlQuery(sqls, new DB2SqlHelper(this));
    }

    /**
     * A Timestamp bound as TIMESTAMP is kept as TimestampData, one bound as TIMESTAMP WITH TIME ZONE
     * as DB2DataDateTime; a stream is a Unicode stream (two bytes a character).
     */
    @Override
    public BaseData newData(int sqlType, Object value) throws SQLException {
        BaseData data;
        if (sqlType == Types.TIMESTAMP_WITH_TIMEZONE) {
            data = new DB2DataDateTime(baseConnection);
        } else if (value instanceof Timestamp) {
            data = new TimestampData(baseConnection);
        } else if (value instanceof InputStream) {
            data = new DB2DataUcs2Stream(baseConnection);
        } else {
            return new DescriptorValue(value);
        }
        data.setData(data.type, value);
        return data;
    }

    @Override
    public void commit() throws SQLException {
        drdaConnection.endUnitOfWork(true);
        uncommittedWork = false;
    }

    @Override
    public void rollback() throws SQLException {
        drdaConnection.endUnitOfWork(false);
        uncommittedWork = false;
    }

    /**
     * Turning auto-commit on commits the work under way.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        if (autoCommit && !this.autoCommit && uncommittedWork) {
            commit();
        }
        this.autoCommit = autoCommit;
    }

    @Override
    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void preparePendingRequest() throws SQLException {
        throw messages.notSupported("preparePendingRequest");
    }

    @Override
    public int getHoldability() {
        return drdaConnection.holdCursorsSupported ? ResultSet.HOLD_CURSORS_OVER_COMMIT : ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public String getProductName() {
        return drdaConnection.productName;
    }

    @Override
    public String getProductVersion() {
        return drdaConnection.productId;
    }

    /**
     * The server rolls back what was not committed when the connection ends.
     */
    @Override
    public void close() {
        drdaConnection.close();
    }
}
