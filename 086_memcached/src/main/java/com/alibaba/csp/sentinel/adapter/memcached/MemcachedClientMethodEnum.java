/*
 * Maps each intercepted client method, by constant name, to a parser that picks the command name,
 * the key and an optional value out of the raw argument array. Length and type checks tell apart
 * the overloads that share one method name. A non-matching overload returns null and is left
 * unguarded, while the cat and mutate parsers throw IllegalArgumentException instead. Constant
 * names must equal the client method names, because the pointcut matches on them and the enhancer
 * looks them up with valueOf.
 */
package com.alibaba.csp.sentinel.adapter.memcached;

import com.alibaba.csp.sentinel.adapter.memcached.MemcachedClientUtils.MemcachedCommand;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import static com.alibaba.csp.sentinel.adapter.memcached.MemcachedClientUtils.getMemcachedCommandKey;
import static com.alibaba.csp.sentinel.adapter.memcached.MemcachedClientUtils.getMemcachedCommandKeyValue;

/**
 * @see net.spy.memcached.MemcachedClient
 */
@SuppressWarnings("unchecked")
enum MemcachedClientMethodEnum {

    /**
     * Optimistically replace an existing value.
     */
    asyncCAS {
        @Override
        MemcachedCommand getMemcachedCommand(Object[] arguments) {
            // Only the five-argument overload is guarded. The key is at index 0 and the value is
            // read from index 3, giving name "cas", keys {arg0} and values {arg3}.
            if (arguments != null && arguments.length == 5) {
                MemcachedCommand memcachedCommand = getMemcachedCommandKeyValue("cas", arguments, 0);
                return memcachedCommand;
            }
            return null;
        }
    },

