/*
 * Calls the static initLogback of SentinelAgentLogbackManager through the given loader, wrapping
 * any failure in a RuntimeException.
 */
package com.taobao.csp.ahas.starter.initializer;

public class SentinelLogbackInitializer {

    public static void init(ClassLoader classLoader)  {
        try {
            Class<?> clazz = classLoader.loadClass("com.taobao.csp.ahas.SentinelAgentLogbackManager");
            clazz.getMethod("initLogback").invoke(null);
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to initialize logback of AHAS Sentinel agent", e);
        }
    }

}
