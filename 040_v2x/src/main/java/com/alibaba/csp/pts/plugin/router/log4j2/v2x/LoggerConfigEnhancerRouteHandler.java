/*
 * Redirects log output produced by tagged test traffic. When the current tracer carries a test
 * bag, an intercepted LoggerConfig.callAppenders call is replayed on the same-named logger of the
 * shadow XML configuration. The original call is then cut short, so its appenders do not see the
 * event.
 */
package com.alibaba.csp.pts.plugin.router.log4j2.v2x;

import com.alibaba.csp.pts.plugin.common.log4j2.XmlConfigurationHolder;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

public class LoggerConfigEnhancerRouteHandler implements EnhancerHandler {

    @Override
    public boolean accept(InvokeEvent event) {
        return TracerFactory.getTracer().hasTestBag();
    }

    @Override
    public void beforeAdvice(InvokeEvent event) throws InterruptProcessException {
        LoggerConfig loggerConfig = (LoggerConfig) event.getTarget();
        LogEvent logEvent = (LogEvent) event.getMethodArg(0);
        // Route the event to the same-named logger of the shadow configuration and skip the original call
        XmlConfiguration shadowXmlConfiguration = XmlConfigurationHolder.getShadow();
        // Log4j's getLoggerConfig falls back to the nearest ancestor, and ultimately the root
        // logger, when no exact name exists. For example, a missing "a.b.c" resolves to "a.b" or
        // the root.
        LoggerConfig config = shadowXmlConfiguration.getLoggerConfig(loggerConfig.getName());
        ReflectUtil.invokeMethodByName(config, "callAppenders", new Object[]{logEvent});
        // Makes the framework return null at once; callAppenders is void, so the null value is
        // harmless.
        InterruptProcessException.throwReturnImmediately(null);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }

}
