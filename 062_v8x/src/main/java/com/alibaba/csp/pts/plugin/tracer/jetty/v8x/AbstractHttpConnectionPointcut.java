/*
 * Selects every method named handleRequest on org.eclipse.jetty.server.AbstractHttpConnection,
 * matching by name alone so any overload of that name is included.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v8x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class AbstractHttpConnectionPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("org.eclipse.jetty.server.AbstractHttpConnection");
    private final MethodMatcher methodMatcher = new NameMethodMatcher("handleRequest");

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Jetty declares this class abstract, so the connection that actually runs is a subclass;
     * without subclass matching nothing would be woven.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    /**
     * Bootstrap-loaded classes are left out of matching.
     */
    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
