package gartetec.jdbc.sqlserver;

/**
 * A table column as bulk load sees it.
 */
public class ColumnMetadata {
}
