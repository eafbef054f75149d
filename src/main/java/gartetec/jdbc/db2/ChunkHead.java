package gartetec.jdbc.db2;

/**
 * The head of a chain of long character data that a catalog row delivers in chunks.
 */
public class ChunkHead {

    private final String chunk;
    private ChunkHead next;

    public ChunkHead(String chunk) {
        this.chunk = chunk;
    }

    public boolean isEmpty() {
        return chunk.isEmpty();
    }

    public void append(ChunkHead other) {
        ChunkHead last = this;
        while (last.next != null) {
            last = last.next;
        }
        last.next = other;
    }
}
