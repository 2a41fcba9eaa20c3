/*
 * Tells the AOP bridge which calls to intercept: methods of the class named
 * redis.clients.jedis.Jedis whose names equal a JedisMethodEnum constant name. Both matchers are
 * built once in the constructor, and the getters return those same instances.
 */
package com.alibaba.csp.sentinel.adapter.redis.jedis;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ManyNameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.HashSet;
import java.util.Set;

/**
 * @description Jedis Pointcut
 */
public class JedisPointcut implements Pointcut {

    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    /**
     * Every enum constant's name() becomes a method name to match, so adding a constant adds
     * interception, and each constant name must match the Jedis method name exactly.
     */
    public JedisPointcut() {
        JedisMethodEnum[] values = JedisMethodEnum.values();
        Set<String> methodNameSet = new HashSet<>(values.length);
        for (JedisMethodEnum jedisMethodEnum : values) {
            methodNameSet.add(jedisMethodEnum.name());
        }

        classMatcher = new NameClassMatcher("redis.clients.jedis.Jedis");
        methodMatcher = new ManyNameMethodMatcher(methodNameSet);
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
     * Returning false matches only the named class, not classes that extend it.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return false;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
