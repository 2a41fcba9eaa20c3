package com.alibaba.csp.ahas.sentinel.config;

import com.alibaba.csp.sentinel.log.RecordLog;

import org.springframework.core.env.Environment;

/**
 * Copies the AHAS client settings of the Spring environment into system properties, where the
 * AHAS client reads them.
 */
public final class ConfigRefreshUtils {

    private static final String[] KEYS = {"project.name", "ahas.namespace", "ahas.license"};

    /**
     * @param onlyIfAbsent true keeps a system property already set (e.g. by -D); false takes the
     *                     environment's current value, as after a config refresh
     */
    public static void refreshAhasConfig(Environment environment, boolean onlyIfAbsent) {
        for (String key : KEYS) {
            String value = environment.getProperty(key);
            if (value == null || value.trim().isEmpty() || (onlyIfAbsent && System.getProperty(key) != null)) {
                continue;
            }
            if (!value.equals(System.getProperty(key))) {
                System.setProperty(key, value);
                RecordLog.info("[ConfigRefreshUtils] {} refreshed", key);
            }
        }
    }

    private ConfigRefreshUtils() {}
}
