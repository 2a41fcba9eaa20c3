/*
 * Picks the join point for the enhancer: methods named getInterceptors on the class named exactly
 * as Spring's InterceptorRegistry. Subclasses and bootstrap-loaded classes are excluded. The
 * matchers are built once in the constructor and returned unchanged.
 */
package com.alibaba.csp.sentinel.plugin.spring.webmvc;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class InterceptorRegistryPointcut implements Pointcut {

    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public InterceptorRegistryPointcut() {
        classMatcher = new NameClassMatcher("org.springframework.web.servlet.config.annotation.InterceptorRegistry");
        methodMatcher = new NameMethodMatcher("getInterceptors");
    }

    @Override
    public ClassMatcher getClassMatcher() {
        return this.classMatcher;
    }

    // org.springframework.web.servlet.config.annotation.InterceptorRegistry#getInterceptors
    @Override
    public MethodMatcher getMethodMatcher() {
        return this.methodMatcher;
    }

    @Override
    public boolean isIncludeSubClasses() {
        // With false, a subclass that overrides getInterceptors is not picked up, so only the
        // exact class named above is matched.
        return false;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
