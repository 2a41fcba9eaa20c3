/*
 * Selects which methods get intercepted. It matches only the class named
 * net.spy.memcached.MemcachedClient, excluding its subclasses and bootstrap-loaded classes, and on
 * it each method whose name equals a MemcachedClientMethodEnum constant.
 */
package com.alibaba.csp.sentinel.adapter.memcached;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ManyNameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.HashSet;
import java.util.Set;

/**
 * @see net.spy.memcached.MemcachedClient
 */
public class MemcachedClientPointcut implements Pointcut {

    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public MemcachedClientPointcut() {
        // Building the name set from the enum keeps the matched methods and the enhancer's valueOf
        // lookup in step, so adding a constant adds its method name here. Matching by name takes
        // in every overload of that name, and the enum's argument checks then sort those overloads
        // out.
        MemcachedClientMethodEnum[] memcachedClientMethodEnums = MemcachedClientMethodEnum.values();
        Set<String> memcachedClientMethodNameSet = new HashSet<String>(memcachedClientMethodEnums.length);
        for (MemcachedClientMethodEnum memcachedClientMethodEnum : memcachedClientMethodEnums) {
            memcachedClientMethodNameSet.add(memcachedClientMethodEnum.name());
        }

        this.classMatcher = new NameClassMatcher("net.spy.memcached.MemcachedClient");
        this.methodMatcher = new ManyNameMethodMatcher(memcachedClientMethodNameSet);
    }

    @Override
    public ClassMatcher getClassMatcher() {
        return this.classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return this.methodMatcher;
    }

    @Override
    public boolean isIncludeSubClasses() {
        return false;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
