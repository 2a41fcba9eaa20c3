/*
 * Selects the consumer methods that get tracing: poll methods whose parameters match long or
 * java.time.Duration. They must be on classes named Consumer or KafkaConsumer, or their
 * subclasses, and the witness class org.apache.kafka.clients.ApiVersions must be found. Bootstrap
 * classes are left out.
 */
package com.alibaba.csp.pts.plugin.tracer.kafka.clients.v011x.consumer;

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

public class KafkaConsumerPointcut implements Pointcut {

    /**
     * Both conditions must hold: the name matches one of the two listed types and the witness
     * check on ApiVersions passes.
     */
    private final ClassMatcher classMatcher = new AndClassMatcher()
            .and(new NameClassMatcher(Arrays.asList(
                    "org.apache.kafka.clients.consumer.Consumer",
                    "org.apache.kafka.clients.consumer.KafkaConsumer")))
            .and(new WitnessClassMatcher("org.apache.kafka.clients.ApiVersions", 1));

    /**
     * Either poll overload matches, so code using the long timeout and code using the Duration
     * timeout are both traced.
     */
    private final MethodMatcher methodMatcher = new OrMethodMatcher()
            .or(new AndMethodMatcher().and(new NameMethodMatcher("poll"))
                    .and(new ParameterMethodMatcher(new String[]{"long"}, 0)))
            .or(new AndMethodMatcher().and(new NameMethodMatcher("poll"))
                    .and(new ParameterMethodMatcher(new String[]{"java.time.Duration"}, 0)));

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
