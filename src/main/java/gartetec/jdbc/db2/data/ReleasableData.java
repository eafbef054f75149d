package gartetec.jdbc.db2.data;

/**
 * A bound value that holds resources until it is released.
 */
public interface ReleasableData {

    void release();
}
