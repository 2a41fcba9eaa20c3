package com.taobao.csp.ahas.service.bridge.logger;

import com.taobao.csp.ahas.middleware.logger.Logger;

/**
 * Holds the logger shared by the agent core and the plugins.
 */
public class LoggerInit {

    /**
     * Name of the underlying logger, so that the log configuration can route it.
     */
    public static final String LOGGER_NAME = "com.taobao.csp.ahas";

    public static final Logger LOGGER = new Slf4jLogger(LOGGER_NAME);

    private LoggerInit() {
    }
}
