/*
 * Selects the join points for the WebFlux tracing plugin. It matches constructors named "<init>"
 * on org.springframework.web.server.handler.FilteringWebHandler whose parameters are (WebHandler,
 * List). Both name and parameter matchers must pass because they are combined with AND. That List
 * parameter is the one the tracing handler later rewrites.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.webflux.v5x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class FilteringWebHandlerPointcut implements Pointcut {

    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;


    public FilteringWebHandlerPointcut() {
        classMatcher = new NameClassMatcher("org.springframework.web.server.handler.FilteringWebHandler");
        methodMatcher = new AndMethodMatcher().and(
                new NameMethodMatcher("<init>")
        ).and(
                new ParameterMethodMatcher(new String[] {"org.springframework.web.server.WebHandler", "java.util.List"}, 0)
        );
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
     * Subclasses of FilteringWebHandler are matched too; bootstrap-loaded classes are excluded.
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
