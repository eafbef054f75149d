package gartetec.jdbc.sqlserverbase;

/**
 * One set of parameter values of a statement; parameters count from 1.
 */
public class ResultRow {

    /**
     * 2 for the form that holds only a return value.
     */
    public int kind;
    public CellValue[] values;

    public ResultRow(int count) {
        values = new CellValue[count];
        for (int i = 0; i < count; i++) {
            values[i] = new CellValue();
        }
    }

    public int getParameterCount() {
        return values.length;
    }

    public CellValue getValue(int index) {
        return values[index - 1];
    }

    /**
     * The parameter, if it is an input.
     */
    public CellValue getInputValue(int index) {
        return (values[index - 1].direction & 1) != 0 ? values[index - 1] : null;
    }

    /**
     * The parameter, if it goes in the given direction (1 input, 2 output).
     */
    public CellValue getParameter(int index, int direction) {
        return (values[index - 1].direction & direction) != 0 ? values[index - 1] : null;
    }

    /**
     * The value of the parameter.
     */
    public Object getParameter(int index) {
        return values[index - 1].value;
    }

    /**
     * The described type of the parameter (0-based).
     */
    public CellValue getDescription(int index) {
        return values[index];
    }
}
