package com.alibaba.csp.pts.util.redis;

/**
 * One value per thread, handed from one interceptor to a later one on the same call (e.g. the Redis
 * endpoint of a cluster command to the slot computation).
 */
public final class ThreadLocalUtils {

    private static final ThreadLocal<Object> VALUE = new ThreadLocal<Object>();

    private ThreadLocalUtils() {
    }

    public static void set(Object value) {
        VALUE.set(value);
    }

    public static Object get() {
        return VALUE.get();
    }

    public static void clear() {
        VALUE.remove();
    }
}
