/*
 * Tracks the key path during a BSON walk as a stack of keys plus a string in which each key has a
 * leading dot, so entering a and then b gives .a.b. Matching compares a field name with the end of
 * that string.
 */
package com.alibaba.csp.pts.plugin.common.mongo.visitor;

import com.alibaba.csp.pts.util.collection.ArrayStack;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * BSON路径
 *
 */
public class BsonPath {

    private static final Logger LOGGER = LoggerFactory.getLogger(BsonPath.class);

    private ArrayStack<String> stack = new ArrayStack<String>();
    private StringBuilder buffer = new StringBuilder();

    public void enter(String key) {
        stack.push(key);
        buffer.append(".").append(key);
    }

    /**
     * A key that is not on top of the stack, or an exit on an empty stack, is logged and ignored,
     * and the path is left unchanged.
     */
    public void exit(String key) {
        if (stack.isEmpty()) {
            LOGGER.warn("stack isEmpty, {}", key);
            return;
        }
        String current = stack.peek();
        if (current == null || !current.equals(key)) {
            LOGGER.warn("key not match, {} {}", current, key);
            return;
        }
        stack.pop();
        // remove the key together with the "." added by enter
        buffer.delete(buffer.length() - key.length() - 1, buffer.length());
    }

    public String get() {
        return buffer.toString();
    }

    /**
     * At the root no key has been entered, so no field matches there. Otherwise this is a
     * character suffix check: with .a.b, the targets b and a.b match and c does not.
     */
    public boolean matches(String target) {
        if (target == null) {
            return false;
        }
        if (stack.isEmpty()) {
            return false;
        }
        if (buffer.length() < target.length()) {
            return false;
        }
        int startIdx = buffer.length() - target.length();
        for (int i = 0; i < target.length(); i += 1) {
            if (target.charAt(i) != buffer.charAt(startIdx + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the same suffix check on any given string, such as a path with an operator cut off, but
     * without the root check.
     */
    public static boolean matches(String path, String field) {
        if (path == null || field == null) {
            return false;
        }
        if (path.length() < field.length()) {
            return false;
        }
        int startIdx = path.length() - field.length();
        for (int i = 0; i < field.length(); i += 1) {
            if (field.charAt(i) != path.charAt(startIdx + i)) {
                return false;
            }
        }
        return true;
    }
}
