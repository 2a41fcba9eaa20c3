/*
 * Guards a resource without throwing: each entry overload fills in defaults (EntryType.OUT, one
 * permit, no arguments) and reaches one of two full overloads. Those overloads convert the type
 * through SphU.toSentinel and ask Sentinel's SphO, returning false instead of throwing when the
 * call is blocked. The exit overloads narrow to a single call into Sentinel's SphO.exit.
 */
package com.taobao.csp.ahas.sentinel.api;

import java.lang.reflect.Method;

/**
 * Provides no-exceptions methods for Sentinel functions.
 *
 */
public class SphO{

    /**
     * Shared empty argument array, so the short overloads pass no arguments without allocating one
     * per call.
     */
    private static final Object[] OBJECTS0 = new Object[0];

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(String name) {
        // For example, entry("db") behaves exactly as entry("db", EntryType.OUT, 1) with no
        // arguments.
        return entry(name, EntryType.OUT, 1, OBJECTS0);
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(Method method) {
        return entry(method, EntryType.OUT, 1, OBJECTS0);
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(Method method, int acquireCount) {
        return entry(method, EntryType.OUT, acquireCount, OBJECTS0);
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(String name, int acquireCount) {
        return entry(name, EntryType.OUT, acquireCount, OBJECTS0);
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(Method method, EntryType type) {
        return entry(method, type, 1, OBJECTS0);
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(String name, EntryType type) {
        return entry(name, type, 1, OBJECTS0);
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(Method method, EntryType type, int acquireCount) {
        return entry(method, type, acquireCount, OBJECTS0);
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(String name, EntryType type, int acquireCount) {
        return entry(name, type, acquireCount, OBJECTS0);
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(String name, EntryType type, int acquireCount, Object... args) {
        // Only this overload and the Method one reach Sentinel; a null type fails with a
        // NullPointerException inside toSentinel before Sentinel is asked.
        return com.alibaba.csp.sentinel.SphO.entry(name, SphU.toSentinel(type), acquireCount, args);
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(Method method, EntryType type, int acquireCount, Object... args) {
        return com.alibaba.csp.sentinel.SphO.entry(method, SphU.toSentinel(type), acquireCount, args);
    }

    /**
     * 退出无异常标识资源操作 该方法不会抛出BlockException;
     */
    public static void exit(int count, Object... args) {
        // Count and arguments reach Sentinel unchanged, so they match those of the entry being
        // closed, e.g. entry(name, 3) pairs with exit(3).
        com.alibaba.csp.sentinel.SphO.exit(count, args);
    }

    /**
     * 退出无异常标识资源操作 该方法不会抛出BlockException;
     */
    public static void exit(int count) {
        exit(count, OBJECTS0);
    }

    /**
     * 退出无异常标识资源操作 该方法不会抛出BlockException;
     */
    public static void exit() {
        // Pairs with a single-permit entry such as entry(name).
        exit(1, OBJECTS0);
    }

}
