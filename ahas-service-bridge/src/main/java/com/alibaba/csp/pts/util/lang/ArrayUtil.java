package com.alibaba.csp.pts.util.lang;

/**
 * Array helpers.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * Element-wise equality, where null counts as an empty array (a rule without parameter types
     * matches a method without parameters).
     */
    public static boolean equals(String[] first, String[] second) {
        int firstLength = first == null ? 0 : first.length;
        int secondLength = second == null ? 0 : second.length;
        if (firstLength != secondLength) {
            return false;
        }
        for (int i = 0; i < firstLength; i++) {
            if (first[i] == null ? second[i] != null : !first[i].equals(second[i])) {
                return false;
            }
        }
        return true;
    }
}
