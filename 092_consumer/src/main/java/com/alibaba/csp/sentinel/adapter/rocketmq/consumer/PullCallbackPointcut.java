/*
 * Selects onSuccess on RocketMQ's PullCallback type and on every class below it, so that each pull
 * result handed to user code is wrapped by the callback enhancer.
 */
package com.alibaba.csp.sentinel.adapter.rocketmq.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class PullCallbackPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("org.apache.rocketmq.client.consumer.PullCallback");

    /**
     * Only onSuccess is matched; other callback methods run unguarded.
     */
    private final MethodMatcher methodMatcher = new NameMethodMatcher("onSuccess");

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
        // Needed because callbacks are user implementations of the named type, not the type
        // itself.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
