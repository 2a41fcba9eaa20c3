package com.alibaba.csp.sentinel.setting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the RPC services of this process offer and call.
 */
public final class SentinelServiceDiscoveryUtil {

    /**
     * RPC resource name -> return type name, filled as provider and consumer beans are created.
     */
    public static final Map<String, String> methodCache = new ConcurrentHashMap<String, String>();

    private SentinelServiceDiscoveryUtil() {}
}
