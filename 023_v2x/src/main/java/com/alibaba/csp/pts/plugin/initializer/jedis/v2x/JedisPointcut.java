/*
 * Selects every BinaryJedis and BinaryJedisCluster constructor, including those of subclasses such
 * as Jedis and JedisCluster, for JedisAspectPlugin. Matching uses class names and the method name
 * "<init>", so every constructor overload is intercepted. JedisAttachAdapter therefore has to tell
 * the overloads apart by argument type.
 */
package com.alibaba.csp.pts.plugin.initializer.jedis.v2x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.OrClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class JedisPointcut implements Pointcut {

    private final ClassMatcher classMatcher;

    private final MethodMatcher methodMatcher;

    public JedisPointcut() {
        this.classMatcher = new OrClassMatcher()
                .or(new NameClassMatcher("redis.clients.jedis.BinaryJedisCluster"))
                .or(new NameClassMatcher("redis.clients.jedis.BinaryJedis"));
        this.methodMatcher = new NameMethodMatcher("<init>");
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
        // Without subclass matching, Jedis and JedisCluster, which extend these base classes,
        // would not be intercepted.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Classes loaded by the bootstrap class loader are excluded from matching.
        return false;
    }
}
