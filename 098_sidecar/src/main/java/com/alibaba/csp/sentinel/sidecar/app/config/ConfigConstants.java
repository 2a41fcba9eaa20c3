/*
 * Holds the system property keys that the configuration class writes to. It is a constant holder
 * with a private constructor, so it is never instantiated.
 */
package com.alibaba.csp.sentinel.sidecar.app.config;

public final class ConfigConstants {

    private ConfigConstants() {
    }

    public static final String SENTINEL_APP_NAME_KEY = "csp.sentinel.app.name";

    public static final String SENTINEL_APP_TYPE_KEY = "csp.sentinel.app.type";

    public static final String PROJECT_NAME = "project.name";

    public static final String AHAS_NAMESPACE = "ahas.namespace";

    public static final String AHAS_LICENSE = "ahas.license";

    public static final String AHAS_EXTENSION_INFO = "ahas.extensionInfo";
}
