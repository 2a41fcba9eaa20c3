/*
 * Adapts the agent's Logger to a relocated slf4j logger, passing the plain overloads straight
 * through. The overloads that take a context prefix the message with "[context] ", unless the
 * context itself contains "{}". In that case the context is the real format and the second string
 * is its first argument. isFormat makes this choice, and withContext and arguments apply it to the
 * message and the argument array.
 */
package com.taobao.csp.ahas.service.bridge.logger;

import com.taobao.csp.ahas.middleware.logger.Logger;

import pts.shade.org.slf4j.LoggerFactory;

/**
 * {@link Logger} on top of the relocated slf4j API.
 */
class Slf4jLogger implements Logger {

    private static final String PLACEHOLDER = "{}";

    private final pts.shade.org.slf4j.Logger delegate;

    Slf4jLogger(String name) {
        this.delegate = LoggerFactory.getLogger(name);
    }

    @Override
    public void info(String msg) {
        delegate.info(msg);
    }

    @Override
    public void info(String format, Object... args) {
        delegate.info(format, args);
    }

    @Override
    public void info(String context, String format, Object... args) {
        // Checked first so that the prefixed format and the widened argument array are only built
        // when info output is on.
        if (delegate.isInfoEnabled()) {
            delegate.info(withContext(context, format), arguments(context, format, args));
        }
    }

    @Override
    public void warn(String format, Object... args) {
        delegate.warn(format, args);
    }

    @Override
    public void warn(String msg, Throwable t) {
        delegate.warn(msg, t);
    }

    @Override
    public void warn(String context, String format, Object... args) {
        if (delegate.isWarnEnabled()) {
            delegate.warn(withContext(context, format), arguments(context, format, args));
        }
    }

    @Override
    public void error(String format, Object... args) {
        delegate.error(format, args);
    }

    @Override
    public void error(String errorCode, String msg) {
        if (isFormat(errorCode)) {
            // The context is the format here, so msg fills its first placeholder: error("{}
            // failed", "db") logs "db failed".
            delegate.error(errorCode, (Object) msg);
        } else {
            delegate.error(withContext(errorCode, msg));
        }
    }

    /**
     * A context never holds a placeholder: when the first argument does, the call was meant as a
     * format followed by its arguments (e.g. {@code warn("{} failed: {}", name, e)}), and the
     * second string is the first argument.
     */
    private static boolean isFormat(String context) {
        return context != null && context.contains(PLACEHOLDER);
    }

    private static String withContext(String context, String format) {
        if (isFormat(context)) {
            return context;
        }
        return "[" + context + "] " + format;
    }

    private static Object[] arguments(String context, String format, Object[] args) {
        if (!isFormat(context)) {
            return args;
        }
        int length = args == null ? 0 : args.length;
        // One slot more than args: context "{} took {}", format "db", args [5] gives ["db", 5],
        // logged as "db took 5".
        Object[] all = new Object[length + 1];
        all[0] = format;
        if (length > 0) {
            System.arraycopy(args, 0, all, 1, length);
        }
        return all;
    }
}
