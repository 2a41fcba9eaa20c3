/*
 * Selects where the producer mock handler is woven in: methods on the Kafka Producer type named
 * send that also pass a ProducerRecord parameter check. Both checks must match, since they are
 * combined with an and-matcher. isIncludeSubClasses returns true and isIncludeBootstrap false.
 * Both matchers are built once and returned as the same instances on every call.
 */
package com.alibaba.csp.pts.plugin.router.kafka.clients.v011x.producer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class KafkaProducerPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("org.apache.kafka.clients.producer.Producer");

    /**
     * ^org.apache.kafka.clients.producer.Producer
     * ;+send              (Lorg/apache/kafka/clients/producer/ProducerRecord;)Ljava/util/concurrent/Future;
     * ;+send              (Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher("send"))
            .and(new ParameterMethodMatcher(new String[]{"org.apache.kafka.clients.producer.ProducerRecord"}, 2));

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
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
