/*
 * Chooses where routing applies: methods named callAppenders on Log4j's LoggerConfig. The enhancer
 * and the plugin consume this selection.
 */
package com.alibaba.csp.pts.plugin.router.log4j2.v2x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class LoggerConfigPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("org.apache.logging.log4j.core.config.LoggerConfig");
    private final MethodMatcher methodMatcher = new NameMethodMatcher("callAppenders");

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    @Override
    public boolean isIncludeSubClasses() {
        // Subclasses such as AsyncLoggerConfig are also matched, so asynchronous logger configs
        // get routed too.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Classes loaded by the bootstrap class loader are left uninstrumented.
        return false;
    }
}
