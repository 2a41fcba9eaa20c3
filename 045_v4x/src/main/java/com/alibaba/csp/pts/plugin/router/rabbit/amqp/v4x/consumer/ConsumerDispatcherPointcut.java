/*
 * Selects the RabbitMQ client method that the consumer plugin intercepts, which is handleDelivery
 * on com.rabbitmq.client.impl.ConsumerDispatcher and its subclasses. That method takes a Consumer,
 * a String, an Envelope, an AMQP$BasicProperties and a byte[], in that order. The AND matcher
 * requires both the name and the full parameter list to match, so a handleDelivery with another
 * signature is not woven. ConsumerDispatcherEnhancerMockHandler reads arguments by position, so it
 * depends on this order.
 */
package com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * {@link com.rabbitmq.client.impl.ConsumerDispatcher}
 */
public class ConsumerDispatcherPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public ConsumerDispatcherPointcut() {
        // The nested properties type is written in binary form with a dollar sign, and
        // byte[].class.getCanonicalName() yields the text byte[].
        this.classMatcher = new NameClassMatcher("com.rabbitmq.client.impl.ConsumerDispatcher");
        //@formatter:off
        this.methodMatcher = new AndMethodMatcher()
                .and(new NameMethodMatcher("handleDelivery"))
                .and(new ParameterMethodMatcher(
                        new String[]{
                                "com.rabbitmq.client.Consumer",
                                "java.lang.String",
                                "com.rabbitmq.client.Envelope",
                                "com.rabbitmq.client.AMQP$BasicProperties",
                                byte[].class.getCanonicalName()
                        },
                        0));
        //@formatter:on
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
     * Returning true extends the match to subclasses of ConsumerDispatcher.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    /**
     * Returning false keeps bootstrap-loaded classes out of matching.
     */
    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
