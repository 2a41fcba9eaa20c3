package com.taobao.csp.ahas.sentinel.api;

public class ContextUtil {

    /**
     * Enters the invocation context of the given name for this thread, with an empty origin.
     */
    public static Context enter(String name) {
        return new SentinelContext(com.alibaba.csp.sentinel.context.ContextUtil.enter(name));
    }

    public static Context enter(String name, String origin) {
        return new SentinelContext(com.alibaba.csp.sentinel.context.ContextUtil.enter(name, origin));
    }

    public static void exit() {
        com.alibaba.csp.sentinel.context.ContextUtil.exit();
    }
}
