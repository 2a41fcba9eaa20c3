/*
 * Selects the methods the tracer wraps: methods named performRequest whose parameters are matched
 * against org.elasticsearch.client.Request, on RestClient or any subclass. The matchers are built
 * once in the constructor and returned as they are.
 */
package com.alibaba.csp.pts.plugin.tracer.elasticsearch.v6x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class RestClientPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public RestClientPointcut() {
        this.classMatcher = new NameClassMatcher("org.elasticsearch.client.RestClient");
        // Both the name check and the parameter check must pass, so performRequest overloads that
        // take other arguments are not intercepted.
        this.methodMatcher = new AndMethodMatcher()
                .and(new NameMethodMatcher("performRequest"))
                .and(new ParameterMethodMatcher(new String[]{"org.elasticsearch.client.Request"}, 0));
    }

    @Override
    public ClassMatcher getClassMatcher() {
        return this.classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return this.methodMatcher;
    }

    /**
     * Returning true extends the class match to subclasses of RestClient.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    /**
     * Returning false keeps bootstrap-loaded classes out of matching.
     */
    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
