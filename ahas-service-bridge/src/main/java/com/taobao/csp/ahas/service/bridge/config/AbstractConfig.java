package com.taobao.csp.ahas.service.bridge.config;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of a configuration whose keys share a prefix.
 * <p>
 * System properties that start with the prefix are taken in when the config is created, so they
 * are already present when subclasses fill in further values (for example from properties files)
 * and win over them.
 */
public abstract class AbstractConfig {

    private final String prefix;

    private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

    public AbstractConfig(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
        Properties systemProperties = System.getProperties();
        for (String key : systemProperties.stringPropertyNames()) {
            String value = systemProperties.getProperty(key);
            if (key.startsWith(this.prefix) && value != null) {
                properties.put(key, value);
            }
        }
    }

    /**
     * @return the live map of this config's values, by full key
     */
    protected Map<String, Object> getProperties() {
        return properties;
    }
}
