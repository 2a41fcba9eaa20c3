/*
 * Selects which ExecutorService calls ExecutorServiceEnhancer intercepts. These are a submit
 * overload matched with the Runnable parameter matcher, a submit overload matched with the
 * Callable parameter matcher, and methods named invokeAny or invokeAll. As in ExecutorPointcut,
 * subclass and bootstrap matching are switched on, so the JDK's pool classes can be matched.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

@SuppressWarnings("all")
public class ExecutorServicePointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("java.util.concurrent.ExecutorService");
    /**
     * A method matches if any branch of the outer or matches. Within each submit branch, both the
     * name and the parameter condition must hold. The last branch checks names alone, so every
     * overload of invokeAny and invokeAll is covered.
     */
    private final MethodMatcher methodMatcher = new OrMethodMatcher().or(new AndMethodMatcher()
        .and(new NameMethodMatcher("submit"))
        .and(new ParameterMethodMatcher(new String[]{"java.lang.Runnable"}, 2)))
        .or(new AndMethodMatcher()
            .and(new NameMethodMatcher("submit"))
            .and(new ParameterMethodMatcher(new String[]{"java.util.concurrent.Callable"}, 0)))
        .or(new NameMethodMatcher(Arrays.asList("invokeAny", "invokeAll")));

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
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return true;
    }

}
