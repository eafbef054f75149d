package gartetec.jdbc.db2.drda;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Hands out the sections of the connection's package and takes them back.
 */
public class SectionManager {

    private final Deque<Integer> free = new ArrayDeque<>();
    private int next = 1;

    public synchronized String allocateName(boolean cursorKind) {
        return Integer.toString(free.isEmpty() ? next++ : free.pop());
    }

    public String secondaryName(boolean cursorKind) {
        return allocateName(cursorKind);
    }

    /**
     * Section 0 is no section; a section given back twice is kept once.
     */
    public synchronized void release(int sectionNumber, boolean cursorKind) {
        if (sectionNumber > 0 && !free.contains(sectionNumber)) {
            free.push(sectionNumber);
        }
    }
}
