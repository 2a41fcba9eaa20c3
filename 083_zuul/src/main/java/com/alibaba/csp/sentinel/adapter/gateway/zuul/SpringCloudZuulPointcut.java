/*
 * Selects the join point for the Zuul enhancer: the method named contextInitialized on the class
 * named ZuulFilterInitializer. Both are matched by name, and both the subclass and bootstrap
 * options are turned off.
 */
package com.alibaba.csp.sentinel.adapter.gateway.zuul;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class SpringCloudZuulPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("org.springframework.cloud.netflix.zuul.ZuulFilterInitializer");
    private final MethodMatcher methodMatcher = new NameMethodMatcher("contextInitialized");

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Returning false limits matching to the named class itself, so a subclass that overrides
     * contextInitialized is not advised.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return false;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
