package gartetec.jdbc.sqlserverbase;

import java.util.ArrayList;

/**
 * The parameter values of a statement: row 0 is the set being filled. addBatch keeps a copy of it; while
 * a batch runs (startBatch to endBatch) the rows are the kept sets.
 */
public class ParameterSets {

    private ArrayList<ResultRow> rows = new ArrayList<>();
    private ArrayList<ResultRow> batch = new ArrayList<>();

    public ParameterSets(int parameterCount) {
        rows.add(new ResultRow(parameterCount));
    }

    public ResultRow getRow(int index) {
        return rows.get(index);
    }

    public int size() {
        return rows.size();
    }

    /**
     * Keeps a copy of the set being filled for the batch.
     */
    public void addBatch() {
        ResultRow current = rows.get(0);
        ResultRow copy = new ResultRow(current.getParameterCount());
        for (int i = 0; i < current.values.length; i++) {
            CellValue from = current.values[i];
            CellValue to = copy.values[i];
            to.name = from.name;
            to.sqlType = from.sqlType;
            to.size = from.size;
            to.value = from.value;
            to.direction = from.direction;
        }
        batch.add(copy);
    }

    public int batchSize() {
        return batch.size();
    }

    public void clearBatch() {
        batch.clear();
    }

    /**
     * The kept sets become the rows.
     */
    public void startBatch() {
        ArrayList<ResultRow> current = rows;
        rows = batch;
        batch = current;
    }

    /**
     * The set being filled is the only row again, and the batch is empty.
     */
    public void endBatch() {
        rows = batch;
        batch = new ArrayList<>();
    }
}
