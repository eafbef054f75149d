package gartetec.jdbc.oracle.net8;

import gartetec.oracleutil.UtilException;

/**
 * A reply read for the value of a define, which the value only skips.
 */
public interface DefineResponseReader extends Net8Channel {

    void skipValue() throws UtilException;

    void skip(int count) throws UtilException;

    int headerLength();

    long readLong() throws UtilException;
}
