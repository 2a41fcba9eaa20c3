/*
 * Selects Producer send methods for tracing: classes named
 * org.apache.kafka.clients.producer.Producer and their subclasses, gated on the witness class
 * org.apache.kafka.clients.ApiVersions. Only methods named send whose parameter check against
 * ProducerRecord passes are matched. Bootstrap classes are excluded.
 */
package com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x.producer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.AndClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.WitnessClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class KafkaProducerPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new AndClassMatcher()
            .and(new NameClassMatcher("org.apache.kafka.clients.producer.Producer"))
            .and(new WitnessClassMatcher("org.apache.kafka.clients.ApiVersions", 1));
    /**
     * Only one send pattern is listed, unlike the two poll overloads on the consumer side; the
     * handler reads argument 0 as the ProducerRecord, so any matched method must take the record
     * first.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher().and(new NameMethodMatcher("send"))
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
