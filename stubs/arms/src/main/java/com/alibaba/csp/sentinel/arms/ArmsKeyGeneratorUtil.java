package com.alibaba.csp.sentinel.arms;

/**
 * Stand-in for the ARMS licence-key helper: ARMS derives a licence key from the Aliyun user id in a
 * way that is not public. This stand-in makes no real key: it returns a visibly fake label, which the
 * stand-in collector ({@code ArmsCollectorStandIn}) records like everything else, and which real ARMS would refuse.
 */
public final class ArmsKeyGeneratorUtil {

    public static String genArmsLicenseKey(String userId) {
        return userId == null ? null : "stand-in-key-" + userId;
    }

    private ArmsKeyGeneratorUtil() {}
}
