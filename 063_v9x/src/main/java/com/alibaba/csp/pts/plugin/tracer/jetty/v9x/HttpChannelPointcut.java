/*
 * Selects the join point for HttpChannelAspectPlugin: any method named handle on
 * org.eclipse.jetty.server.HttpChannel, matched by name alone with no parameter check.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v9x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class HttpChannelPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public HttpChannelPointcut() {
        classMatcher = new NameClassMatcher("org.eclipse.jetty.server.HttpChannel");
        methodMatcher = new NameMethodMatcher("handle");
    }

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Returning true extends the match to subclasses of HttpChannel. Their handle calls then reach
     * the tracing handler, which casts the target to HttpChannel.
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
