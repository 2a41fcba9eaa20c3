/*
 * Selects where the enhancer runs: the methods named loadSpringFactories or loadFactories on
 * Spring's SpringFactoriesLoader, with the class matched by its exact fully qualified name.
 * Subclasses and bootstrap-loaded classes are excluded.
 */
package com.alibaba.csp.sentinel.springboot.starter.plugin;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class SpringBootStarterPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("org.springframework.core.io.support.SpringFactoriesLoader");
    /**
     * The AND combinator wraps a single name matcher, so a method is selected by its name alone.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
        .and(new NameMethodMatcher(Arrays.asList("loadSpringFactories","loadFactories")));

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
        // Only SpringFactoriesLoader itself is woven, so a subclass that overrides these methods
        // would not trigger the jar load.
        return false;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
