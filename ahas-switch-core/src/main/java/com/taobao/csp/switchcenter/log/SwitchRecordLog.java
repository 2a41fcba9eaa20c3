package com.taobao.csp.switchcenter.log;

import com.taobao.csp.switchcenter.message.ErrorType;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Record log of the switch centre, on java.util.logging (logger "switch-center") so that it needs no
 * logging library in whatever class loader the switch core ends up in. Messages take either
 * MessageFormat ({0}) or positional ({}) placeholders; a Throwable given as the last argument is
 * logged with its stack trace.
 */
public final class SwitchRecordLog {

    private static final Logger LOGGER = Logger.getLogger("switch-center");

    public static void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public static void warn(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    public static void error(ErrorType errorType, String message, Throwable e) {
        LOGGER.log(Level.SEVERE, "[" + errorType + "] " + message, e);
    }

    private static void log(Level level, String message, Object... args) {
        if (!LOGGER.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
        }
        LOGGER.log(level, format(message, args), thrown);
    }

    static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        if (message.contains("{}")) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (i < args.length && (at = message.indexOf("{}", from)) >= 0) {
                sb.append(message, from, at).append(args[i++]);
                from = at + 2;
            }
            return sb.append(message.substring(from)).toString();
        }
        try {
            return MessageFormat.format(message, args);
        } catch (IllegalArgumentException e) {
            return message;
        }
    }

    private SwitchRecordLog() {
    }
}
