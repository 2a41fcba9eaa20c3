/*
 * Selects which calls ExecutorEnhancer intercepts: methods named execute on
 * java.util.concurrent.Executor that also pass a parameter matcher naming java.lang.Runnable. The
 * subclass and bootstrap flags are both on, so the JDK's own thread pools can be matched, since
 * they implement the interface and are loaded by the bootstrap class loader.
 */
package com.alibaba.csp.pts.plugin.tracer.jdk;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

@SuppressWarnings("all")
public class ExecutorPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("java.util.concurrent.Executor");
    /**
     * Both conditions must hold, so the executor's other methods are ignored.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
        .and(new NameMethodMatcher("execute"))
        .and(new ParameterMethodMatcher(new String[]{"java.lang.Runnable"}, 0));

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
