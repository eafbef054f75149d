package gartetec.jdbc.db2.drda;

import gartetec.jdbc.db2.drda.datatypes.DrdaDataType;
import gartetec.jdbc.db2base.ColumnDescriptor;
import gartetec.jdbc.db2base.ValueHolder;

/**
 * A column or parameter as it travels: its wire type, its length, and for a parameter the holder of
 * its value.
 */
public class DataDescriptor extends ColumnDescriptor {

    public DrdaDataType dataType;
    public int length;
    public ValueHolder target;
}
