/*
 * Selects the handle methods on org.eclipse.jetty.server.Server and its subclasses that also meet
 * a parameter condition naming HttpConnection; bootstrap-loaded classes are excluded. This is the
 * point where ServerEnhancerTracingHandler tags the request span with the outcome. That handler
 * casts method argument 0 to HttpConnection, so it depends on this parameter condition.
 */
package com.alibaba.csp.pts.plugin.tracer.jetty.v80;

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

        // Both conditions must hold. The name alone would match any method called handle, so the
        // parameter condition narrows the match to the form that receives the connection.
        methodMatcher = new AndMethodMatcher()
                .and(new NameMethodMatcher("handle"))
                .and(new ParameterMethodMatcher(new String[]{"org.eclipse.jetty.server.HttpConnection"}, 0));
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
        // Subclasses of Server are advised too, because weaving is not limited to the exact class.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Bootstrap-loaded classes are skipped.
        return false;
    }
}
