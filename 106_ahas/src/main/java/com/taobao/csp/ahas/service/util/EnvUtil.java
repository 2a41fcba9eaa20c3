/*
 * Reads JVM and operating-system properties to answer version and platform questions.
 */
package com.taobao.csp.ahas.service.util;

/**
 * Facts about the running JVM and operating system.
 */
public class EnvUtil {

    /**
     * "1.6", "1.7", "1.8" before Java 9, then "9", "10", "11" ...
     */
    public static boolean isJDK7OrHigher() {
        String version = System.getProperty("java.specification.version", "");
        // Strips the 1. prefix, so 1.8 parses as 8 and 11 stays 11. A missing property gives an
        // empty string, which fails to parse and yields false.
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        try {
            return Integer.parseInt(version) >= 7;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isWindowsPlatform() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
