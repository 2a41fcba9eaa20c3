/*
 * Reports the sidecar application type; HTTP is always reported.
 */
package com.alibaba.csp.sentinel.sidecar.app.util;

public final class SentinelSidecarUtils {

    public static boolean isHttpAppType() {
        return true;
    }

    private SentinelSidecarUtils() {
    }
}
