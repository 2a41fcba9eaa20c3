/*
 * Selects where timer tracing applies: constructors and run methods of io.netty.util.TimerTask,
 * and also of any subclass or implementation, matched by method name only.
 */
package com.alibaba.csp.pts.plugin.tracer.netty.v4x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class NettyTimerPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("io.netty.util.TimerTask");

    /**
     * These names must equal the strings NettyTimerEnhancer compares against, or the advice would
     * be woven in but take no branch.
     */
    private final MethodMatcher methodMatcher = new NameMethodMatcher(Arrays.asList("<init>", "run"));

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
        // Classes loaded by the bootstrap class loader are left out of matching.
        return false;
    }

}
