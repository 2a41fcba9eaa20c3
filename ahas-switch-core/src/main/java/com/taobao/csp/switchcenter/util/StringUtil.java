package com.taobao.csp.switchcenter.util;

public final class StringUtil {

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Also true for the text "null", which is what a missing value turns into once printed.
     */
    public static boolean nullOrBlank(String str) {
        return isBlank(str) || "null".equalsIgnoreCase(str.trim());
    }

    private StringUtil() {
    }
}
