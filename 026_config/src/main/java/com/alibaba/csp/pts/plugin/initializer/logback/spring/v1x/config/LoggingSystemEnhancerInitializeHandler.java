/*
 * When the application's LogbackLoggingSystem initializes without an explicit config location,
 * builds a second LogbackLoggingSystem through ShadowObjectAsyncCreator that writes to a derived
 * log file ending in .pts, and publishes its LoggerContext through LoggerContextHolder. Calls on
 * shadow threads return at once, so the shadow system's own intercepted initialize does nothing
 * here. Its getLoggerContext call is matched by the same pointcut and answered by the context
 * handler when on a shadow thread. Any failure is logged and not rethrown, so the application's
 * initialize still proceeds.
 */
package com.alibaba.csp.pts.plugin.initializer.logback.spring.v1x.config;

import ch.qos.logback.classic.LoggerContext;

import com.alibaba.csp.pts.plugin.common.logback.LoggerContextHolder;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.alibaba.csp.pts.util.resource.ShadowObjectAsyncCreator;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.io.FilenameUtils;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;
import com.taobao.csp.third.org.apache.commons.lang3.exception.ExceptionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.springframework.boot.logging.LogFile;
import org.springframework.boot.logging.LoggingInitializationContext;
import org.springframework.boot.logging.logback.LogbackLoggingSystem;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class LoggingSystemEnhancerInitializeHandler implements EnhancerHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(LoggingSystemEnhancerInitializeHandler.class);

    private EnhancerBarrier barrier = new EnhancerBarrier();

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(final InvokeEvent event) {
        if (ShadowObjectAsyncCreator.isShadowThread()) {
            return;
        }
        // Argument order follows the pointcut's initialize signature: initialization context,
        // config location, log file.
        final String configLocation = (String) event.getMethodArg(1);
        // An explicit config location means no shadow system is built; only the case without one
        // is shadowed.
        if (StringUtils.isNotBlank(configLocation)) {
            return ;
        }
        try {
            LogFile logFile = (LogFile) event.getMethodArg(2);
            // Fields are read reflectively; a null result counts as blank in the checks below.
            String file = (String) ReflectUtil.getFieldValueQuietly(logFile, "file");
            String path = (String) ReflectUtil.getFieldValueQuietly(logFile, "path");
            // Example: file blank, path "/logs" gives "/logs/spring.log.pts"; file "app.log" and no
            // path give "app.log.pts".
            file = StringUtils.isBlank(file) ? "spring.log" : file;
            file = StringUtils.isBlank(path) ? file + ".pts" : FilenameUtils.concat(path, file + ".pts");
            // The single-String constructor is looked up as declared and made accessible before
            // use, yielding a LogFile whose file is the derived name.
            Constructor<LogFile> declaredConstructor = LogFile.class.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
            final LogFile shadowLogFile = declaredConstructor.newInstance(file);
            final LoggingInitializationContext initializationContext= (LoggingInitializationContext) event.getMethodArg(0);
            // The result type is passed along with the callable; a null result leaves
            // LoggerContextHolder unchanged.
            LoggerContext shadowContext = (LoggerContext) ShadowObjectAsyncCreator.startAsync(new Callable() {
                @Override
                public Object call() throws Exception {
                    // Built with the intercepted call's class loader, not this handler's.
                    LogbackLoggingSystem shadowObject = new LogbackLoggingSystem(event.getClassLoader());
                    Method getLoggerContextMethod = LogbackLoggingSystem.class.getDeclaredMethod("getLoggerContext");
                    // The context is fetched before initialize, so the returned object is the one
                    // this shadow system then configures.
                    LoggerContext loggerContext = (LoggerContext) ReflectUtil.invokeMethod(shadowObject, getLoggerContextMethod);
                    // beforeInitialize runs before initialize, reusing the application's
                    // initialization context with the derived log file.
                    shadowObject.beforeInitialize();
                    shadowObject.initialize(initializationContext, configLocation, shadowLogFile);
                    return loggerContext;
                }
            }, LoggerContext.class);

            if (shadowContext != null) {
                LoggerContextHolder.set(shadowContext);
            }
        } catch (Exception e) {
            // Only the root cause message is logged, along with the pointcut that fired.
            LOGGER.error("shadow {} failed, {}", event.getPointcut(), ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }
}
