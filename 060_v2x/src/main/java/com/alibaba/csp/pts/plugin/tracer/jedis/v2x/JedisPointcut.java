/*
 * Chooses which Jedis calls get instrumented. It matches classes named BinaryJedis or
 * BinaryJedisCluster and, through isIncludeSubClasses, their subclasses. It then keeps every
 * method whose name is not in JedisMethodList.excludes(). Both matchers are built once in the
 * constructor and shared by the getters.
 */
package com.alibaba.csp.pts.plugin.tracer.jedis.v2x;

import com.alibaba.csp.pts.plugin.common.redis.JedisMethodList;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.OrClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NotMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class JedisPointcut implements Pointcut {

    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public JedisPointcut() {
        // class matcher setting
        this.classMatcher = new OrClassMatcher()
                .or(new NameClassMatcher("redis.clients.jedis.BinaryJedisCluster"))
                .or(new NameClassMatcher("redis.clients.jedis.BinaryJedis"));

        // method matcher setting
        this.methodMatcher = new NotMethodMatcher()
                .not(new NameMethodMatcher(JedisMethodList.excludes()));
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
        // True lets subclasses such as Jedis, which extends BinaryJedis, be matched even though
        // only the base class names are listed.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
