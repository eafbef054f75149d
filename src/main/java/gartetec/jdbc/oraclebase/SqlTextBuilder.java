/*
 * Locates and formats the statement part of a parsed SQL tree held by SqlBuilderBase. Both methods
 * start at the parser's first child and walk its siblings, and the length of the walk depends on
 * kind().
 */
package gartetec.jdbc.oraclebase;

import java.sql.SQLException;

public class SqlTextBuilder
        extends SqlBuilderBase
{
    public SqlTextBuilder(SqlNode parser, BaseConnection conn)
    {
        super(parser,conn);
    }
    /**
    *   Returns the formatted statement text, or null if formatting fails.
    *
    **/
    public final StringBuilder toStringBuilder()
    {
            SqlNode root = this.parser.firstChild();
            SqlNode first = null;
            // When kind() is 8209, two siblings past the first child are skipped; any other kind
            // skips four. An SQLException from the formatter is dropped, and null is returned.
            if(this.kind() == 8209)
                first  = root.next().next();
            else
                first  = root.next().next().next().next();
            try
            {
                String result = formatter.format(first,false,mode);
                return new StringBuilder(result);
            } catch (SQLException e)
            {
            }
            return null;
    }

    @Override
    final void locate()
    {
        // step over the leading nodes, then descend into the one reached
        this.current = this.parser.firstChild();
        // For kind() 8210, five siblings are passed rather than three before current moves to the
        // reached node's first child.
        if(this.kind() == 8210)
        {
            this.current = this.current.next();
            this.current = this.current.next();
        }
        this.current = this.current.next();
        this.current = this.current.next();
        this.current = this.current.next();
        this.current = this.current.firstChild();
    }

    private static  String footprint = "$Revision: #1 $";
}
