/*
 * Selects the join points for the task enhancer. Constructors, exec and run are matched by name on
 * ForkJoinTask, its subclasses and the bootstrap-loaded class.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class ForkJoinTaskPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("java.util.concurrent.ForkJoinTask");
    /**
     * <init> targets constructors, so context is captured when the task is created. run is
     * matched, but the enhancer ignores its events.
     */
    private final MethodMatcher methodMatcher = new NameMethodMatcher(Arrays.asList("<init>", "exec", "run"));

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
