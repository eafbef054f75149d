package gartetec.jdbc.extensions;

import java.io.File;
import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.RowSource;

/**
 * The bulk loader a program gets from the connection (BaseConnectionInternal.getBulkLoad): it inserts the
 * rows of the program's RowSource into a table in batches, writes a log file and copies the rejected
 * lines of the input file to a reject file.
 */
public interface DDBulkLoad {

    void setRowSource(RowSource rowSource);

    void setTableName(String tableName);

    void setBatchSize(long batchSize);

    long getBatchSize();

    void setExpectedColumns(int columns);

    void setQueryTimeout(long seconds);

    void setErrorFile(File errorFile);

    void setRowOffset(long rowOffset);

    void setLogFileName(String logFileName);

    void setRejectFileName(String rejectFileName);

    void setMaxErrors(long maxErrors);

    void setMaxWarnings(long maxWarnings);

    void setFormat(String format);

    /**
     * Loads the rows; the number of rows loaded.
     */
    long load() throws SQLException;

    void close();
}
