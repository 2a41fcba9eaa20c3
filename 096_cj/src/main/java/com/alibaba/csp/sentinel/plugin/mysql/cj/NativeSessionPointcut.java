/*
 * Chooses where the cj driver is intercepted: the execSQL method of the class named
 * com.mysql.cj.NativeSession. Both matches are by name, and subclasses and bootstrap-loaded
 * classes are excluded.
 */
package com.alibaba.csp.sentinel.plugin.mysql.cj;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * MySql cj 驱动切点配置
 */
public class NativeSessionPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("com.mysql.cj.NativeSession");

    private final MethodMatcher methodMatcher = new NameMethodMatcher("execSQL");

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
        // Because this returns false, a subclass of NativeSession that overrides execSQL is not
        // intercepted.
        return false;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
