package com.alibaba.csp.pts.util.expression;

import com.alibaba.csp.pts.util.reflect.ReflectUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the "$" expressions of mock rule parameters over a context of named values (the mock
 * providers put the mocked call's arguments under "params").
 * <p>
 * An expression is a path: a name of the context, then ".name" steps (map key, getter
 * getName/isName, or field) and "[n]" steps (array or list element), e.g. "params[0].user.id" or
 * "params[1][2]". It is written "${path}" inside a text, each such part being replaced by the value
 * ("" for null), e.g. "id-${params[0]}"; or "$path" as the whole text, which gives the value itself
 * (null for null).
 */
public final class ExpressionUtil {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)}");

    private static final Pattern STEP = Pattern.compile("\\G(?:\\.?([A-Za-z_$][\\w$]*)|\\[\\s*(\\d+)\\s*])");

    private ExpressionUtil() {
    }

    /**
     * @throws IllegalArgumentException when a path is not well formed
     */
    public static String evaluate(Map<String, Object> context, String expression) {
        if (expression == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(expression);
        if (!matcher.find()) {
            String trimmed = expression.trim();
            if (trimmed.startsWith("$")) {
                Object value = resolve(context, trimmed.substring(1));
                return value == null ? null : String.valueOf(value);
            }
            return expression;
        }
        StringBuffer result = new StringBuffer();
        do {
            Object value = resolve(context, matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        } while (matcher.find());
        matcher.appendTail(result);
        return result.toString();
    }

    private static Object resolve(Map<String, Object> context, String path) {
        String trimmed = path.trim();
        Matcher step = STEP.matcher(trimmed);
        Object current = null;
        boolean first = true;
        int end = 0;
        while (end < trimmed.length() && step.find()) {
            if (first) {
                if (step.group(1) == null) {
                    throw new IllegalArgumentException("expression must start with a name: " + path);
                }
                current = context == null ? null : context.get(step.group(1));
                first = false;
            } else if (current != null) {
                current = step.group(1) != null ? property(current, step.group(1)) : element(current,
                    Integer.parseInt(step.group(2)));
            }
            end = step.end();
        }
        if (first || end != trimmed.length()) {
            throw new IllegalArgumentException("bad expression: " + path);
        }
        return current;
    }

    private static Object element(Object target, int index) {
        if (target.getClass().isArray()) {
            return index < Array.getLength(target) ? Array.get(target, index) : null;
        }
        if (target instanceof List) {
            List<?> list = (List<?>) target;
            return index < list.size() ? list.get(index) : null;
        }
        return null;
    }

    private static Object property(Object target, String name) {
        if (target instanceof Map) {
            return ((Map<?, ?>) target).get(name);
        }
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[] {"get" + suffix, "is" + suffix}) {
            try {
                Method method = target.getClass().getMethod(getter);
                if (!Modifier.isStatic(method.getModifiers())) {
                    return ReflectUtil.invokeMethod(target, method);
                }
            } catch (NoSuchMethodException e) {
                // try the next form
            }
        }
        return ReflectUtil.getFieldValueQuietly(target, name);
    }
}
