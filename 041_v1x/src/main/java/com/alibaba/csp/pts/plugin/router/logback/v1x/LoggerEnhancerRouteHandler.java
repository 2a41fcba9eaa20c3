/*
 * Reroutes intercepted callAppenders calls. The accept method passes only when the current trace
 * carries a test bag. The before advice then fetches the logger of the same name from the context
 * held by LoggerContextHolder and sends it the event. It then ends the original call so the real
 * appenders are skipped. After and throw advice do nothing.
 */
package com.alibaba.csp.pts.plugin.router.logback.v1x;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.alibaba.csp.pts.plugin.common.logback.LoggerContextHolder;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

/**
 * 路由处理
 *
 */
public class LoggerEnhancerRouteHandler implements EnhancerHandler {

    @Override
    public boolean accept(InvokeEvent event) {
        //判断当前流量是否是需要路由的测试流量
        return TracerFactory.getTracer().hasTestBag();
    }

    @Override
    public void beforeAdvice(InvokeEvent event) throws InterruptProcessException {
        // The cast holds because the pointcut matches only logback's classic Logger and its
        // subclasses.
        final Logger logger = (Logger) event.getTarget();
        final Logger shadowLogger = LoggerContextHolder.get().getLogger(logger.getName());
        // If no logger of that name is found, the original call runs unchanged.
        if(shadowLogger != null) {
            //进行日志转储
            shadowLogger.callAppenders((ILoggingEvent) event.getMethodArg(0));
            // Returns from the void callAppenders at once, so the event is not also written by the
            // original logger's appenders.
            InterruptProcessException.throwReturnImmediately(null);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }


}
