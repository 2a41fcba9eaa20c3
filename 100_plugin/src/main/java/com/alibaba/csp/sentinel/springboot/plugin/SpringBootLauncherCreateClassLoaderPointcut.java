/*
 * Defines where the class-loader hook applies: the class named exactly
 * org.springframework.boot.loader.Launcher and, within it, a createClassLoader method matched on a
 * java.util.List parameter. The matchers are built once in the constructor and returned unchanged
 * by the getters.
 */
package com.alibaba.csp.sentinel.springboot.plugin;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class SpringBootLauncherCreateClassLoaderPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public SpringBootLauncherCreateClassLoaderPointcut() {
        this.classMatcher = new NameClassMatcher("org.springframework.boot.loader.Launcher");
        MethodMatcher methodNameMatcher = new NameMethodMatcher("createClassLoader");
        MethodMatcher parameterMatcher =  new ParameterMethodMatcher(new String[]{"java.util.List"},0);
        // Chained and() calls require both the name and the parameter condition, so a
        // createClassLoader overload with another signature is not selected.
        this.methodMatcher = new AndMethodMatcher()
                .and(methodNameMatcher)
                .and(parameterMatcher);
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
     * Returning false keeps subclasses of Launcher from matching through inheritance alone.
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
