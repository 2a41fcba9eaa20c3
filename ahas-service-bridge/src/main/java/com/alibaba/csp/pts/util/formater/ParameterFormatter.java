package com.alibaba.csp.pts.util.formater;

import java.lang.reflect.Array;
import java.nio.charset.Charset;

/**
 * Renders call arguments for spans: arrays as "[a, b]", byte arrays as UTF-8 text (Redis keys and
 * values arrive as bytes), null as "null". Each value is cut at 256 characters and the whole text
 * at 1024, with "..." marking a cut.
 */
public final class ParameterFormatter {

    private static final int MAX_VALUE_LENGTH = 256;

    private static final int MAX_LENGTH = 1024;

    private static final String ELLIPSIS = "...";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private ParameterFormatter() {
    }

    /**
     * E.g. {"SET", "k".getBytes()} gives "[SET, k]".
     */
    public static String format(Object[] args) {
        StringBuilder builder = new StringBuilder();
        format(builder, args);
        return cut(builder, MAX_LENGTH);
    }

    /**
     * One value, e.g. a key: "k".getBytes() gives "k". An Object[] is rendered as by
     * format(Object[]).
     */
    public static String format(Object arg) {
        if (arg instanceof Object[]) {
            return format((Object[]) arg);
        }
        StringBuilder builder = new StringBuilder();
        appendValue(builder, arg);
        return cut(builder, MAX_LENGTH);
    }

    /**
     * Appends "[a, b]" to the builder, with no cap on the whole text (the caller keeps its own).
     */
    public static void format(StringBuilder builder, Object[] args) {
        if (args == null) {
            builder.append("null");
            return;
        }
        builder.append('[');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            appendValue(builder, args[i]);
        }
        builder.append(']');
    }

    private static void appendValue(StringBuilder builder, Object value) {
        if (value instanceof Object[]) {
            format(builder, (Object[]) value);
            return;
        }
        String text;
        if (value == null) {
            text = "null";
        } else if (value instanceof byte[]) {
            text = new String((byte[]) value, UTF8);
        } else if (value instanceof char[]) {
            text = new String((char[]) value);
        } else if (value.getClass().isArray()) {
            StringBuilder items = new StringBuilder("[");
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    items.append(", ");
                }
                items.append(Array.get(value, i));
            }
            text = items.append(']').toString();
        } else {
            text = String.valueOf(value);
        }
        if (text.length() > MAX_VALUE_LENGTH) {
            builder.append(text, 0, MAX_VALUE_LENGTH).append(ELLIPSIS);
        } else {
            builder.append(text);
        }
    }

    private static String cut(StringBuilder builder, int maxLength) {
        if (builder.length() > maxLength) {
            builder.setLength(maxLength);
            builder.append(ELLIPSIS);
        }
        return builder.toString();
    }
}
