/*
 * Gives the ForkJoinPool plugin its join points as fixed matchers, created once per instance.
 * Matching is by method name only, so every overload of execute and submit is intercepted. The
 * enhancer must therefore inspect the argument types itself.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

/**
 * Matches execute and submit by name on ForkJoinPool, including subclasses and the
 * bootstrap-loaded JDK class itself.
 */
public class ForkJoinPoolPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("java.util.concurrent.ForkJoinPool");
    /**
     * invoke is not listed. Tasks passed to ForkJoinPool.invoke reach tracing only through the
     * ForkJoinTask plugin.
     */
    private final MethodMatcher methodMatcher = new NameMethodMatcher(Arrays.asList("execute", "submit"));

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
        return true;
    }
}
