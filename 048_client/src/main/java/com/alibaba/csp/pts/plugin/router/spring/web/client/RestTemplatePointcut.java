/*
 * Selects RestTemplate's four-argument doExecute(URI, HttpMethod, RequestCallback,
 * ResponseExtractor) as the interception point. The match uses the class name, the method name and
 * the parameter types, extends to subclasses and excludes bootstrap-loaded classes.
 */
package com.alibaba.csp.pts.plugin.router.spring.web.client;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 *  RestTemplate.doExecute 的AOP切面
 */

public class RestTemplatePointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher(
            "org.springframework.web.client.RestTemplate");

    /**
     * Both matchers must hold. The parameter list fixes the argument positions the mock handler
     * reads: index 0 is the URI, 1 the HTTP method and 3 the extractor.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher("doExecute"))
            .and(new ParameterMethodMatcher(new String[]{"java.net.URI", "org.springframework.http.HttpMethod", "org.springframework.web.client.RequestCallback", "org.springframework.web.client.ResponseExtractor"}, 0));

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
        // Subclasses of RestTemplate are matched too, so templates derived from it are also
        // intercepted.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
