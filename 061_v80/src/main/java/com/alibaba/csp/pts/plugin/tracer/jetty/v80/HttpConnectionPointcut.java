/*
 * Selects every method named handleRequest on org.eclipse.jetty.server.HttpConnection and its
 * subclasses, excluding bootstrap-loaded classes, as the place to open and close the request span.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v80;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * 切入点为 org.eclipse.jetty.server.HttpConnection#handleRequest
 */
public class HttpConnectionPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public HttpConnectionPointcut() {
        classMatcher = new NameClassMatcher("org.eclipse.jetty.server.HttpConnection");

        // Matching is by name only, so any handleRequest overload is advised.
        methodMatcher = new AndMethodMatcher()
                .and(new NameMethodMatcher("handleRequest"));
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
        // Subclasses are still HttpConnection instances, so the handler's cast of the target stays
        // valid.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Bootstrap-loaded classes are not woven.
        return false;
    }
}
