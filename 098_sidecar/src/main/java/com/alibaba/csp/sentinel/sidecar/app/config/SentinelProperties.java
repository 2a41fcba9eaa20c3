/*
 * Binds configuration with no prefix, so keys under ahas.* fill the nested Ahas object and
 * ahas.sidecar.* fill its sidecar settings. The validation annotation applies to the bound result.
 */
package com.alibaba.csp.sentinel.sidecar.app.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties
public class SentinelProperties {

    /**
     * Final with no setter, so binding fills this existing instance through getAhas() and
     * getAhas() never returns null.
     */
    private final Ahas ahas = new Ahas();

    public Ahas getAhas() {
        return ahas;
    }

    public static class Ahas {

        private String license;

        private String namespace;

        private String extensionInfo;

        /**
         * Starts as a default instance, so it is present even when no ahas.sidecar keys are
         * configured. setSidecar can replace it.
         */
        public SentinelSidecarProperties sidecar = new SentinelSidecarProperties();

        public String getLicense() {
            return license;
        }

        public void setLicense(String license) {
            this.license = license;
        }

        public String getNamespace() {
            return namespace;
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public String getExtensionInfo() {
            return extensionInfo;
        }

        public void setExtensionInfo(String extensionInfo) {
            this.extensionInfo = extensionInfo;
        }

        public SentinelSidecarProperties getSidecar() {
            return sidecar;
        }

        public void setSidecar(final SentinelSidecarProperties sidecar) {
            this.sidecar = sidecar;
        }
    }
}
