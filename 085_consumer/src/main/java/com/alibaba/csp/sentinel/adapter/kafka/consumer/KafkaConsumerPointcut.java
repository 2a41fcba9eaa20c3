/*
 * Selects where the enhancer runs. It matches only the class
 * org.apache.kafka.clients.consumer.KafkaConsumer itself, not its subclasses or bootstrap-loaded
 * classes. On that class it matches only methods named poll whose parameters match a Kafka Timer
 * and a boolean.
 */
package com.alibaba.csp.sentinel.adapter.kafka.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class KafkaConsumerPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("org.apache.kafka.clients.consumer.KafkaConsumer");
    /**
     * Both the name and the parameter types must match, which leaves out poll overloads that take
     * other arguments.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher("poll"))
            .and(new ParameterMethodMatcher(new String[]{"org.apache.kafka.common.utils.Timer", boolean.class.getName()}, 0));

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
        return false;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
