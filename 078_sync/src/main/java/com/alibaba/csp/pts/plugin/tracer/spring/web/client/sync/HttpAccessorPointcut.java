/*
 * Selects which methods receive trace-header injection. The target is any method named
 * createRequest whose parameter list is URI followed by HttpMethod. The method must be declared on
 * HttpAccessor or RestTemplate, or on a subclass of either. Together with HttpAccessorEnhancer,
 * this limits tracing to the point where the outgoing request object is built, before it is sent.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

/**
 * HttpAccessorPointcut
 *
 */
public class HttpAccessorPointcut implements Pointcut {
    /**
     * Matches the two classes by their fully qualified names, listed as plain strings.
     */
    private final ClassMatcher classMatcher   = new NameClassMatcher(
                                                      Arrays
                                                              .asList(new String[] {
                                                                      "org.springframework.http.client.support.HttpAccessor",
                                                                      "org.springframework.web.client.RestTemplate" }));
    /**
     * A method qualifies only if both matchers accept it: its name is createRequest and its
     * parameter types are URI and HttpMethod in that order.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
                                                      .and(
                                                        new NameMethodMatcher("createRequest"))
                                                      .and(
                                                        new ParameterMethodMatcher(
                                                                new String[] {
                                                                        "java.net.URI",
                                                                        "org.springframework.http.HttpMethod" },
                                                                0));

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
        // Extends matching to subclasses, so RestTemplate subclasses and other HttpAccessor
        // descendants are intercepted too.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Classes from the bootstrap class loader are not matched.
        return false;
    }
}
