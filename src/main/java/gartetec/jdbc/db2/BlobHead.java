package gartetec.jdbc.db2;

/**
 * The head of a chain of long binary data that a catalog row delivers in chunks.
 */
public class BlobHead {

    private final byte[] chunk;
    private BlobHead next;

    public BlobHead(byte[] chunk) {
        this.chunk = chunk;
    }

    public boolean isEmpty() {
        return chunk.length == 0;
    }

    public void append(BlobHead other) {
        BlobHead last = this;
        while (last.next != null) {
            last = last.next;
        }
        last.next = other;
    }
}
