package gartetec.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * Builds statement text from a parse tree (parser, its root, of the statement's kind): the formatter writes
 * a node's text, and locate moves current to the node a builder starts from.
 */
public abstract class SqlBuilderBase {

    SqlNode parser;
    SqlNode current;
    final Formatter formatter = new Formatter();
    int mode;

    protected SqlBuilderBase(SqlNode parser, BaseConnection connection) {
        this.parser = parser;
    }

    /**
     * The statement's kind.
     */
    int kind() {
        return parser.kind;
    }

    abstract void locate();

    public abstract StringBuilder toStringBuilder();

    /**
     * Writes the tokens of a node and of its children, depth first, separated by spaces.
     */
    static class Formatter {

        /**
         * The node's text; with siblings, the text of the nodes after it under the same parent follows.
         */
        String format(SqlNode node, boolean siblings, int mode) throws SQLException {
            StringBuilder text = new StringBuilder();
            for (SqlNode n = node; n != null; n = siblings ? n.next : null) {
                if (n.text != null) {
                    text.append(text.length() == 0 ? "" : " ").append(n.text);
                }
                if (n.firstChild != null) {
                    text.append(text.length() == 0 ? "" : " ").append(format(n.firstChild, true, mode));
                }
            }
            return text.toString();
        }
    }
}
