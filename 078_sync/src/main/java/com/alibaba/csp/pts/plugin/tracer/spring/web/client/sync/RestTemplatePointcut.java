/*
 * Selects the two RestTemplate methods that RestTemplateEnhancer dispatches on by name. The first
 * is doExecute(URI, HttpMethod, RequestCallback, ResponseExtractor), whose handler opens and
 * closes the client span. The second is handleResponse(URI, HttpMethod, ClientHttpResponse), whose
 * handler stores the status code on that span. The order of a traced call is: doExecute starts,
 * handleResponse runs inside it and tags the status, then doExecute ends and reports that status.
 * Only these exact parameter lists are matched; overloads with other parameters are not
 * intercepted.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.web.client.sync;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * RestTemplatePointcut.java
 *
 */
public class RestTemplatePointcut implements Pointcut {
    /**
     * Only RestTemplate is matched by name; isIncludeSubClasses extends this to its subclasses.
     */
    private final ClassMatcher  classMatcher  = new NameClassMatcher(
                                                      "org.springframework.web.client.RestTemplate");
    /**
     * A method matches if either branch accepts it, and each branch needs both the method name and
     * the full parameter-type list in order. Changing a method name here requires the matching key
     * in RestTemplateEnhancer to change too. The handlers also read arguments by position: the URI
     * and HttpMethod at 0 and 1, and the ClientHttpResponse at 2, so reordering these types would
     * break them.
     */
    private final MethodMatcher methodMatcher = new OrMethodMatcher()
                                                      .or(
                                                        new AndMethodMatcher()
                                                                .and(
                                                                  new NameMethodMatcher(
                                                                          "doExecute"))
                                                                .and(
                                                                  new ParameterMethodMatcher(
                                                                          new String[] {
                                                                                  "java.net.URI",
                                                                                  "org.springframework.http.HttpMethod",
                                                                                  "org.springframework.web.client.RequestCallback",
                                                                                  "org.springframework.web.client.ResponseExtractor" },
                                                                          0)))
                                                      .or(
                                                        new AndMethodMatcher()
                                                                .and(
                                                                  new NameMethodMatcher(
                                                                          "handleResponse"))
                                                                .and(
                                                                  new ParameterMethodMatcher(
                                                                          new String[] {
                                                                                  "java.net.URI",
                                                                                  "org.springframework.http.HttpMethod",
                                                                                  "org.springframework.http.client.ClientHttpResponse" },
                                                                          0)));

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
        // Subclasses of RestTemplate inherit the interception, so their doExecute and
        // handleResponse calls are traced too.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Classes from the bootstrap class loader are excluded.
        return false;
    }
}
