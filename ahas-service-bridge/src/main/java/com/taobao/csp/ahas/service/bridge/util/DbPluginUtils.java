package com.taobao.csp.ahas.service.bridge.util;

/**
 * Helpers of the database plugins.
 */
public class DbPluginUtils {

    private DbPluginUtils() {
    }

    /**
     * Normalises SQL text for use as a resource name: runs of whitespace (line breaks, tabs,
     * spaces) become one space, and leading and trailing whitespace is dropped, so the same
     * statement written on one or several lines gives one name.
     *
     * @return the cleaned SQL, null for null
     */
    public static String cleanSql(String sql) {
        if (sql == null) {
            return null;
        }
        StringBuilder cleaned = new StringBuilder(sql.length());
        boolean pendingSpace = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                pendingSpace = cleaned.length() > 0;
                continue;
            }
            if (pendingSpace) {
                cleaned.append(' ');
                pendingSpace = false;
            }
            cleaned.append(c);
        }
        return cleaned.toString();
    }
}
