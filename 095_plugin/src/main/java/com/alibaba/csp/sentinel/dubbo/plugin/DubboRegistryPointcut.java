/*
 * Picks the Dubbo method that the registry enhancer wraps: a method named loadDirectory, taking a
 * Map and then a String, on the class named exactly
 * com.alibaba.dubbo.common.extension.ExtensionLoader. The class and method matchers are built once
 * and returned by the getters.
 */
package com.alibaba.csp.sentinel.dubbo.plugin;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Matches Dubbo's ExtensionLoader#loadDirectory(Map, String).
 */
public class DubboRegistryPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("com.alibaba.dubbo.common.extension.ExtensionLoader");
    /**
     * A method matches only if both checks pass: the name is loadDirectory and the parameter types
     * are java.util.Map followed by java.lang.String.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
        .and(new NameMethodMatcher("loadDirectory"))
        .and(new ParameterMethodMatcher(new String[]{"java.util.Map", "java.lang.String"},0));

    @Override
    public ClassMatcher getClassMatcher() {
        return this.classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * With false, only the named class itself matches, and classes that extend it do not.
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
