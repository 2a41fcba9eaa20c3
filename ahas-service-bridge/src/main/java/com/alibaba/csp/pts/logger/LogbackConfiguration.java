package com.alibaba.csp.pts.logger;

import java.io.InputStream;

import pts.shade.ch.qos.logback.classic.LoggerContext;
import pts.shade.ch.qos.logback.classic.joran.JoranConfigurator;
import pts.shade.ch.qos.logback.core.util.StatusPrinter;
import pts.shade.org.slf4j.ILoggerFactory;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * Configures the agent's own logback (relocated under pts.shade, apart from the application's
 * logging), to which the relocated slf4j of the agent, the plugins and the sandbox is bound.
 */
public class LogbackConfiguration {

    /**
     * Replaces the current configuration with the given logback XML; the stream is closed.
     */
    public static void init(InputStream configuration) throws Exception {
        try {
            ILoggerFactory factory = LoggerFactory.getILoggerFactory();
            if (!(factory instanceof LoggerContext)) {
                throw new IllegalStateException("the agent's slf4j is not bound to its logback but to "
                    + factory.getClass().getName());
            }
            LoggerContext context = (LoggerContext) factory;
            context.reset();
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(context);
            configurator.doConfigure(configuration);
            StatusPrinter.printInCaseOfErrorsOrWarnings(context);
        } finally {
            configuration.close();
        }
    }
}
