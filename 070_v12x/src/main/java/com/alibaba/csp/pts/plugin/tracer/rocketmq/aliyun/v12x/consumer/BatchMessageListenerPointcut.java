/*
 * Selects where batch tracing applies: a consume method taking java.util.List and ConsumeContext
 * on the ONS BatchMessageListener type. Both matchers are built once and returned by the getters,
 * and the framework combines them with the two flags below.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class BatchMessageListenerPointcut implements Pointcut {
    /**
     * Class Matcher
     */
    private final ClassMatcher classMatcher = new NameClassMatcher("com.aliyun.openservices.ons.api.batch.BatchMessageListener");

    /**
     * Method matcher
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
        .and(new NameMethodMatcher("consume"))
        .and(
            new ParameterMethodMatcher
                (new String[]{"java.util.List", "com.aliyun.openservices.ons.api.ConsumeContext"}, 0)
        );

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        // The method name and the parameter types must both match, because the AndMethodMatcher
        // joins the two conditions.
        return methodMatcher;
    }

    @Override
    public boolean isIncludeSubClasses() {
        // Set to true so that types below the named listener in the hierarchy are considered as
        // well.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Classes loaded by the bootstrap class loader are left out.
        return false;
    }
}
