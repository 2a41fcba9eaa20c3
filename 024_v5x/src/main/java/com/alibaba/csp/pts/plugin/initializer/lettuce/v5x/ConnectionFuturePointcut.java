/*
 * Selects the get and join methods of Lettuce's DefaultConnectionFuture, the calls at which a
 * pending connection is handed to the caller.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

/**
 * lettuce
 *
 */
public class ConnectionFuturePointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("io.lettuce.core.DefaultConnectionFuture");

    /**
     * Matches by name only, so every overload of get and join is intercepted, whatever its
     * parameters.
     */
    private final MethodMatcher methodMatcher = new NameMethodMatcher(Arrays.asList("get", "join"));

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
        // Subclasses of DefaultConnectionFuture are matched as well, so futures of derived types
        // still pass the endpoint on.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
