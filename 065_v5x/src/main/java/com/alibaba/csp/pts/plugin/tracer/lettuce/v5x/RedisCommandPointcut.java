/*
 * Selects complete, completeExceptionally and cancel on io.lettuce.core.protocol.RedisCommand, the
 * three method names that the after handler branches on. It also matches subclasses and excludes
 * bootstrap classes.
 */
package com.alibaba.csp.pts.plugin.tracer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class RedisCommandPointcut implements Pointcut {

    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public RedisCommandPointcut() {
        this.classMatcher = new NameClassMatcher("io.lettuce.core.protocol.RedisCommand");
        // These names must match the strings compared in
        // RedisCommandEnhancerAfterHandler.beforeAdvice; a name added here without a matching
        // branch there would have its span pushed but never reported.
        this.methodMatcher = new OrMethodMatcher()
            .or(new NameMethodMatcher("complete"))
            .or(new NameMethodMatcher("completeExceptionally"))
            .or(new NameMethodMatcher("cancel"));
    }

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * RedisCommand is a Lettuce interface, so including subclasses is what brings its concrete
     * command classes under this pointcut.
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
