package com.alibaba.csp.sentinel.setting.fallback;

import com.alibaba.csp.sentinel.slots.block.BlockException;

/**
 * Looks up the fallback settings of blocked resources. The settings are made in the console; the
 * agent holds none of its own, so a blocked resource gets no configured behaviour and callers answer
 * with their default block response.
 */
public final class BlockFallbackUtils {

    private static volatile ClassLoader appContextClassLoader;

    private BlockFallbackUtils() {
    }

    /**
     * @return the configured behaviour for the blocked resource, or null when there is none
     */
    public static BlockFallbackConfig.WebBlockFallbackBehavior getFallbackBehavior(String resource, BlockException ex) {
        return null;
    }

    /**
     * Records the application loader (e.g. a Spring Boot fat-jar loader) that fallback settings
     * naming application classes are resolved against.
     */
    public static void setAppContextClassLoader(ClassLoader classLoader) {
        appContextClassLoader = classLoader;
    }
}
