/*
 * Selects executeMethod on org.apache.commons.httpclient.HttpMethodDirector and its subclasses for
 * instrumentation. The method matcher requires both the name and a ParameterMethodMatcher on
 * HttpMethod, the type the tracing handler casts argument 0 to.
 */
package com.alibaba.csp.pts.plugin.tracer.commons.httpclient.v3x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class HttpMethodDirectorPointcut  implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public HttpMethodDirectorPointcut() {
        this.classMatcher = new NameClassMatcher("org.apache.commons.httpclient.HttpMethodDirector");
        this.methodMatcher = new AndMethodMatcher().and(new NameMethodMatcher("executeMethod")).and(new ParameterMethodMatcher(new String[]{"org.apache.commons.httpclient.HttpMethod"}, 0));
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
        // Subclasses of HttpMethodDirector are matched as well.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Classes loaded by the bootstrap class loader are not instrumented.
        return false;
    }
}
