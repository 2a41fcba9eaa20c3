/*
 * Holds the parsed form of an intercepted call, plus two helpers that build it from an argument
 * array.
 */
package com.alibaba.csp.sentinel.adapter.memcached;

import java.util.Arrays;

class MemcachedClientUtils {

    static class MemcachedCommand {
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

    /**
     * Wraps the single argument at keyIndex as the keys array and leaves values null. keyIndex
     * must lie within the array.
     */
    static MemcachedCommand getMemcachedCommandKey(String name, Object[] arguments, int keyIndex) {
        MemcachedCommand memcachedCommand = new MemcachedCommand();
        memcachedCommand.name = name;
        memcachedCommand.keys = new Object[]{arguments[keyIndex]};
        return memcachedCommand;
    }

    /**
     * The value is always taken from index 3, whatever keyIndex is, so callers must supply at
     * least four arguments.
     */
    static MemcachedCommand getMemcachedCommandKeyValue(String name, Object[] arguments, int keyIndex) {
        MemcachedCommand memcachedCommand = getMemcachedCommandKey(name, arguments, keyIndex);
        memcachedCommand.values = new Object[]{arguments[3]};
        return memcachedCommand;
    }

}
