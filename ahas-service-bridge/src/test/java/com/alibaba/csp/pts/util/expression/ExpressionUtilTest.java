/*
 * Evaluates path expressions against a context map whose params entry holds the call arguments. A
 * bare $path yields the value as text, and each ${...} piece is replaced inside the surrounding
 * text. Paths step into bean getters, list and array indexes, and map keys. Missing values give
 * null or empty text, and malformed paths throw IllegalArgumentException.
 */
package com.alibaba.csp.pts.util.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionUtilTest {

    /**
     * Properties are reached through the public getters, so id resolves to getId and vip to isVip.
     */
    public static class User {
        private final long id;
        private final boolean vip;

        User(long id, boolean vip) {
            this.id = id;
            this.vip = vip;
        }

        public long getId() {
            return id;
        }

        public boolean isVip() {
            return vip;
        }
    }

    /**
     * The arguments are stored as an Object array under params, matching the params root in every
     * path.
     */
    private static Map<String, Object> context(Object... args) {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("params", args);
        return context;
    }

    @Test
    void pathsReachArgumentsTheirPropertiesAndElements() {
        Map<String, Object> context = context(new User(42, true), Arrays.asList("a", "b"),
            Collections.singletonMap("city", "hz"), new int[] {7, 8});
        assertEquals("42", ExpressionUtil.evaluate(context, "$params[0].id"));
        assertEquals("true", ExpressionUtil.evaluate(context, "${params[0].vip}"));
        // The second index selects inside the list that is itself the second argument, giving b.
        assertEquals("b", ExpressionUtil.evaluate(context, "$params[1][1]"));
        // A map key is read with property syntax, so city finds hz.
        assertEquals("hz", ExpressionUtil.evaluate(context, "$params[2].city"));
        // Each ${...} piece is replaced in place: 42 from the bean and 8 from index 1 of the int
        // array, giving user-42-8.
        assertEquals("user-42-8", ExpressionUtil.evaluate(context, "user-${params[0].id}-${params[3][1]}"));
    }

    @Test
    void missingValuesGiveNullOrEmptyText() {
        Map<String, Object> context = context(null, "x");
        // A property of a null argument gives null rather than an exception.
        assertNull(ExpressionUtil.evaluate(context, "$params[0].id"));
        // Index 5 is past the two arguments and also gives null.
        assertNull(ExpressionUtil.evaluate(context, "$params[5]"));
        // Inside a template, a null value becomes empty text, so only id= remains.
        assertEquals("id=", ExpressionUtil.evaluate(context, "id=${params[0]}"));
        // Text without a $ is returned unchanged.
        assertEquals("plain", ExpressionUtil.evaluate(context, "plain"));
    }

    @Test
    void malformedPathIsRejected() {
        // An unclosed bracket is rejected.
        assertThrows(IllegalArgumentException.class, () -> ExpressionUtil.evaluate(context(), "${params[0}"));
        // A path with no root name before the index is also rejected.
        assertThrows(IllegalArgumentException.class, () -> ExpressionUtil.evaluate(context(), "$[0]"));
    }
}
