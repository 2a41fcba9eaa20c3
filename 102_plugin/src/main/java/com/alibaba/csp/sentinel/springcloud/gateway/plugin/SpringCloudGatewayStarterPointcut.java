/*
 * Chooses where the starter enhancer runs: methods named loadSpringFactories or loadFactories on
 * Spring's SpringFactoriesLoader, matched by class name. Subclasses and classes loaded by the
 * bootstrap loader are left out, so only that exact class is woven.
 */
package com.alibaba.csp.sentinel.springcloud.gateway.plugin;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class SpringCloudGatewayStarterPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("org.springframework.core.io.support.SpringFactoriesLoader");
    /**
     * With a single name matcher inside it, the AND matcher accepts a method whose name is either
     * of the two listed.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher(Arrays.asList("loadSpringFactories", "loadFactories")));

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
        return false;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
