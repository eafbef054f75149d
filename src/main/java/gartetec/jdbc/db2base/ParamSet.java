package gartetec.jdbc.db2base;

import java.sql.Connection;

/**
 * The parameters of one execution: a descriptor each (0-based) and holders by kind (1-based):
 * 1 input, 2 output, 4 input/output.
 */
public class ParamSet {

    private final ParamDescriptor[] descriptors;
    private final ValueHolder[][] holders;
    private final BaseConnection connection;

    public ParamSet(int count, MessageCatalog messages, Connection connection) {
        descriptors = new ParamDescriptor[count];
        holders = new ValueHolder[count + 1][5];
        this.connection = (BaseConnection) connection;
    }

    public int getCount() {
        return descriptors.length;
    }

    public ParamDescriptor getDescriptor(int index) {
        return descriptors[index];
    }

    public void setDescriptor(int index, ParamDescriptor descriptor) {
        descriptors[index] = descriptor;
    }

    public ValueHolder getHolder(int index, int kind) {
        return holders[index][kind];
    }

    public void setHolder(int index, int kind, ValueHolder holder) {
        holders[index][kind] = holder;
    }

    public ValueHolder getOutputHolder(int index) {
        return getHolder(index, 2);
    }

    /**
     * The input holder at index, made when the application binds the first value there.
     */
    public ValueHolder getInputHolder(int index) {
        if (holders[index][1] == null) {
            holders[index][1] = new ValueHolder(connection);
        }
        return holders[index][1];
    }
}
