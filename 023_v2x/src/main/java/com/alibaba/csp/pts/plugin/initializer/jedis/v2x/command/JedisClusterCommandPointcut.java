/*
 * Selects the constructors and execute methods of JedisClusterCommand and its subclasses for
 * JedisClusterCommandAspectPlugin. Matching is by name only, so every constructor and every
 * execute overload reaches the handler. The handler itself checks the method name before copying
 * any endpoint.
 */
package com.alibaba.csp.pts.plugin.initializer.jedis.v2x.command;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class JedisClusterCommandPointcut implements Pointcut {

    private final ClassMatcher classMatcher;

    private final MethodMatcher methodMatcher;

    public JedisClusterCommandPointcut() {
        this.classMatcher = new NameClassMatcher("redis.clients.jedis.JedisClusterCommand");
        this.methodMatcher = new OrMethodMatcher()
                .or(new NameMethodMatcher("<init>"))
                .or(new NameMethodMatcher("execute"));
    }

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
        // JedisCluster writes its commands as anonymous subclasses of JedisClusterCommand, and
        // subclass matching includes their constructors as well.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Classes loaded by the bootstrap class loader are left out.
        return false;
    }

}
