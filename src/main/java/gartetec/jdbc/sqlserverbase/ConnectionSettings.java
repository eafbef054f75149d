package gartetec.jdbc.sqlserverbase;

/**
 * The connection's settings that the statements read, from its properties: enableBulkLoad (false) and
 * bulkLoadBatchSize (1000).
 */
public class ConnectionSettings {

    private final ConnectionProperties properties;

    public ConnectionSettings(ConnectionProperties properties) {
        this.properties = properties;
    }

    public boolean isBulkLoadEnabled() {
        return Boolean.parseBoolean(properties.getProperty("enableBulkLoad"));
    }

    public long getBulkLoadBatchSize() {
        String size = properties.getProperty("bulkLoadBatchSize");
        return size == null ? 1000 : Long.parseLong(size);
    }

    /**
     * 0: procedure names in catalogs lose their ;n number.
     */
    public int getProcedureNameMode() {
        return 0;
    }

    public boolean mapsNVarcharMaxToLongVarchar() {
        return false;
    }
}
