/*
 * Selects callAppenders methods whose parameter matches the ILoggingEvent type name, on logback's
 * classic Logger and its subclasses. Classes loaded by the bootstrap loader are excluded.
 */
package com.alibaba.csp.pts.plugin.router.logback.v1x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * 切面满足范围
 *
 */
public class LoggerPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("ch.qos.logback.classic.Logger");
    /**
     * Both matchers must hold: the method name must be callAppenders, and the parameter must match
     * ILoggingEvent.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher("callAppenders"))
            .and(new ParameterMethodMatcher(new String[] {"ch.qos.logback.classic.spi.ILoggingEvent"}, 0));

    @Override
    public ClassMatcher getClassMatcher() {
        return this.classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return this.methodMatcher;
    }

    /**
     * This also lets subclasses of Logger be intercepted, which is why the handler casts the
     * target to Logger.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    /**
     * Classes loaded by the bootstrap class loader are not matched.
     */
    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
