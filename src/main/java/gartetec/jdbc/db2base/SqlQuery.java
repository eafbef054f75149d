package gartetec.jdbc.db2base;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One SQL text, or the list of a statement batch, with its JDBC escapes translated. getType: 1 a query,
 * 2 INSERT/UPDATE/DELETE/MERGE, 3 a procedure call, 0 anything else. next steps through the batch.
 */
public class SqlQuery {

    static final Pattern ESCAPE = Pattern.compile("\\{\\s*(\\?\\s*=\\s*call|call|d|t|ts|fn|oj)\\s+((?:'[^']*'|[^{}'])*)\\}",
            Pattern.CASE_INSENSITIVE);
    static final Pattern VERB = Pattern.compile("^[\\s(]*(?:--[^\\n]*\\n[\\s(]*)*(?:\\?\\s*=\\s*)?([A-Za-z]+)");
    static final Pattern RETURN_VALUE = Pattern.compile("^\\s*\\?\\s*=\\s*");
    static final Pattern CALL = Pattern.compile("\\bCALL\\s+([\\w.$#@\"]+)", Pattern.CASE_INSENSITIVE);
    static final Pattern TABLE = Pattern.compile("\\bFROM\\s+([A-Za-z_][\\w.]*)\\s*(?:$|\\b(?:WHERE|ORDER|GROUP|FETCH|FOR|HAVING)\\b)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final List<String> sqls = new ArrayList<>();
    private int index = -1;
    private final SqlHelper helper;

    public SqlQuery(String sql, int mode, Object statementOptions, SqlHelper helper, Object escapeOptions) {
        this(java.util.Collections.singletonList(sql), helper);
    }

    /**
     * A statement batch: each SQL of the list runs as its own statement.
     */
    public SqlQuery(List<String> batch, SqlHelper helper) {
        this.helper = helper;
        for (String sql : batch) {
            sqls.add(translate(sql));
        }
    }

    private String translate(String sql) {
        Matcher m = ESCAPE.matcher(sql);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String keyword = m.group(1).toLowerCase(Locale.ROOT).replaceAll("\\s", "");
            m.appendReplacement(out, Matcher.quoteReplacement(helper.translate(keyword, m.group(2).trim())));
        }
        return m.appendTail(out).toString();
    }

    public String getSql() {
        return sqls.get(Math.max(index, 0));
    }

    public String getVerb() {
        Matcher m = VERB.matcher(getSql());
        return m.find() ? m.group(1).toUpperCase(Locale.ROOT) : "";
    }

    public int getType() {
        switch (getVerb()) {
            case "SELECT": case "WITH": case "VALUES":
                return 1;
            case "INSERT": case "UPDATE": case "DELETE": case "MERGE":
                return 2;
            case "CALL":
                return 3;
            default:
                return 0;
        }
    }

    /**
     * The procedure a call names, as written; null for other SQL.
     */
    public String getProcedureName() {
        Matcher m = CALL.matcher(getSql());
        return getType() == 3 && m.find() ? m.group(1) : null;
    }

    /**
     * True for a call of the form ? = CALL p(...), whose first parameter is the return value.
     */
    public boolean hasReturnValue() {
        return RETURN_VALUE.matcher(getSql()).find();
    }

    /**
     * The call without its return-value marker.
     */
    public String getSqlWithoutReturnValue() {
        return RETURN_VALUE.matcher(getSql()).replaceFirst("");
    }

    /**
     * The one table a query reads, as written; null when it reads none or several.
     */
    public String getTableName(Connection connection) {
        Matcher m = TABLE.matcher(getSql());
        return getType() == 1 && m.find() ? m.group(1) : null;
    }

    /**
     * The parameter markers of the SQL: each ? outside literals, quoted names and -- comments.
     */
    public int getParameterCount() {
        String sql = getSql();
        int count = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                i = sql.indexOf(c, i + 1);
                if (i < 0) {
                    break;
                }
            } else if (c == '-' && sql.startsWith("--", i)) {
                i = sql.indexOf('\n', i);
                if (i < 0) {
                    break;
                }
            } else if (c == '?') {
                count++;
            }
        }
        return count;
    }

    public int getBatchCount() {
        return sqls.size();
    }

    public void next() {
        index++;
    }
}
