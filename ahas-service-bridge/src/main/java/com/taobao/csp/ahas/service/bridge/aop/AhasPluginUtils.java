package com.taobao.csp.ahas.service.bridge.aop;

import com.taobao.csp.ahas.service.bridge.aop.annotation.EnableOnProperty;

/**
 * Plugin helpers used when the sandbox module registers plugins.
 */
public class AhasPluginUtils {

    private AhasPluginUtils() {
    }

    /**
     * Evaluates the class's {@link EnableOnProperty} against the system properties at the time of
     * the call. A class without the annotation is always on.
     */
    public static boolean shouldEnablePlugin(Class<?> pluginClass) {
        EnableOnProperty condition = pluginClass.getAnnotation(EnableOnProperty.class);
        if (condition == null) {
            return true;
        }
        String group = condition.group();
        if (group.length() > 0 && !isTrue(group, true)) {
            return false;
        }
        for (String property : condition.value()) {
            if (!isTrue(property, condition.matchIfMissing())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isTrue(String property, boolean ifMissing) {
        String value = System.getProperty(property);
        if (value == null) {
            return ifMissing;
        }
        return Boolean.parseBoolean(value.trim());
    }
}
