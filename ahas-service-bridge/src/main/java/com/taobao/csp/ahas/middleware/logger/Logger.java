package com.taobao.csp.ahas.middleware.logger;

/**
 * Logger handed out by {@link com.taobao.csp.ahas.service.bridge.logger.LoggerInit}.
 * <p>
 * Formats use "{}" placeholders. The overloads taking a context put it in front of the message,
 * e.g. {@code warn("HB", "Heartbeat failed, err={}", e)} logs "[HB] Heartbeat failed, err=...".
 * A trailing Throwable argument that fills no placeholder is logged with its stack trace.
 */
public interface Logger {

    void info(String msg);

    void info(String format, Object... args);

    void info(String context, String format, Object... args);

    void warn(String format, Object... args);

    void warn(String msg, Throwable t);

    void warn(String context, String format, Object... args);

    void error(String format, Object... args);

    void error(String errorCode, String msg);
}
