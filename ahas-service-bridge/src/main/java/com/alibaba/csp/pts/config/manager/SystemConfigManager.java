package com.alibaba.csp.pts.config.manager;

import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

/**
 * The "system" part of the load-test configuration. Values missing there fall back to the agent's
 * system properties (project.name, ahas.license, ahas.namespace), then to "".
 */
public final class SystemConfigManager {

    /** Tracing provider that turns the pts tracer off. */
    public static final String PROVIDER_ARMS = "arms";
    public static final String PROVIDER_PTS = "pts";

    private static volatile JSONObject config = new JSONObject();

    private SystemConfigManager() {
    }

    /**
     * @return "pts" (default) or "arms" (pts tracing off)
     */
    public static String getTracingProvider() {
        return get("tracingProvider", null, PROVIDER_PTS);
    }

    /**
     * In strict mode load-test traffic that finds no route rule is blocked instead of reaching the
     * production resource.
     */
    public static boolean isInStrictRoutingMode() {
        return config.getBooleanValue("strictRoutingMode");
    }

    public static String getLicenseKey() {
        return get("licenseKey", "ahas.license", "");
    }

    public static String getNamespace() {
        return get("namespace", "ahas.namespace", "");
    }

    public static String getAppName() {
        return get("appName", "project.name", "");
    }

    public static String getAgentId() {
        return get("agentId", null, "");
    }

    private static String get(String key, String property, String defaultValue) {
        String value = config.getString(key);
        if (value == null && property != null) {
            value = System.getProperty(property);
        }
        return value == null ? defaultValue : value;
    }

    /**
     * @return the action that makes the parsed part (null: empty) current
     */
    public static Runnable prepare(JSONObject system) {
        final JSONObject parsed = system == null ? new JSONObject() : system;
        return new Runnable() {
            @Override
            public void run() {
                config = parsed;
            }
        };
    }
}
