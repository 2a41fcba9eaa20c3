/*
 * Selects the methods the Kafka listener tracing plugin intercepts. These are onMessage methods
 * with a ConsumerRecord or List parameter on spring-kafka listener interfaces, their adapters and
 * the replying templates. Both matchers are built once and returned unchanged on every call.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.kafka.v10x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.AndClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.WitnessClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

public class MessageListenerPointcut implements Pointcut {

    /**
     * A class must both be one of the named types and pass the witness check on the Kafka
     * ApiVersions class. The names cover record and batch, acknowledging and consumer-aware
     * variants. The two requestreply templates are listed so that replies they receive through
     * onMessage are traced too.
     */
    private final ClassMatcher classMatcher = new AndClassMatcher().
            // 匹配server端
            and(new NameClassMatcher(Arrays.asList(
                            "org.springframework.kafka.listener.MessageListener",
                            "org.springframework.kafka.listener.BatchMessageListener",
                            "org.springframework.kafka.listener.AcknowledgingMessageListener",
                            "org.springframework.kafka.listener.adapter.BatchMessagingMessageListenerAdapter",
                            "org.springframework.kafka.listener.GenericMessageListener",
                            "org.springframework.kafka.listener.AcknowledgingConsumerAwareMessageListener",
                            "org.springframework.kafka.listener.BatchAcknowledgingConsumerAwareMessageListener",
                            "org.springframework.kafka.listener.BatchAcknowledgingMessageListener",
                            "org.springframework.kafka.listener.BatchConsumerAwareMessageListener",
                            "org.springframework.kafka.listener.ConsumerAwareMessageListener",
                            "org.springframework.kafka.listener.adapter.FilteringAcknowledgingMessageListenerAdapter",
                            "org.springframework.kafka.listener.adapter.FilteringBatchAcknowledgingMessageListenerAdapter",
                            "org.springframework.kafka.listener.adapter.FilteringBatchMessageListenerAdapter",
                            "org.springframework.kafka.listener.adapter.FilteringMessageListenerAdapter",
                            "org.springframework.kafka.listener.adapter.RecordMessagingMessageListenerAdapter",
                            "org.springframework.kafka.listener.adapter.RetryingAcknowledgingMessageListenerAdapter",
                            "org.springframework.kafka.listener.adapter.RetryingMessageListenerAdapter",
                            // 匹配同步消息
                            "org.springframework.kafka.requestreply.AggregatingReplyingKafkaTemplate",
                            "org.springframework.kafka.requestreply.ReplyingKafkaTemplate"
                    )
            ))
            .and(new WitnessClassMatcher("org.apache.kafka.clients.ApiVersions", 1));

    /**
     * Both branches need the name onMessage. The parameter matchers then separate single-record
     * methods taking a ConsumerRecord from batch methods taking a java.util.List, the same split
     * the enhancer makes on the first argument at run time.
     */
    private final MethodMatcher methodMatcher = new OrMethodMatcher().
            // 单条消息
            or(new AndMethodMatcher().
                    and(new NameMethodMatcher("onMessage")).
                    and(new ParameterMethodMatcher(new String[] { "org.apache.kafka.clients.consumer.ConsumerRecord" }, 2))
            ).
            // 批量消息
            or(new AndMethodMatcher().
                    and(new NameMethodMatcher("onMessage")).
                    and(new ParameterMethodMatcher(new String[] { "java.util.List" }, 2))
            );

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Returning true extends matching to subclasses of the named types, so application classes
     * implementing these listener interfaces become candidates too.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    /**
     * Classes loaded by the bootstrap loader are left out of matching.
     */
    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
