/*
 * Implementers read their value from a reply's row or parameter data through a DrdaTransport and
 * the value's DataDescriptor, write it as parameter data into the outgoing SessionContext, and
 * report its length, either plain or as measured for a given CharConverter.
 */
package gartetec.jdbc.db2.data;

import java.sql.SQLException;

import gartetec.db2util.CharConverter;
import gartetec.db2util.UtilException;
import gartetec.jdbc.db2.drda.DataDescriptor;
import gartetec.jdbc.db2.drda.DrdaRequest;
import gartetec.jdbc.db2.drda.DrdaTransport;
import gartetec.jdbc.db2.drda.SessionContext;

/**
 * A value class that reads and writes its own wire form.
 */
public interface DB2Data {

    void convertAndStore() throws SQLException;

    void readRowData(DrdaRequest request, DrdaTransport transport, DataDescriptor descriptor)
            throws SQLException, UtilException;

    void readParameterData(DrdaRequest request, DrdaTransport transport, DataDescriptor descriptor)
            throws SQLException, UtilException;

    /**
     * The write counterpart of readParameterData: it takes the outgoing SessionContext where the
     * reads take an incoming DrdaTransport.
     */
    void writeParameterData(DrdaRequest request, SessionContext context, DataDescriptor descriptor)
            throws SQLException, UtilException;

    int getLength() throws SQLException;

    int getLengthFor(CharConverter converter) throws SQLException;

    boolean isMarkSupported();

    void throwIfNull(boolean isNull) throws SQLException;
}
