/*
 * Selects Jetty's Server.handle for ServerAspectPlugin and narrows the match by both method name
 * and first parameter, so a handle method is intercepted only when its parameter 0 is an
 * HttpChannel.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v9x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class ServerPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public ServerPointcut() {
        classMatcher = new NameClassMatcher("org.eclipse.jetty.server.Server");
        // A method must satisfy both matchers. The check on index 0 is what lets
        // ServerEnhancerTracingHandler cast getMethodArg(0) to HttpChannel without testing its
        // type.
        methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher("handle"))
            .and(new ParameterMethodMatcher(new String[] {"org.eclipse.jetty.server.HttpChannel"}, 0));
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
     * Returning true also matches handle on classes that extend org.eclipse.jetty.server.Server.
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
