/*
 * Holds integer type codes for national-character text and CLOBs, plus two byte-length codes, all
 * as public static constants.
 */
package gartetec.jdbc.extensions;

public class ExtTypes
{
	static final String revisionTag = "$Revision: #1 $";
	public static final int NCHAR = -8; 
	public static final int NVARCHAR = -9;
	public static final int NCLOB = -10;
	public static final int BYTESFORCHAR = 998;
	public static final int BYTESFORNCHAR = 999;
}
