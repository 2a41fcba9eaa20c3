/*
 * Keeps one logback LoggerContext in a static field: set stores it, and get returns it.
 */
package com.alibaba.csp.pts.plugin.common.logback;

import ch.qos.logback.classic.LoggerContext;

public class LoggerContextHolder {

    private static LoggerContext context;

    public static LoggerContext get() {
        if (context == null) {
            // Until set is called, each call builds a new context that is not stored, so separate
            // callers get separate contexts.
            return new LoggerContext();
        }
        return context;
    }

    public static void set(LoggerContext loggerContext) {
        LoggerContextHolder.context = loggerContext;
    }
}
