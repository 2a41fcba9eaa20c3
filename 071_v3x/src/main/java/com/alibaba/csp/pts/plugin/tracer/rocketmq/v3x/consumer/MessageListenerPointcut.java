/*
 * Selects the calls to trace: methods named consumeMessage on the concurrent and orderly RocketMQ
 * listener interfaces, together with their subclasses, but not classes loaded by the bootstrap
 * loader.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v3x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class MessageListenerPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher(Arrays.asList(
        "com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently",
        "com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly"));

    private final MethodMatcher methodMatcher = new NameMethodMatcher("consumeMessage");

    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * True so the classes implementing the two named listener interfaces are matched, not only the
     * interfaces themselves.
     */
    public boolean isIncludeSubClasses() {
        return true;
    }

    /**
     * False, so classes loaded by the bootstrap class loader are never matched.
     */
    public boolean isIncludeBootstrap() {
        return false;
    }

}
