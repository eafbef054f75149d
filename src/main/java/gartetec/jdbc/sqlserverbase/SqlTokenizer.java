/*
 * Cuts SQL text into SqlToken pieces one call at a time: setInput stores the text and the two
 * quote characters and rewinds to the start, and each next call reads one token from the shared
 * position and moves past it. Every token's text is the substring from where it began to the new
 * position, so the texts laid end to end give the input back. At the end, next keeps returning
 * type 6 with empty text.
 */
package gartetec.jdbc.sqlserverbase;

/**
 * Splits SQL text into tokens (SqlToken gives the types).
 */
public class SqlTokenizer {

    private String sql;
    private int position;
    private char literalQuote;
    private char identifierQuote;

    public void setInput(String sql, char literalQuote, char identifierQuote) {
        this.sql = sql;
        this.literalQuote = literalQuote;
        this.identifierQuote = identifierQuote;
        position = 0;
    }

    private SqlToken token(int type, int start) {
        return new SqlToken(type, sql.substring(start, position));
    }

    /**
     * Moves past a quoted part that started at position; a doubled closing quote stays inside it.
     */
    private void skipQuoted(char close) {
        position++;
        while (position < sql.length()) {
            // The post-increment leaves position just after the quote it found; in 'it''s' the
            // inner quote is doubled, so scanning goes on and stops after the last quote. With no
            // closing quote, the token runs to the end of the text.
            if (sql.charAt(position++) == close) {
                if (position < sql.length() && sql.charAt(position) == close) {
                    position++;
                } else {
                    return;
                }
            }
        }
    }

    public SqlToken next() {
        int start = position;
        if (position >= sql.length()) {
            return new SqlToken(6, "");
        }
        char c = sql.charAt(position);
        if (Character.isWhitespace(c)) {
            while (position < sql.length() && Character.isWhitespace(sql.charAt(position))) {
                position++;
            }
            return token(17, start);
        }
        // Comments are checked before quotes, and a -- comment takes its newline with it.
        if (sql.startsWith("--", position)) {
            int end = sql.indexOf('\n', position);
            position = end < 0 ? sql.length() : end + 1;
            return token(17, start);
        }
        if (sql.startsWith("/*", position)) {
            int end = sql.indexOf("*/", position + 2);
            position = end < 0 ? sql.length() : end + 2;
            return token(17, start);
        }
        if (c == literalQuote) {
            skipQuoted(literalQuote);
            return token(2, start);
        }
        // [ always opens an identifier closed by ], whatever identifierQuote is.
        if (c == identifierQuote || c == '[') {
            skipQuoted(c == '[' ? ']' : identifierQuote);
            return token(4, start);
        }
        if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
            while (position < sql.length() && (Character.isLetterOrDigit(sql.charAt(position))
                    || "_@#$".indexOf(sql.charAt(position)) >= 0)) {
                position++;
            }
            return token(9, start);
        }
        if (Character.isDigit(c)) {
            while (position < sql.length() && Character.isDigit(sql.charAt(position))) {
                position++;
            }
            return token(16, start);
        }
        // Any other single character becomes a token here. The characters ,.=?(); map in order to
        // 1, 5, 7, 8, 10, 11 and 15, so ( gives 10, and a lone - gives 3.
        position++;
        int index = ",.=?();".indexOf(c);
        return token(index < 0 ? 3 : new int[] {1, 5, 7, 8, 10, 11, 15}[index], start);
    }
}
