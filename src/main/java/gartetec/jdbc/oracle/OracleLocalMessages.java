/*
 * Subclass of BaseLocalMessages declaring only a private revision string.
 */
package gartetec.jdbc.oracle;

import gartetec.jdbc.oraclebase.BaseLocalMessages;

public class OracleLocalMessages extends BaseLocalMessages
{
    private static String footprint = "$Revision: #4 $";
}
