package com.alibaba.csp.pts.util.sql;

import com.alibaba.csp.pts.util.jdbc.JdbcInfo;
import com.alibaba.csp.pts.util.jdbc.JdbcUrlParser;
import com.alibaba.csp.pts.util.jdbc.JdbcUrlParserFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * SQL text helpers for spans and logs.
 */
public final class SqlUtil {

    /**
     * Statement keywords reported as the operator of a statement.
     */
    private static final Set<String> OPERATORS = new HashSet<String>(Arrays.asList("SELECT", "INSERT", "UPDATE",
        "DELETE", "REPLACE", "MERGE", "UPSERT", "CALL", "EXEC", "EXECUTE", "WITH", "VALUES", "CREATE", "ALTER",
        "DROP", "TRUNCATE", "RENAME", "SHOW", "DESC", "DESCRIBE", "EXPLAIN", "SET", "USE", "BEGIN", "START",
        "COMMIT", "ROLLBACK", "SAVEPOINT", "RELEASE", "GRANT", "REVOKE", "LOCK", "UNLOCK", "DECLARE"));

    private SqlUtil() {
    }

    /**
     * The statement on one line: every run of white space becomes one space.
     */
    public static String format(String sql) {
        if (sql == null) {
            return null;
        }
        return sql.trim().replaceAll("\\s+", " ");
    }

    /**
     * The statement keyword in upper case, e.g. "SELECT" for " select * from t" or "CALL" for
     * "{call p(?)}"; leading comments and brackets are skipped. Null when the text does not start
     * with a statement keyword.
     */
    public static String getOperator(String sql) {
        if (sql == null) {
            return null;
        }
        int i = 0;
        int length = sql.length();
        while (i < length) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c) || c == '(' || c == '{' || c == '?' || c == '=') {
                i++;
            } else if (sql.startsWith("--", i) || c == '#') {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? length : end + 1;
            } else if (sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? length : end + 2;
            } else {
                break;
            }
        }
        int start = i;
        while (i < length && Character.isLetter(sql.charAt(i))) {
            i++;
        }
        String word = sql.substring(start, i).toUpperCase(Locale.ROOT);
        return OPERATORS.contains(word) ? word : null;
    }

    /**
     * The JDBC URL without user, password and parameters, e.g. "jdbc:mysql://127.0.0.1:3306/test"
     * for "jdbc:mysql://127.0.0.1:3306/test?useSSL=false&amp;password=x". A URL no parser knows is
     * cut at its first '?' or ';'. Null for null.
     */
    public static String getJdbcShortUrl(String jdbcUrl) {
        if (jdbcUrl == null) {
            return null;
        }
        JdbcUrlParser parser = JdbcUrlParserFactory.getParser(jdbcUrl);
        if (parser != null) {
            JdbcInfo info = parser.parse(jdbcUrl);
            if (info.toShortUrl() != null) {
                return info.toShortUrl();
            }
        }
        int end = jdbcUrl.length();
        int question = jdbcUrl.indexOf('?');
        int semicolon = jdbcUrl.indexOf(';');
        if (question >= 0) {
            end = question;
        }
        if (semicolon >= 0 && semicolon < end) {
            end = semicolon;
        }
        return jdbcUrl.substring(0, end);
    }
}
