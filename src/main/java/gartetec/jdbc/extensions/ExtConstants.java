/*
 * Holds a snapshot transaction code; 16 lies outside the java.sql.Connection isolation values 0,
 * 1, 2, 4 and 8.
 */
package gartetec.jdbc.extensions;

public class ExtConstants
{
	static final String revisionTag = "$Revision: #1 $";
	public static final int TRANSACTION_SNAPSHOT = 16;
}
