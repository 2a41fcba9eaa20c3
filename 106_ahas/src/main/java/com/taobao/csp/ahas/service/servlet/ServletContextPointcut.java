/*
 * Targets the constructors of javax.servlet.ServletContext and its subclasses, leaving out classes
 * from the bootstrap loader, by combining a class-name matcher with a method-name matcher.
 */
package com.taobao.csp.ahas.service.servlet;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class ServletContextPointcut implements Pointcut {

    private final ClassMatcher classMatcher
        = new NameClassMatcher("javax.servlet.ServletContext");
    /**
     * "<init>" is the JVM name for a constructor.
     */
    private final MethodMatcher methodMatcher
        = new NameMethodMatcher("<init>");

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
        // ServletContext is an interface, so it has no constructors of its own; without subclasses
        // the match would find nothing.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
