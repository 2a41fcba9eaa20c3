/*
 * Selects trySuccess and tryFailure on org.redisson.misc.RPromise and its subclasses, the two
 * completion calls at which the promise handler closes a command span.
 */
package com.alibaba.csp.pts.plugin.tracer.redisson.v2x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class RPromisePointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("org.redisson.misc.RPromise");
    /**
     * Matching is by name only, so every overload of either method is selected; the handler tells
     * them apart by method name.
     */
    private final MethodMatcher methodMatcher = new NameMethodMatcher(Arrays
        .asList(new String[] {"trySuccess", "tryFailure"}));
    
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
        return false;
    }
}
