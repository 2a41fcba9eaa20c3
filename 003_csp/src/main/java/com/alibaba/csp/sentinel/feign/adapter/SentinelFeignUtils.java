/*
 * Detects once, when the class loads, which Feign and Spring Cloud classes are on the classpath,
 * and exposes the results through static getters.
 */
package com.alibaba.csp.sentinel.feign.adapter;

/**
 * Utils for Feign adapter
 */
public class SentinelFeignUtils {
    /**
     * Prefix of feign resource
     */
    public static final String FEIGN_RESOURCE_PREFIX = "feign:";
    private static boolean feign10xExists = false;
    private static boolean springCloudUnderF = false;

    static {
        // Any Throwable from the lookup, not only ClassNotFoundException, counts as the class
        // being absent.
        try {
            Class.forName("feign.AsyncResponseHandler");
            feign10xExists = true;
        } catch (Throwable t) {
            feign10xExists = false;
        }

        // The flag is inverted: springCloudUnderF is true only when FeignContext cannot be loaded.
        try {
            Class.forName("org.springframework.cloud.openfeign.FeignContext");
            springCloudUnderF = false;
        } catch (Throwable t) {
            springCloudUnderF = true;
        }
    }

    public static boolean hasFeign10xClasses() {
        return feign10xExists;
    }

    public static boolean isSpringCloudUnderFClasses() {
        return springCloudUnderF;
    }

    private SentinelFeignUtils() {

    }
}
