/*
 * On a shadow thread, replaces the intercepted getLoggerContext call with a separate logback
 * LoggerContext kept by ShadowObjectAsyncCreator, so shadow threads get a different context than
 * the application. On other threads the original method runs unchanged. Only the before advice
 * acts; the after and throw advices do nothing.
 */
package com.alibaba.csp.pts.plugin.initializer.logback.spring.v1x.config;

import ch.qos.logback.classic.LoggerContext;

import com.alibaba.csp.pts.util.resource.ShadowObjectAsyncCreator;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class LoggingSystemEnhancerContextHandler implements EnhancerHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(LoggingSystemEnhancerContextHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) throws InterruptProcessException {
        if (ShadowObjectAsyncCreator.isShadowThread()) {
            LoggerContext context = ShadowObjectAsyncCreator.getObject(LoggerContext.class);
            // The first lookup finds none, so a fresh context is created and saved; later lookups
            // return that same object.
            if (context == null) {
                context = new LoggerContext();
                ShadowObjectAsyncCreator.saveObject(LoggerContext.class, context);
            }
            // Ends the advice by making the intercepted method return this context instead of
            // running its own body.
            InterruptProcessException.throwReturnImmediately(context);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }
}
