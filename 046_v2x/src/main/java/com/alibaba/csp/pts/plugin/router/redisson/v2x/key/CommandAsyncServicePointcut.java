/*
 * Selects for interception the async methods of CommandAsyncService and its subclasses whose
 * parameters are boolean, NodeSource, Codec, RedisCommand and Object[]. Bootstrap classes are
 * excluded.
 */
package com.alibaba.csp.pts.plugin.router.redisson.v2x.key;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class CommandAsyncServicePointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("org.redisson.command.CommandAsyncService");
    /**
     * The outer AndMethodMatcher wraps one inner matcher that requires the name async and this
     * parameter list. The route and tracing handlers read arguments 3 and 4 by position, so this
     * list fixes their indexes.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new AndMethodMatcher()
                    .and(new NameMethodMatcher("async"))
                    .and(new ParameterMethodMatcher(new String[]{"boolean", "org.redisson.connection.NodeSource", "org.redisson.client.codec.Codec", "org.redisson.client.protocol.RedisCommand", "java.lang.Object[]"  }, 1)));

    @Override
    public boolean isIncludeBootstrap() {
        return false;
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
        // With subclasses included, an async method declared in a class extending
        // CommandAsyncService is matched as well.
        return true;
    }
}
