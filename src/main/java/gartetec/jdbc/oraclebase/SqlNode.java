package gartetec.jdbc.oraclebase;

/**
 * A node of a statement's parse tree: its kind, its token (null for a node that only groups its children),
 * its children and the next node under the same parent.
 */
public class SqlNode {

    final int kind;
    final String text;
    SqlNode firstChild;
    SqlNode next;

    public SqlNode(int kind, String text, SqlNode... children) {
        this.kind = kind;
        this.text = text;
        for (int i = children.length - 1; i >= 0; i--) {
            children[i].next = firstChild;
            firstChild = children[i];
        }
    }

    public SqlNode firstChild() {
        return firstChild;
    }

    public SqlNode next() {
        return next;
    }
}
