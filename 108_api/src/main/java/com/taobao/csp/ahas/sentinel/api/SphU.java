package com.taobao.csp.ahas.sentinel.api;

import java.lang.reflect.Method;

/**
 * 通过API方式定义资源，主要有3个方法：
 * 1) {@link SphU#entry(String)}，定义资源
 * 2) {@link Entry#exit()}，退出资源，查看参见 {@link Entry}类定义
 * 3) {@link ContextUtil#enter(String, String)}，定义调用链上下文
 *
 */
public class SphU{

    /**
     * API方式标注资源
     */
    public static Entry entry(String name) throws BlockException {
        // Returns null, not an Entry, and never throws BlockException; callers must null-check
        // before calling exit or get NullPointerException.
        return null;
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(Method method) throws BlockException {
        // Method variants likewise return null, even for a null method.
        return null;
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(Method method, int acquireCount) throws BlockException {
        return null;
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(String name, int acquireCount) throws BlockException {
        return null;
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(Method method, EntryType type) throws BlockException {
        return null;
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(String name, EntryType type) throws BlockException {
        return null;
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(Method method, EntryType type, int acquireCount) throws BlockException {
        return null;
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(String name, EntryType type, int acquireCount) throws BlockException {
        return null;
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(Method method, EntryType type, int acquireCount, Object... args) throws BlockException {
        return null;
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(String name, EntryType type, int acquireCount, Object... args) throws BlockException {
        // All overloads return null regardless of name, method, type, acquireCount or args, none
        // of which is read.
        return null;
    }

}
