package gartetec.jdbc.oraclebase;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The parameters of a statement by index and by name, each with an input (kind 1) and an output
 * (kind 2) entry. dirty tells that a bind type changed since the statement was last described.
 */
public class ParamList {

    public boolean dirty;
    final BaseConnection connection;
    final Map<Integer, ParamValue[]> byIndex = new TreeMap<>();
    final Map<String, ParamValue[]> byName = new LinkedHashMap<>();

    ParamList(BaseConnection connection) {
        this.connection = connection;
    }

    /**
     * Whether an output is registered: a batch can't return output values.
     */
    public boolean hasPendingBatch() {
        for (Map<?, ParamValue[]> entries : java.util.List.of(byIndex, byName)) {
            for (ParamValue[] entry : entries.values()) {
                if (entry[1] != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Before a new execution the output values are unset; an explicit clear also drops the inputs.
     */
    public void markCleared(boolean explicit) {
        for (Map<?, ParamValue[]> entries : java.util.List.of(byIndex, byName)) {
            for (ParamValue[] entry : entries.values()) {
                if (explicit) {
                    entry[0] = null;
                }
                if (entry[1] != null) {
                    entry[1].unset();
                }
            }
        }
    }

    public void put(int index, int kind, ParamValue param) {
        byIndex.computeIfAbsent(index, i -> new ParamValue[2])[kind - 1] = param;
    }

    public void put(String name, int kind, ParamValue param) {
        byName.computeIfAbsent(name.toUpperCase(Locale.ROOT), n -> new ParamValue[2])[kind - 1] = param;
    }

    public ParamValue find(int index, int kind) {
        ParamValue[] entry = byIndex.get(index);
        return entry == null ? null : entry[kind - 1];
    }

    public ParamValue find(String name, int kind) {
        ParamValue[] entry = byName.get(name.toUpperCase(Locale.ROOT));
        return entry == null ? null : entry[kind - 1];
    }

    public ParamValue findOrCreate(String name) {
        ParamValue param = find(name, 1);
        if (param == null) {
            put(name, 1, param = new ParamValue(0, -1, connection));
        }
        return param;
    }

    ParamValue findOrCreate(int index) {
        ParamValue param = find(index, 1);
        if (param == null) {
            put(index, 1, param = new ParamValue(0, -1, connection));
        }
        return param;
    }

    /**
     * The inputs as they are now, for a batch.
     */
    ParamList copyInputs() {
        ParamList copy = new ParamList(connection);
        for (Map.Entry<Integer, ParamValue[]> entry : byIndex.entrySet()) {
            if (entry.getValue()[0] != null) {
                copy.put(entry.getKey(), 1, entry.getValue()[0].copy());
            }
        }
        for (Map.Entry<String, ParamValue[]> entry : byName.entrySet()) {
            if (entry.getValue()[0] != null) {
                copy.put(entry.getKey(), 1, entry.getValue()[0].copy());
            }
        }
        return copy;
    }

    /**
     * The parameters as the server takes them: the indexed ones from 1 on, then the named ones; each is
     * its name (null for an index), its mode (1 input, 2 output, 3 both), the SQL type and type name of
     * its output and its input value (null, text or bytes).
     */
    public java.util.List<Object[]> toWire(ExceptionFactory errors) throws java.sql.SQLException {
        java.util.List<Object[]> wire = new java.util.ArrayList<>();
        int last = byIndex.isEmpty() ? 0 : ((TreeMap<Integer, ParamValue[]>) byIndex).lastKey();
        for (int i = 1; i <= last; i++) {
            wire.add(toWire(null, byIndex.getOrDefault(i, new ParamValue[2]), errors));
        }
        for (Map.Entry<String, ParamValue[]> entry : byName.entrySet()) {
            wire.add(toWire(entry.getKey(), entry.getValue(), errors));
        }
        return wire;
    }

    static Object[] toWire(String name, ParamValue[] entry, ExceptionFactory errors) throws java.sql.SQLException {
        return new Object[] {name, (entry[0] != null ? 1 : 0) | (entry[1] != null ? 2 : 0),
            entry[1] != null ? entry[1].sqlType : 0, entry[1] != null ? entry[1].typeName : null,
            entry[0] != null ? entry[0].toWire(errors) : null};
    }
}
