/*
 * Selects what the tracing advice intercepts: the type com.mongodb.connection.Connection and its
 * subtypes, limited to methods named insert, update, delete, command, query or getMore. Methods
 * are matched by name alone, so every overload counts. Classes loaded by the bootstrap loader are
 * skipped.
 */
package com.alibaba.csp.pts.plugin.tracer.mongodb.v3x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class ConnectionPointcut implements Pointcut {

    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public ConnectionPointcut() {
        this.classMatcher = new NameClassMatcher("com.mongodb.connection.Connection");
        // Each name here reaches ConnectionEnhancerTracingHandler as the event's method name,
        // which the handler uses as the registry key for its parser.
        this.methodMatcher = new OrMethodMatcher().or(new NameMethodMatcher("insert"))
                .or(new NameMethodMatcher("update"))
                .or(new NameMethodMatcher("delete"))
                .or(new NameMethodMatcher("command"))
                .or(new NameMethodMatcher("query"))
                .or(new NameMethodMatcher("getMore"));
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
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
