/*
 * Matches methods named handle on org.eclipse.jetty.server.Server whose parameter at index 0 is an
 * AbstractHttpConnection. The and-matcher requires both conditions, so handle methods with a
 * different first parameter are not woven. ServerEnhancerTracingHandler casts argument 0 to
 * AbstractHttpConnection, which is safe only because of this parameter check.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v8x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class ServerPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("org.eclipse.jetty.server.Server");
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher("handle"))
            .and(new ParameterMethodMatcher(new String[]{"org.eclipse.jetty.server.AbstractHttpConnection"}, 0));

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
        // Subclasses of Server are matched too.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Bootstrap-loaded classes are excluded from matching.
        return false;
    }
}
