package com.taobao.csp.ahas.sentinel.api;

import java.lang.reflect.Method;

/**
 * Provides no-exceptions methods for Sentinel functions.
 *
 */
public class SphO{

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(String name) {
        // Always returns false, so code placed under if (SphO.entry(...)) never runs here and no
        // matching exit is reached.
        return false;
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(Method method) {
        return false;
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(Method method, int acquireCount) {
        return false;
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(String name, int acquireCount) {
        return false;
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(Method method, EntryType type) {
        return false;
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(String name, EntryType type) {
        return false;
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(Method method, EntryType type, int acquireCount) {
        return false;
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(String name, EntryType type, int acquireCount) {
        return false;
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(String name, EntryType type, int acquireCount, Object... args) {
        // Like every overload, returns false regardless of name, type, acquireCount or args; none
        // is read, so null or zero never throws.
        return false;
    }

    /**
     * API方式标注资源，该方法不会抛出BlockException;
     */
    public static boolean entry(Method method, EntryType type, int acquireCount, Object... args) {
        // Method-based variant behaves the same: false for any input, including a null method.
        return false;
    }

    /**
     * 退出无异常标识资源操作 该方法不会抛出BlockException;
     */
    public static void exit(int count, Object... args) {

    }

    /**
     * 退出无异常标识资源操作 该方法不会抛出BlockException;
     */
    public static void exit(int count) {

    }

    /**
     * 退出无异常标识资源操作 该方法不会抛出BlockException;
     */
    public static void exit() {

    }

}
