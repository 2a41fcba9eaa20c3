/*
 * Chooses which Spring AMQP and Spring Integration listener code gets intercepted. Classes are
 * matched by name from a fixed list, including their subclasses and implementations but not
 * bootstrap classes. Methods must be either onMessage with a Message parameter or onMessageBatch
 * with a List parameter. The two method patterns are ORed, so one pointcut covers both single and
 * batch listeners, and MessageListenerEnhancer then routes each to its handler by method name.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class MessageListenerPointcut implements Pointcut {

    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public MessageListenerPointcut() {
        // Names are binary class names, so the Spring Integration inner Listener classes are
        // written with "$". ChannelAwareMessageListener appears under both the core and the
        // listener.api packages.
        this.classMatcher = new NameClassMatcher(Arrays.asList(
                "org.springframework.amqp.rabbit.core.ChannelAwareMessageListener",
                "org.springframework.amqp.rabbit.listener.adapter.AbstractAdaptableMessageListener",
                "org.springframework.amqp.rabbit.listener.adapter.MessageListenerAdapter",
                "org.springframework.amqp.rabbit.listener.adapter.MessagingMessageListenerAdapter",
                "org.springframework.amqp.rabbit.listener.adapter.BatchMessagingMessageListenerAdapter",
                "org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener",
                "org.springframework.amqp.rabbit.listener.api.ChannelAwareBatchMessageListener",
                "org.springframework.amqp.rabbit.AsyncRabbitTemplate",
                "org.springframework.integration.amqp.inbound.AmqpInboundChannelAdapter$Listener",
                "org.springframework.integration.amqp.inbound.AmqpInboundGateway$Listener"));
        this.methodMatcher = new OrMethodMatcher()
                .or(singleMessageMethodMatcher())
                .or(batchMessageMethodMatcher());
    }

    /**
     * onMessage(Message message, ...)
     */
    private static MethodMatcher singleMessageMethodMatcher() {
        // Both conditions must hold: the name onMessage and the Message type in the parameter
        // check. The single handler relies on this when it casts argument 0 to Message.
        return new AndMethodMatcher()
                .and(new NameMethodMatcher("onMessage"))
                .and(new ParameterMethodMatcher(new String[]{
                        "org.springframework.amqp.core.Message"
                }, 2));
    }

    /**
     * onMessageBatch(List<Message> messages, ...)
     */
    private static MethodMatcher batchMessageMethodMatcher() {
        // The batch handler relies on this match when it casts argument 0 to List<Message>.
        return new AndMethodMatcher()
                .and(new NameMethodMatcher("onMessageBatch"))
                .and(new ParameterMethodMatcher(new String[]{
                        "java.util.List"
                }, 2));
    }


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
        // Including subclasses lets user listeners that extend or implement the listed types
        // match, not only the listed classes themselves.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
