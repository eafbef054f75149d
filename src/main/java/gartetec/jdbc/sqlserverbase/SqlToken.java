package gartetec.jdbc.sqlserverbase;

/**
 * A piece of SQL text. Types: 1 comma, 2 string literal, 3 any other character, 4 quoted identifier,
 * 5 period, 6 end of the text, 7 equals sign, 8 parameter marker, 9 word, 10 opening and 11 closing
 * parenthesis, 15 semicolon, 16 integer, 17 white space or comment. The texts of all tokens together
 * give the SQL back.
 */
public class SqlToken {

    public final int type;
    public final String text;

    SqlToken(int type, String text) {
        this.type = type;
        this.text = text;
    }
}
