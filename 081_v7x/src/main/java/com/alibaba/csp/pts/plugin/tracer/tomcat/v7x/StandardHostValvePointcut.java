/*
 * Selects where tracing attaches: classes named org.apache.catalina.core.StandardHostValve,
 * including subclasses but not bootstrap-loaded classes, and methods named invoke or throwable.
 */
package com.alibaba.csp.pts.plugin.tracer.tomcat.v7x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class StandardHostValvePointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher(
        "org.apache.catalina.core.StandardHostValve");
    /**
     * Either name is enough. Through the enhancer's mapping, throwable calls go to the throwable
     * handler and invoke calls fall to the default tracing handler.
     */
    private final MethodMatcher methodMatcher = new OrMethodMatcher()
        .or(new NameMethodMatcher("invoke"))
        .or(new NameMethodMatcher("throwable"));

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
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
