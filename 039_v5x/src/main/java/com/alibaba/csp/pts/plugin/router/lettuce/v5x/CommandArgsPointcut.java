/*
 * Selects every constructor of io.lettuce.core.protocol.CommandArgs and its subclasses, excluding
 * bootstrap-loaded classes, as the join points for the route handler.
 */
package com.alibaba.csp.pts.plugin.router.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class CommandArgsPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("io.lettuce.core.protocol.CommandArgs");
    /**
     * "<init>" is the JVM name for constructors, and the handler casts argument 0 to RedisCodec,
     * so matched constructors must take the codec first.
     */
    private final MethodMatcher methodMatcher = new NameMethodMatcher("<init>");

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
