/*
 * Guards a resource and throws when it is blocked. Each entry overload fills in defaults
 * (EntryType.OUT, one permit, no arguments) and reaches one of two full overloads. Those overloads
 * translate the type, call Sentinel's SphU, and wrap the granted Sentinel entry in a SentinelEntry
 * that the caller later exits. A Sentinel block is caught and rethrown as this package's checked
 * BlockException, so callers catch only that type. SphO also uses toSentinel to convert its types.
 */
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
     * Shared empty argument array, so the short overloads pass no arguments without allocating one
     * per call.
     */
    private static final Object[] OBJECTS0 = new Object[0];

    /**
     * API方式标注资源
     */
    public static Entry entry(String name) throws BlockException {
        return entry(name, EntryType.OUT, 1, OBJECTS0);
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(Method method) throws BlockException {
        return entry(method, EntryType.OUT, 1, OBJECTS0);
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(Method method, int acquireCount) throws BlockException {
        return entry(method, EntryType.OUT, acquireCount, OBJECTS0);
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(String name, int acquireCount) throws BlockException {
        return entry(name, EntryType.OUT, acquireCount, OBJECTS0);
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(Method method, EntryType type) throws BlockException {
        return entry(method, type, 1, OBJECTS0);
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(String name, EntryType type) throws BlockException {
        return entry(name, type, 1, OBJECTS0);
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(Method method, EntryType type, int acquireCount) throws BlockException {
        return entry(method, type, acquireCount, OBJECTS0);
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(String name, EntryType type, int acquireCount) throws BlockException {
        return entry(name, type, acquireCount, OBJECTS0);
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(Method method, EntryType type, int acquireCount, Object... args) throws BlockException {
        try {
            // Only a granted passage is wrapped; on a block Sentinel returns no entry and the
            // catch below converts its exception instead.
            return new SentinelEntry(com.alibaba.csp.sentinel.SphU.entry(method, toSentinel(type), acquireCount, args));
        } catch (com.alibaba.csp.sentinel.slots.block.BlockException e) {
            throw blocked(e);
        }
    }

    /**
     * API方式标注资源
     */
    public static Entry entry(String name, EntryType type, int acquireCount, Object... args) throws BlockException {
        try {
            // Name form of the same path; a block here goes through the same conversion as the
            // Method form.
            return new SentinelEntry(com.alibaba.csp.sentinel.SphU.entry(name, toSentinel(type), acquireCount, args));
        } catch (com.alibaba.csp.sentinel.slots.block.BlockException e) {
            throw blocked(e);
        }
    }

    /**
     * Maps by constant name with Enum.valueOf, so every facade constant needs a Sentinel constant
     * of the same name or an IllegalArgumentException is thrown. A null type throws a
     * NullPointerException at type.name().
     */
    static com.alibaba.csp.sentinel.EntryType toSentinel(EntryType type) {
        return com.alibaba.csp.sentinel.EntryType.valueOf(type.name());
    }

    /**
     * The facade's exception for a Sentinel block, with Sentinel's exception (and its rule) as the cause.
     */
    private static BlockException blocked(com.alibaba.csp.sentinel.slots.block.BlockException e) {
        // The message is the Sentinel exception's simple class name, e.g. a block raised as
        // FlowException gives the message "FlowException".
        SentinelBlockException blocked = new SentinelBlockException(e.getClass().getSimpleName(), SphU.class);
        // initCause returns Throwable, so the typed local is returned next to keep the
        // BlockException type.
        blocked.initCause(e);
        return blocked;
    }

}
