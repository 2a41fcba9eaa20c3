/*
 * Selects which Lettuce calls are intercepted. These are the six expire-style methods, matched by
 * lowercase name, on io.lettuce.core.protocol.BaseRedisCommandBuilder and its subclasses. Classes
 * loaded by the bootstrap loader are excluded.
 */
package com.alibaba.csp.pts.plugin.router.lettuce.v5x.expire;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class RedisCommandBuilderPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher(
            "io.lettuce.core.protocol.BaseRedisCommandBuilder");

    /**
     * Matching is by name only, so every overload with one of these names is intercepted, and the
     * handler reads its expiry from argument 1.
     */
    private final MethodMatcher methodMatcher = new OrMethodMatcher()
            .or(new NameMethodMatcher(Arrays.asList("expire", "expireat", "pexpire", "pexpireat", "setex", "psetex")));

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
