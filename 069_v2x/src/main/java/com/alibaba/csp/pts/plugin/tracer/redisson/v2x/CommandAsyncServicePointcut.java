/*
 * Selects the method Redisson's command layer uses to send an async command: async on
 * org.redisson.command.CommandAsyncService or any subclass, narrowed by parameter types.
 */
package com.alibaba.csp.pts.plugin.tracer.redisson.v2x;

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
     * Both the name and the parameter conditions must hold. The parameter list names boolean,
     * NodeSource, Codec, RedisCommand and Object[], which is why the tracing handler reads the
     * command at argument 3 and its arguments at argument 4.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
        .and(new AndMethodMatcher()
            .and(new NameMethodMatcher("async"))
            .and(new ParameterMethodMatcher(new String[]{
                "boolean",
                "org.redisson.connection.NodeSource",
                "org.redisson.client.codec.Codec",
                "org.redisson.client.protocol.RedisCommand",
                "java.lang.Object[]"
            }, 1)));
    
    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }
    
    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }
    
    /**
     * Subclasses are included, so a subclassed command service is traced too.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }
    
    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
