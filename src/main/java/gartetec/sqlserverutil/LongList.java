/*
 * Wraps an ArrayList that keeps objects in the order they were added; get takes an index from 0 to
 * size minus one and throws outside that range.
 */
package gartetec.sqlserverutil;

import java.util.ArrayList;

/**
 * A growable list of objects.
 */
public class LongList {

    private final ArrayList<Object> items = new ArrayList<>();

    public void add(Object item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    public Object get(int index) {
        return items.get(index);
    }
}
