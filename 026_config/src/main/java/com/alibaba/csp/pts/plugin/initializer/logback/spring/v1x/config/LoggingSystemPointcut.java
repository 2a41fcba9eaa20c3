/*
 * Selects the calls the enhancer intercepts on LogbackLoggingSystem and its subclasses, excluding
 * bootstrap-loaded classes. Two method shapes qualify: initialize taking
 * LoggingInitializationContext, String and LogFile, and any method named getLoggerContext. The
 * initialize arguments are read by position in the initialize handler, so this parameter list and
 * that code must change together.
 */
package com.alibaba.csp.pts.plugin.initializer.logback.spring.v1x.config;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class LoggingSystemPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher(
            "org.springframework.boot.logging.logback.LogbackLoggingSystem");

    /**
     * The initialize branch needs both the name and the parameter list to match; getLoggerContext
     * is matched by name alone, so any overload of it is caught too.
     */
    private final MethodMatcher methodMatcher = new OrMethodMatcher()
            .or(new AndMethodMatcher()
                    .and(new NameMethodMatcher("initialize"))
                    .and(new ParameterMethodMatcher(new String[]{"org.springframework.boot.logging.LoggingInitializationContext",
                            "java.lang.String", "org.springframework.boot.logging.LogFile"}, 0)))
            .or(new NameMethodMatcher("getLoggerContext"));

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Returning true lets subclasses of LogbackLoggingSystem be intercepted as well.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
