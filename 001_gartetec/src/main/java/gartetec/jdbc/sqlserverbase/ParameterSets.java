package gartetec.jdbc.sqlserverbase;

import java.util.ArrayList;

/**
 * The parameter values of a statement: row 0 is the set being filled, the others come from addBatch.
 */
public class ParameterSets {

    private final ArrayList<ResultRow> rows = new ArrayList<>();

    public ParameterSets(int parameterCount) {
        rows.add(new ResultRow(parameterCount));
    }

    public ResultRow getRow(int index) {
        return rows.get(index);
    }

    public int size() {
        return rows.size();
    }
}
