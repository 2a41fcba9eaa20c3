package com.alibaba.csp.sentinel.setting.fallback;

/**
 * Fallback settings of blocked web resources.
 */
public final class BlockFallbackConfig {

    private BlockFallbackConfig() {
    }

    /**
     * How a blocked web request is answered: mode 1 redirects to {@code webRedirectUrl}; otherwise the
     * response gets {@code webRespStatusCode}, content type {@code webRespContentType} (1 = JSON) and
     * the body {@code webRespMessage}.
     */
    public static class WebBlockFallbackBehavior {

        private Integer webFallbackMode;
        private String webRedirectUrl;
        private Integer webRespStatusCode;
        private Integer webRespContentType;
        private String webRespMessage;

        public Integer getWebFallbackMode() {
            return webFallbackMode;
        }

        public String getWebRedirectUrl() {
            return webRedirectUrl;
        }

        public Integer getWebRespStatusCode() {
            return webRespStatusCode;
        }

        public Integer getWebRespContentType() {
            return webRespContentType;
        }

        public String getWebRespMessage() {
            return webRespMessage;
        }
    }
}
