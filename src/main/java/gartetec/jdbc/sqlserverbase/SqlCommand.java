package gartetec.jdbc.sqlserverbase;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL text parsed into the text between its parameter markers, with what the statement engine asks of
 * it: its kind (getType: 1 a call or query that may return rows, EXEC, SELECT or WITH; 4 INSERT, 5 UPDATE,
 * 6 DELETE, 0 other), the parts of an
 * INSERT and the number of statements. setMarker replaces a marker in the SQL that getSql gives.
 */
public class SqlCommand {

    private final String originalSql;
    private final List<String> segments = new ArrayList<>();
    private final String[] markers;
    private final List<SqlToken> tokens = new ArrayList<>();
    private String firstKeyword = "";
    private int statementCount;

    public SqlCommand(String sql) {
        originalSql = sql;
        SqlTokenizer tokenizer = new SqlTokenizer();
        tokenizer.setInput(sql, '\'', '"');
        StringBuilder segment = new StringBuilder();
        boolean statementStarted = false;
        for (SqlToken token = tokenizer.next(); token.type != 6; token = tokenizer.next()) {
            if (token.type == 17) {
                segment.append(token.text);
                continue;
            }
            tokens.add(token);
            if (token.type == 8) {
                segments.add(segment.toString());
                segment.setLength(0);
            } else {
                segment.append(token.text);
            }
            if (token.type == 9 && firstKeyword.isEmpty()) {
                firstKeyword = token.text;
            }
            if (token.type == 15) {
                statementStarted = false;
            } else if (!statementStarted) {
                statementStarted = true;
                statementCount++;
            }
        }
        segments.add(segment.toString());
        markers = new String[segments.size() - 1];
        java.util.Arrays.fill(markers, "?");
    }

    public String getOriginalSql() {
        return originalSql;
    }

    public String getSql() {
        StringBuilder sql = new StringBuilder(segments.get(0));
        for (int i = 0; i < markers.length; i++) {
            sql.append(markers[i]).append(segments.get(i + 1));
        }
        return sql.toString();
    }

    public int getParameterCount() {
        return markers.length;
    }

    /**
     * The SQL text before the marker (0-based), from the marker before it.
     */
    public String getSegment(int marker) {
        return segments.get(marker);
    }

    public void setMarker(int marker, String text) {
        markers[marker] = text;
    }

    public String getFirstKeyword() {
        return firstKeyword;
    }

    public int getStatementCount() {
        return statementCount;
    }

    public int getType() {
        String keyword = firstKeyword.toLowerCase();
        if (keyword.equals("exec") || keyword.equals("execute") || keyword.equals("select") || keyword.equals("with")) {
            return 1;
        }
        return keyword.equals("insert") ? 4 : keyword.equals("update") ? 5 : keyword.equals("delete") ? 6 : 0;
    }

    private int indexOfWord(String word) {
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).type == 9 && tokens.get(i).text.equalsIgnoreCase(word)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The table an INSERT names: the name tokens after INTO (or after INSERT).
     */
    public String getTableName() {
        if (getType() != 4) {
            return null;
        }
        int i = indexOfWord("into") >= 0 ? indexOfWord("into") + 1 : 1;
        StringBuilder name = new StringBuilder();
        for (; i < tokens.size() && (tokens.get(i).type == 9 || tokens.get(i).type == 4 || tokens.get(i).type == 5); i++) {
            if (tokens.get(i).type == 9 && tokens.get(i).text.equalsIgnoreCase("values")) {
                break;
            }
            name.append(tokens.get(i).text);
        }
        return name.length() == 0 ? null : name.toString();
    }

    /**
     * The items inside the parentheses that start at token index open, split at top-level commas.
     */
    private List<String> items(int open) {
        List<String> items = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        int depth = 0;
        for (int i = open; i < tokens.size(); i++) {
            SqlToken token = tokens.get(i);
            depth += token.type == 10 ? 1 : token.type == 11 ? -1 : 0;
            if (depth == 0) {
                items.add(item.toString());
                return items;
            }
            if (depth == 1 && (token.type == 1 || token.type == 10)) {
                if (token.type == 1) {
                    items.add(item.toString());
                    item.setLength(0);
                }
            } else {
                item.append(token.text);
            }
        }
        return null;
    }

    /**
     * The column list of an INSERT, without its parentheses; null when it has none.
     */
    public String getColumnList() {
        int values = indexOfWord("values");
        for (int i = 0; i < (values < 0 ? tokens.size() : values); i++) {
            if (tokens.get(i).type == 10) {
                List<String> columns = items(i);
                return columns == null ? null : String.join(",", columns);
            }
        }
        return null;
    }

    private List<String> values() {
        int values = indexOfWord("values");
        return values < 0 || values + 1 >= tokens.size() || tokens.get(values + 1).type != 10 ? null
                : items(values + 1);
    }

    public int getValueCount() {
        return values() == null ? 0 : values().size();
    }

    /**
     * The text of a value (1-based) in the VALUES list of an INSERT.
     */
    public String getValue(int index) {
        return values().get(index - 1);
    }

    public boolean requestsScrolling() {
        return indexOfWord("scroll") >= 0;
    }

    /**
     * The SQL ends with a FOR UPDATE clause.
     */
    public boolean requestsUpdates() {
        int i = indexOfWord("for");
        return i >= 0 && i + 1 < tokens.size() && tokens.get(i + 1).text.equalsIgnoreCase("update");
    }

    /**
     * The table a query reads, the name after its first FROM, which a server cursor's row changes go to;
     * null when there is none.
     */
    public String resolveName(ConnectionSettings settings) throws java.sql.SQLException {
        int from = indexOfWord("from");
        StringBuilder name = new StringBuilder();
        for (int i = from + 1; from >= 0 && i < tokens.size() && (tokens.get(i).type == 9 || tokens.get(i).type == 4
                || tokens.get(i).type == 5); i++) {
            name.append(tokens.get(i).text);
            if (tokens.get(i).type != 5 && (i + 1 == tokens.size() || tokens.get(i + 1).type != 5)) {
                break;
            }
        }
        return name.length() == 0 ? null : name.toString();
    }
}
