package gartetec.jdbc.sqlserver;

import gartetec.jdbc.sqlserver.tds.TdsColumnMeta;
import gartetec.jdbc.sqlserverbase.BaseData;

/**
 * A column of the current result: its metadata, the value object a row is read into and the reader
 * that fills it. A copier, where set, builds the value for the type the caller asks for.
 */
public class TdsColumn {

    public final TdsColumnMeta meta;
    public final BaseData value;
    public final DataTransfer transfer;
    public NestedDataReader copier;

    public TdsColumn(TdsColumnMeta meta, BaseData value) {
        this.meta = meta;
        this.value = value;
        this.transfer = (DataTransfer) value;
    }
}
