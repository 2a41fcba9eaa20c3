/*
 * Selects the RedisClient methods the client handler needs: the one constructor where the RedisURI
 * is known, and the listed connect methods that return connections or futures of them.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

/**
 * lettuce
 *
 */
public class RedisClientPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("io.lettuce.core.RedisClient");

    /**
     * A constructor matches only when both the name <init> and the parameter types ClientResources
     * then RedisURI hold. The handler reads argument 1 as a RedisURI, so admitting another
     * constructor here would need a matching change there.
     */
    private final MethodMatcher methodMatcher = new OrMethodMatcher()
            .or(new AndMethodMatcher()
                    .and(new NameMethodMatcher("<init>"))
                    .and(new ParameterMethodMatcher(new String[]{"io.lettuce.core.resource.ClientResources", "io.lettuce.core.RedisURI"}, 0))
            )
            .or(new NameMethodMatcher(Arrays.asList(
                            "connect", "connectAsync",
                            "connectPubSub", "connectPubSubAsync",
                            "connectSentinel", "connectSentinelAsync",
                            "connectStandaloneAsync", "connectStatefulAsync"
                    ))
            );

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
