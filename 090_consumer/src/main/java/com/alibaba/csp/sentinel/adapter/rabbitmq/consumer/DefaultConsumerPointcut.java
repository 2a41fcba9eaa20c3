/*
 * Points the consumer advice at handleDelivery on com.rabbitmq.client.DefaultConsumer, reaching
 * subclasses too but not classes loaded by the bootstrap loader.
 */
package com.alibaba.csp.sentinel.adapter.rabbitmq.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class DefaultConsumerPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("com.rabbitmq.client.DefaultConsumer");

    private final MethodMatcher methodMatcher = new  NameMethodMatcher("handleDelivery");

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Lets handleDelivery overrides in subclasses of DefaultConsumer be matched as well.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    /**
     * Classes from the bootstrap loader are left out of matching.
     */
    @Override
    public boolean isIncludeBootstrap() {
        return false ;
    }
}
