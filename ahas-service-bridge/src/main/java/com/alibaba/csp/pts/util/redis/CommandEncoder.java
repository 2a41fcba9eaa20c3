package com.alibaba.csp.pts.util.redis;

import java.nio.charset.Charset;

/**
 * Conversions between Redis command arguments (String, byte[] or numbers) and text, in UTF-8 as
 * the Redis clients encode them.
 */
public final class CommandEncoder {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CommandEncoder() {
    }

    public static byte[] stringToBytes(String text) {
        return text == null ? null : text.getBytes(UTF8);
    }

    public static String bytesToString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, UTF8);
    }

    /**
     * Text of an argument: byte[] decoded, anything else by String.valueOf; null stays null.
     */
    public static String toString(Object arg) {
        if (arg == null) {
            return null;
        }
        if (arg instanceof byte[]) {
            return bytesToString((byte[]) arg);
        }
        return String.valueOf(arg);
    }

    /**
     * The number an argument holds, e.g. the bytes of "60" give 60.
     *
     * @throws NumberFormatException when the argument holds no integer
     */
    public static long toLong(Object arg) {
        if (arg instanceof Number) {
            return ((Number) arg).longValue();
        }
        String text = toString(arg);
        if (text == null) {
            throw new NumberFormatException("null");
        }
        return Long.parseLong(text.trim());
    }
}
