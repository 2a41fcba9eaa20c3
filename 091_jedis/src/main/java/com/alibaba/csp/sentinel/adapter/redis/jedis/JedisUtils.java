/*
 * Turns a reflected Jedis-style method and its argument array into a JedisCommand holding a name,
 * a key array and a value array. Every builder starts from getJedisCommandName, which rejects a
 * null method or argument array. The single-key builders then append args[0] to the name, so args
 * needs at least one element. When the arguments don't have the expected shape, the builders throw
 * IllegalArgumentException listing them.
 */
package com.alibaba.csp.sentinel.adapter.redis.jedis;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * 解析 Redis 命令
 */
class JedisUtils {

    static class JedisCommand {

        /**
         * Holds only the method name, to which some builders append the first argument; keys and
         * values stay null unless a builder fills them.
         */
        String name;
        Object[] keys;
        Object[] values;

        @Override
        public String toString() {
            return "{" +
                "name='" + name + '\'' +
                ", keys=" + Arrays.toString(keys) +
                ", values=" + Arrays.toString(values) +
                '}';
        }
    }

    static JedisCommand getJedisCommandName(Method method, Object[] args) {
        if (method == null || args == null) {
            throw new IllegalArgumentException("Null argument");
        }
        JedisCommand cmd = new JedisCommand();
        cmd.name = method.getName();
        return cmd;
    }

    static JedisCommand getJedisCommandKey(Method method, Object[] args) {
        JedisCommand cmd = getJedisCommandName(method, args);
        cmd.name += " " + args[0];
        return cmd;
    }

    static JedisCommand getJedisCommandKeys(Method method, Object[] args) {
        JedisCommand cmd = getJedisCommandName(method, args);
        if (args[0] != null && args[0].getClass().isArray()) {
            cmd.keys = (Object[]) args[0];
            return cmd;
        }
        throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(args));
    }

    static JedisCommand getJedisCommandKeyValues(Method method, Object[] args) {
        JedisCommand cmd = getJedisCommandName(method, args);
        if (args[0] != null && args[0].getClass().isArray()) {
            Object[] keyvalues = (Object[]) args[0];
            // Rounds up so an odd count still fits: 5 elements give 3 keys and 3 values, and the
            // last value stays null.
            int len = (keyvalues.length + 1) >> 1;
            cmd.keys = new Object[len];
            cmd.values = new Object[len];
            for (int i = 0; i < keyvalues.length; i++) {
                int j = i >> 1;
                if ((i & 1) == 0) {
                    cmd.keys[j] = keyvalues[i];
                } else {
                    // Stores the pair as "key@value", so {"a","1","b","2"} yields keys [a, b] and
                    // values [a@1, b@2].
                    cmd.values[j] = cmd.keys[j] + "@" + keyvalues[i];
                }
            }
            return cmd;
        }
        throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(args));
    }

    static JedisCommand getJedisCommandKeyValue(Method method, Object[] args, int idx) {
        JedisCommand cmd = getJedisCommandKey(method, args);
        // idx must point inside args; for example, idx 1 with args ["k","v"] gives the name "set
        // k" for a method named set, and values ["v"].
        if (args.length > idx) {
            cmd.values = new Object[] {args[idx]};
            return cmd;
        }
        throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(args));
    }

    static JedisCommand getJedisCommandKeyField(Method method, Object[] args, int idx) {
        JedisCommand cmd = getJedisCommandKey(method, args);
        if (args.length > idx) {
            // The field at idx becomes the only key, while the name keeps the outer key.
            cmd.keys = new Object[] {args[idx]};
            return cmd;
        }
        throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(args));
    }

    static JedisCommand getJedisCommandKeyFields(Method method, Object[] args) {
        JedisCommand cmd = getJedisCommandKey(method, args);
        // The second argument must be a non-null array, which becomes the field list.
        if (args.length > 1 && args[1] != null && args[1].getClass().isArray()) {
            cmd.keys = (Object[]) args[1];
            return cmd;
        }
        throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(args));
    }
}
