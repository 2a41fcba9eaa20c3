/*
 * Selects the RabbitMQ client method that the producer plugin intercepts, which is basicPublish on
 * com.rabbitmq.client.impl.ChannelN and its subclasses. Its parameters are String, String,
 * boolean, boolean, AMQP$BasicProperties and byte[]. Both the name and the full parameter list
 * must match, so other basicPublish overloads are not woven themselves.
 */
package com.alibaba.csp.pts.plugin.router.rabbit.amqp.v4x.producer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * {@link com.rabbitmq.client.impl.ChannelN}
 */
public class ChannelNPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public ChannelNPointcut() {
        // boolean.class.getName() gives the primitive name boolean and
        // byte[].class.getCanonicalName() gives byte[]. The first two String slots are what
        // ChannelNEnhancerMockHandler reads as exchange and routing key.
        this.classMatcher = new NameClassMatcher("com.rabbitmq.client.impl.ChannelN");
        //@formatter:off
        this.methodMatcher = new AndMethodMatcher()
                .and(new NameMethodMatcher("basicPublish"))
                .and(new ParameterMethodMatcher(
                        new String[]{
                                "java.lang.String",
                                "java.lang.String",
                                boolean.class.getName(),
                                boolean.class.getName(),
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
     * Returning true lets subclasses of ChannelN match as well.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    /**
     * Returning false leaves bootstrap-loaded classes unmatched.
     */
    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
