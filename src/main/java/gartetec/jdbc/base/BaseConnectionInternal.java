/*
 * Requires implementations to supply a JDBC Connection and a DDBulkLoad object, each call able to
 * throw SQLException.
 */
package gartetec.jdbc.base;

import java.sql.Connection;
import java.sql.SQLException;

import gartetec.jdbc.extensions.DDBulkLoad;

public interface BaseConnectionInternal
{
	static final String footprint = "$Revision: #2 $";

	Connection getConnection() throws SQLException;

	DDBulkLoad getBulkLoad() throws SQLException;
}
