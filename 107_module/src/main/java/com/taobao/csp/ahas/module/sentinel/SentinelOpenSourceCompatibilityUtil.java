/*
 * Decides whether a jar path names an open-source Sentinel artifact that would clash with the
 * agent's own Sentinel. It does this by substring matching against a fixed set of artifact names
 * and two Spring Cloud Alibaba starter names.
 */
package com.taobao.csp.ahas.module.sentinel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SentinelOpenSourceCompatibilityUtil {

    /**
     * Entries are matched with contains, not equality, so a versioned name such as
     * "sentinel-core-1.8.0.jar" matches "sentinel-core".
     */
    private static final Set<String> SENTINEL_PACKAGES =
            new HashSet<>(Arrays.asList("sentinel-core", "sentinel-transport", "sentinel-parameter-flow-control",
                    "sentinel-annotation", "sentinel-cluster", "sentinel-datasource",
                    "sentinel-api-gateway-adapter-common", "sentinel-spring-webmvc-adapter", "sentinel-web-servlet",
                    "sentinel-apache-dubbo-adapter", "sentinel-dubbo-adapter", "sentinel-zuul-adapter",
                    "sentinel-spring-cloud-gateway-adapter", "sentinel-sofa-rpc-adapter", "sentinel-okhttp-adapter", "sentinel-web-adapter-common"));

    public static boolean isOpenSentinelConflictJar(String jarName) {
        if (jarName == null || jarName.isEmpty()) {
            return false;
        }
        // Only requires ".jar" somewhere in the string, so a URL ending in "!/" after the jar name
        // still passes.
        if (!jarName.contains(".jar")) {
            return false;
        }
        // This exclusion is checked before the package list, so a path like
        // "ahas-sentinel-core.jar" returns false even though it contains "sentinel-core".
        if (jarName.contains("ahas")) {
            // 可能的AHAS sentinel jar
            return false;
        }
        for (String m : SENTINEL_PACKAGES) {
            if (jarName.contains(m)) {
                return true;
            }
        }
        if (isScaSentinelJar(jarName)) {
            return true;
        }
        return false;
    }

    private static boolean isScaSentinelJar(String jarName) {
        return jarName.contains("spring-cloud-starter-alibaba-sentinel") || jarName.contains("spring-cloud-alibaba-sentinel");
    }

}
