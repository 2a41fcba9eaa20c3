/*
 * Selects the constructors of AbstractRedisAsyncCommands and its subclasses, since <init> is the
 * JVM's name for constructors.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * lettuce
 */
public class RedisAsyncCommandsPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("io.lettuce.core.AbstractRedisAsyncCommands");

    /**
     * Every constructor matches, whatever its parameters; the handler still relies on argument 0
     * being the connection.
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
        // Subclass constructors are matched too; as an abstract class, AbstractRedisAsyncCommands
        // is never instantiated directly.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
