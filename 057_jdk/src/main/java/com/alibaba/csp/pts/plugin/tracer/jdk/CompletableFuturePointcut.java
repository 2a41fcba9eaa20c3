/*
 * Selects the supplyAsync and runAsync methods of java.util.concurrent.CompletableFuture by class
 * and method name. Subclasses are matched too.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class CompletableFuturePointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("java.util.concurrent.CompletableFuture");
    private final MethodMatcher methodMatcher = new NameMethodMatcher(Arrays.asList("supplyAsync", "runAsync"));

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

    /**
     * CompletableFuture is a JDK class loaded by the bootstrap class loader, so returning false
     * here would keep it from ever matching.
     */
    @Override
    public boolean isIncludeBootstrap() {
        return true;
    }
}
