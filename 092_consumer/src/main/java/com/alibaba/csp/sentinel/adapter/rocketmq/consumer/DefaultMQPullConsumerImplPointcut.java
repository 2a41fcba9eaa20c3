/*
 * Selects the methods the pull-consumer enhancer wraps. It matches only the exact RocketMQ
 * implementation class by name and only its methods named pullSyncImpl or pullAsyncImpl.
 */
package com.alibaba.csp.sentinel.adapter.rocketmq.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ManyNameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;
import java.util.HashSet;

public class DefaultMQPullConsumerImplPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("org.apache.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl");

    /**
     * Matching is by method name alone, so every overload with these names is wrapped.
     */
    private final MethodMatcher methodMatcher = new ManyNameMethodMatcher(new HashSet<String>(
            Arrays.asList("pullSyncImpl", "pullAsyncImpl")));

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Subclasses of the named class are not matched.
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
