/*
 * Targets every method named getSlot on redis.clients.util.JedisClusterCRC16 and its subclasses.
 * There is no parameter filter, so all overloads are intercepted. The enhancer reads and replaces
 * only argument 0, so each matched overload is expected to take the key first.
 */
package com.alibaba.csp.pts.plugin.router.jedis.v2x.key;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class JedisClusterCRC16Pointcut implements Pointcut {

    private final ClassMatcher classMatcher;

    private final MethodMatcher methodMatcher;

    public JedisClusterCRC16Pointcut() {
        classMatcher = new NameClassMatcher("redis.clients.util.JedisClusterCRC16");
        // Matching by name alone means any getSlot overload added to this class is intercepted
        // too.
        methodMatcher = new NameMethodMatcher("getSlot");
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
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