    /**
     * Append or prepend data to an existing key.
     */
    asyncCat {
        @Override
        MemcachedCommand getMemcachedCommand(Object[] arguments) {
            // The command name comes from the enum in argument 0, the key from index 2 and the
            // value from index 3. The check for more than three arguments guarantees that index 3
            // exists.
            if (arguments != null && arguments.length > 3) {
                if (arguments[0] instanceof Enum) {
                    MemcachedCommand memcachedCommand = getMemcachedCommandKeyValue(((Enum) arguments[0]).name(), arguments, 2);
                    return memcachedCommand;
                }
            }
            throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(arguments));
        }
    },

    /**
     * Get the value for a given key asynchronously.
     */
    asyncGet {
        @Override
        MemcachedCommand getMemcachedCommand(Object[] arguments) {
            // Only the two-argument overload matches, and argument 0 becomes the single key.
            if (arguments != null && arguments.length == 2) {
                MemcachedCommand memcachedCommand = getMemcachedCommandKey("get", arguments, 0);
                return memcachedCommand;
            }
            return null;
        }
    },

    /**
     * Get the value for the given key and reset its expiration.
     */
    asyncGetAndTouch {
        @Override
        MemcachedCommand getMemcachedCommand(Object[] arguments) {
            // Only the three-argument overload matches, with the key at index 0.
            if (arguments != null && arguments.length == 3) {
                MemcachedCommand memcachedCommand = getMemcachedCommandKey("getAndTouch", arguments, 0);
                return memcachedCommand;
            }
            return null;
        }
    },

    /**
     * Get the values for multiple keys from the cache asynchronously.
     */
    asyncGetBulk {
        @Override
        MemcachedCommand getMemcachedCommand(Object[] arguments) {
            if (arguments != null && arguments.length == 2) {
                // A Collection of keys and an Iterator as the second argument are both required,
                // which picks out one two-argument overload. Each key becomes one element of the
                // keys array.
                if (arguments[0] instanceof Collection<?>) {
                    if (arguments[1] instanceof Iterator<?>) {
                        MemcachedCommand memcachedCommand = new MemcachedCommand();
                        memcachedCommand.name = "getBulk";
                        memcachedCommand.keys = ((Collection<String>) arguments[0]).toArray();
                        return memcachedCommand;
                    }
                }
            }
            return null;
        }
    },

    /**
     * Gets (with CAS support) the value for the given key.
     */
    asyncGets {
        @Override
        MemcachedCommand getMemcachedCommand(Object[] arguments) {
            if (arguments != null && arguments.length == 2) {
                MemcachedCommand memcachedCommand = getMemcachedCommandKey("gets", arguments, 0);
                return memcachedCommand;
            }
            return null;
        }
    },

    /**
     * Requests a mutation operation on a cache key asynchronously.
     */
    asyncMutate {
        @Override
        MemcachedCommand getMemcachedCommand(Object[] arguments) {
            // The enum in argument 0 names the operation and argument 1 is the key; no value is
            // recorded.
            if (arguments != null && arguments.length > 1) {
                if (arguments[0] instanceof Enum) {
                    MemcachedCommand memcachedCommand = getMemcachedCommandKey(((Enum) arguments[0]).name(), arguments, 1);
                    return memcachedCommand;
                }
            }
            throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(arguments));
        }
    },

    /**
     * Store an object into memcached asynchronously.
     */
    asyncStore {
        @Override
        MemcachedCommand getMemcachedCommand(Object[] arguments) {
            // For a five-argument call such as {op, "k", 0, "v", x}, the name is op's constant
            // name, keys is {"k"} and values is {"v"}.
            if (arguments != null && arguments.length == 5) {
                if (arguments[0] instanceof Enum) {
                    MemcachedCommand memcachedCommand = getMemcachedCommandKeyValue(((Enum) arguments[0]).name(), arguments, 1);
                    return memcachedCommand;
                }
            }
            return null;
        }
    },

    /**
     * Delete the given key from the cache.
     */
    delete {
        @Override
        MemcachedCommand getMemcachedCommand(Object[] arguments) {
            if (arguments != null && arguments.length == 2) {
                // A Long second argument selects one two-argument overload, and the command name
                // is this constant's name, "delete".
                if (arguments[1] instanceof Long) {
                    MemcachedCommand memcachedCommand = getMemcachedCommandKey(name(), arguments, 0);
                    return memcachedCommand;
                }
            }
            return null;
        }
    },

    /**
     * Get the cached values for a number of keys at once.
     */
    getBulk {
        @Override
        MemcachedCommand getMemcachedCommand(Object[] arguments) {
            // Any two-argument call with a Collection first becomes "getBulk" with all its keys,
            // without the Iterator check that asyncGetBulk applies.
            if (arguments != null && arguments.length == 2) {
                if (arguments[0] instanceof Collection<?>) {
                    MemcachedCommand memcachedCommand = new MemcachedCommand();
                    memcachedCommand.name = name();
                    memcachedCommand.keys = ((Collection<String>) arguments[0]).toArray();
                    return memcachedCommand;
                }
            }
            return null;
        }
    },

    /**
     * Requests a mutation operation on a cache key.
     */
    mutate {
        @Override
        MemcachedCommand getMemcachedCommand(Object[] arguments) {
            // Parses the same way as asyncMutate: the operation name comes from argument 0 and the
            // key from argument 1.
            if (arguments != null && arguments.length > 1) {
                if (arguments[0] instanceof Enum) {
                    MemcachedCommand memcachedCommand = getMemcachedCommandKey(((Enum) arguments[0]).name(), arguments, 1);
                    return memcachedCommand;
                }
            }
            throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(arguments));
        }
    },

    /**
     * Reset the expiration of the given key.
     */
    touch {
        @Override
        MemcachedCommand getMemcachedCommand(Object[] arguments) {
            // The command is named "touch" and keyed by argument 0.
            if (arguments != null && arguments.length == 3) {
                MemcachedCommand memcachedCommand = getMemcachedCommandKey(name(), arguments, 0);
                return memcachedCommand;
            }
            return null;
        }
    },
    ;

    /**
     * null if the arguments are not recognized; some methods throw instead
     */
    abstract MemcachedCommand getMemcachedCommand(Object[] arguments);
}
