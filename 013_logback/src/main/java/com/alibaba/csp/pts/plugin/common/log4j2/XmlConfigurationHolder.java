package com.alibaba.csp.pts.plugin.common.log4j2;

import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

public class XmlConfigurationHolder {

    /**
     * The shadow configuration built for test-traffic logs; null until setShadow is called.
     */
    private static volatile XmlConfiguration shadow;

    public static XmlConfiguration getShadow() {
        return shadow;
    }

    public static void setShadow(XmlConfiguration configuration) {
        XmlConfigurationHolder.shadow = configuration;
    }
}
