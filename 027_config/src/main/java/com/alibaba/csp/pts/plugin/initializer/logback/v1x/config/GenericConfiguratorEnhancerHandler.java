/*
 * Runs before each intercepted doConfigure(List) call and builds a fresh LoggerContext configured
 * from the same parsed events, then stores it in LoggerContextHolder. Spring Boot's configurator
 * and the plain JoranConfigurator each take their own adapter path, and any other target class is
 * only logged. The after and throw hooks do nothing.
 */
package com.alibaba.csp.pts.plugin.initializer.logback.v1x.config;

import ch.qos.logback.classic.LoggerContext;

import com.alibaba.csp.pts.plugin.common.logback.LoggerContextHolder;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.exception.ExceptionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericConfiguratorEnhancerHandler implements EnhancerHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(GenericConfiguratorEnhancerHandler.class);

    private final static String SPRINGBOOT_JORAN_CONFIGURATOR_CLASS = "org.springframework.boot.logging.logback.SpringBootJoranConfigurator";
    private final static String JORAN_CONFIGURATOR_CLASS = "ch.qos.logback.classic.joran.JoranConfigurator";

    @Override
    public boolean accept(InvokeEvent event) {
        // Every matched event is handled here; filtering by target type happens in beforeAdvice.
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) {

        // The exact runtime class name is compared, so a further subclass of either configurator
        // falls through to the warning.
        String className = event.getTarget().getClass().getName();

        if (SPRINGBOOT_JORAN_CONFIGURATOR_CLASS.equals(className)) {
            try {
                LoggerContext loggerContext = new LoggerContext();
                LogbackInitAdapter.initSpringConfig(event, loggerContext);
                LoggerContextHolder.set(loggerContext);
            } catch (Exception e) {
                // Failures are logged with their root cause and swallowed, so the intercepted call
                // still proceeds and the holder is left unset.
                LOGGER.error("shadow {} failed, {}", className, ExceptionUtils.getRootCauseMessage(e));
            }
            return;
        }

        if (JORAN_CONFIGURATOR_CLASS.equals(className)) {
            try {
                LoggerContext loggerContext = new LoggerContext();
                LogbackInitAdapter.initDefaultConfig(event, loggerContext);
                LoggerContextHolder.set(loggerContext);
            } catch (Exception e) {
                LOGGER.error("shadow {} failed, {}", className, ExceptionUtils.getRootCauseMessage(e));
            }
            return;
        }

        LOGGER.warn("{} not supported.", event.getTarget().getClass());

    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue){

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable){

    }

}
