package com.alibaba.csp.sentinel.arms;

/**
 * Stand-in for the ARMS licence-key helper: ARMS derives a licence key from the Aliyun user id in a
 * way that is not public. This stand-in makes no real key; it returns a visibly fake one that only
 * the stand-in collector ({@code ArmsCollectorStandIn}) takes, and which real ARMS would refuse.
 */
public final class ArmsKeyGeneratorUtil {

    public static String genArmsLicenseKey(String userId) {
        return userId == null ? null : "stand-in-key-" + userId;
    }

    private ArmsKeyGeneratorUtil() {}
}
