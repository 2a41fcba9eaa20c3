/*
 * Matches the consumeMessage method of RocketMQ's MessageListenerOrderly and
 * MessageListenerConcurrently listener interfaces by name. Subclasses are included, so the
 * application's own listener implementations are woven as well, while bootstrap classes are left
 * out.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class MessageListenerPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher(Arrays.asList(
            "org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly",
            "org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently"));

    private final MethodMatcher methodMatcher = new NameMethodMatcher("consumeMessage");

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
        // The matched names are interfaces, so the application's implementing listener classes are
        // the ones that carry the method bodies.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
