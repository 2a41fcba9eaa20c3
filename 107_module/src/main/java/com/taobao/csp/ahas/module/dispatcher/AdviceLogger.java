/*
 * Logs exceptions raised while plugins run, using error level for ones that end the intercepted
 * call and warn level for ones that are swallowed. Each class name gets its own
 * IntervalRateLimiter, created on first use, so repeated failures are logged only when that
 * limiter allows. An immediate return is not logged.
 */
package com.taobao.csp.ahas.module.dispatcher;

import com.alibaba.csp.pts.util.concurrent.limiter.IntervalRateLimiter;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pts.shade.com.alibaba.jvm.sandbox.dependencies.org.apache.commons.lang3.exception.ExceptionUtils;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class AdviceLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdviceLogger.class);
    /**
     * Interval passed to each new IntervalRateLimiter.
     */
    private static final int LOG_INTERVAL_SEC = 10;

    /**
     * One limiter per intercepted class name, so a class that fails often does not silence the
     * logs of other classes.
     */
    private Map<String, IntervalRateLimiter> rateLimiters = new ConcurrentHashMap<String, IntervalRateLimiter>();

    public void onReturnImmediately(InvokeEvent event, Object value) {
    }

    public void onThrowsImmediately(InvokeEvent event, Throwable e) {
        IntervalRateLimiter rateLimiter = getRateLimiter(event.getClassName());
        if (rateLimiter.tryAcquire()) {
            LOGGER.error("{}#{} {} {}", event.getClassName(), event.getMethodName(), ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getStackTrace(e));
        }
    }

    public void onIgnoreException(InvokeEvent event, Throwable e) {
        IntervalRateLimiter rateLimiter = getRateLimiter(event.getClassName());
        if (rateLimiter.tryAcquire()) {
            LOGGER.warn("{}#{} {} {}", event.getClassName(), event.getMethodName(), ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getStackTrace(e));
        }
    }

    private IntervalRateLimiter getRateLimiter(String source) {
        // All events with a null class name share one limiter.
        if (source == null) {
            source = "";
        }
        IntervalRateLimiter limiter = rateLimiters.get(source);
        if (limiter == null) {
            limiter = new IntervalRateLimiter(LOG_INTERVAL_SEC);
            rateLimiters.put(source, limiter);
        }

        return limiter;
    }
}
