/*
 * Copies app type, project name, app name and the license, namespace and extension info from bound
 * configuration into JVM system properties, runs Sentinel's init, and enters one internal inbound
 * resource once. Each value is written only when its system property is empty and the configured
 * value has text, so values given on the command line win. The properties are set before
 * InitExecutor.doInit() so that init can read them. It also publishes the nested sidecar settings
 * as their own bean.
 */
package com.alibaba.csp.sentinel.sidecar.app.config;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.init.InitExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
public class AhasMetadataInitConfiguration {

    private final static Logger logger = LoggerFactory.getLogger(AhasMetadataInitConfiguration.class);

    @Value("${" + ConfigConstants.SENTINEL_APP_NAME_KEY + ":}")
    private String appName;

    @Value("${" + ConfigConstants.SENTINEL_APP_TYPE_KEY + ":}")
    private String appType;

    /**
     * Falls back to spring.application.name, then to an empty string.
     */
    @Value("${" + ConfigConstants.PROJECT_NAME + ":${spring.application.name:}}")
    private String projectName;

    @Autowired
    private SentinelProperties properties;

    @Bean
    protected SentinelSidecarProperties sentinelSidecarProperties() {
        // Returns the same instance held inside properties, not a copy. Because it implements
        // InitializingBean, Spring runs its afterPropertiesSet when creating this bean.
        return this.properties.getAhas().sidecar;
    }

    public void init() {
        // An empty system property counts as unset. An explicit -D value is never overwritten
        // here.
        if (StringUtils.isEmpty(System.getProperty(ConfigConstants.SENTINEL_APP_TYPE_KEY))
                && StringUtils.hasText(appType)) {
            System.setProperty(ConfigConstants.SENTINEL_APP_TYPE_KEY, appType);
        }
        if (StringUtils.isEmpty(System.getProperty(ConfigConstants.PROJECT_NAME))
                && StringUtils.hasText(projectName)) {
            System.setProperty(ConfigConstants.PROJECT_NAME, projectName);
        }
        if (StringUtils.isEmpty(System.getProperty(ConfigConstants.SENTINEL_APP_NAME_KEY))
                && StringUtils.hasText(appName)) {
            // Setting the app name also overwrites project.name, even if it was already set.
            // Example: projectName "a" is written first, then appName "b" replaces it with "b".
            System.setProperty(ConfigConstants.SENTINEL_APP_NAME_KEY, appName);
            System.setProperty(ConfigConstants.PROJECT_NAME, appName);
        }
        SentinelProperties.Ahas ahas = properties.getAhas();
        if (ahas != null) {
            if (StringUtils.isEmpty(System.getProperty(ConfigConstants.AHAS_LICENSE))
                    && StringUtils.hasText(ahas.getLicense())) {
                System.setProperty(ConfigConstants.AHAS_LICENSE, ahas.getLicense());
            }
            if (StringUtils.isEmpty(System.getProperty(ConfigConstants.AHAS_NAMESPACE))
                    && StringUtils.hasText(ahas.getNamespace())) {
                System.setProperty(ConfigConstants.AHAS_NAMESPACE, ahas.getNamespace());
            }
            if (StringUtils.isEmpty(System.getProperty(ConfigConstants.AHAS_EXTENSION_INFO))
                    && StringUtils.hasText(ahas.getExtensionInfo())) {
                System.setProperty(ConfigConstants.AHAS_EXTENSION_INFO, ahas.getExtensionInfo());
            }
        }

        // Must come after the system properties above, or init would not see them.
        InitExecutor.doInit();
        logger.info("AHAS Sentinel initialized successfully");

        // The entry is closed straight away by try-with-resources. Any Throwable, including a
        // block, is only logged, so init() never throws from here.
        try (Entry ignore = SphU.entry("INTERNAL:API-COUNT-OVERFLOW", EntryType.IN)) {
            logger.info("generate default overflow resource");
        } catch (Throwable t) {
            logger.error("resource entry error", t);
        }
    }

    public String getProjectName() {
        return projectName;
    }
}
