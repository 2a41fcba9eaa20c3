/*
 * Selects the interception points: classes matched by the name AsyncTaskExecutor, including
 * subclasses but excluding bootstrap classes, and within them methods named submit or execute
 * whose parameter matcher accepts Callable or Runnable. The matchers are built once in the
 * constructor and returned unchanged by the getters.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.core.async;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class AsyncTaskExecutorPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public AsyncTaskExecutorPointcut() {
        this.classMatcher = new NameClassMatcher("org.springframework.core.task.AsyncTaskExecutor");
        // Three alternatives joined by OR, each an AND of a name check and a parameter-type check.
        // The enhancer only reads the first argument, so every matched method must take its task
        // there.
        methodMatcher = new OrMethodMatcher()
                // submit
                .or(new AndMethodMatcher()
                        .and(new NameMethodMatcher("submit"))
                        .and(new ParameterMethodMatcher(new String[]{"java.util.concurrent.Callable"}, 0))
                )
                .or(new AndMethodMatcher()
                        .and(new NameMethodMatcher("submit"))
                        .and(new ParameterMethodMatcher(new String[]{"java.lang.Runnable"}, 0))
                )
                //execute
                .or(new AndMethodMatcher()
                        .and(new NameMethodMatcher("execute"))
                        .and(new ParameterMethodMatcher(new String[]{"java.lang.Runnable"}, 1))
                );
    }

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Returning true extends the name match from the interface itself to the classes that derive
     * from it.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
