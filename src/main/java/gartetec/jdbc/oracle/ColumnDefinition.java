package gartetec.jdbc.oracle;

import gartetec.jdbc.oraclebase.ColumnInfo;

/**
 * A column of a query as the server describes it, with the internal type code its values come in.
 */
class ColumnDefinition extends ColumnInfo {

    int internalType;
}
