package gartetec.oracleutil;

/**
 * The byte store of a chunked fetch: bytes written at an offset, read back by offset.
 */
public class ByteChunkBuffer extends LargeByteBuffer {

    public ByteChunkBuffer() {
        super(Integer.MAX_VALUE);
    }

    public void copyTo(int offset, byte[] dest, int destPos, int count) throws UtilException {
        System.arraycopy(bytes, offset, dest, destPos, count);
    }
}
