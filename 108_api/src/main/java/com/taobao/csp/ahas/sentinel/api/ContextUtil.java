package com.taobao.csp.ahas.sentinel.api;

public class ContextUtil {

    /**
     * Both enter overloads always return null; check before calling getCurEntry.
     */
    public static Context enter(String name) {
        return null;
    }

    public static Context enter(String name, String origin) {
        return null;
    }

    public static void exit() {

    }
}
