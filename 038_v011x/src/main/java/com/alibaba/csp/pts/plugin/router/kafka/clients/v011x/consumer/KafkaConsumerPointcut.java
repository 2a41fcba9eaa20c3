/*
 * Selects where the consumer mock handler is woven in: poll methods on classes named Consumer or
 * KafkaConsumer, with isIncludeSubClasses true and isIncludeBootstrap false. Both matchers are
 * built once and returned as the same instances on every call.
 */
package com.alibaba.csp.pts.plugin.router.kafka.clients.v011x.consumer;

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
     * A class must match one of the two names and also pass the witness check on
     * org.apache.kafka.clients.ApiVersions; both conditions are required.
     */
    private final ClassMatcher classMatcher = new AndClassMatcher()
            .and(new NameClassMatcher(Arrays.asList("org.apache.kafka.clients.consumer.Consumer", "org.apache.kafka.clients.consumer.KafkaConsumer")))
            .and(new WitnessClassMatcher("org.apache.kafka.clients.ApiVersions", 1));

    /**
     * Either poll overload qualifies, one taking a long and one taking a java.time.Duration; each
     * parameter check is combined with the name check.
     */
    private final MethodMatcher methodMatcher = new OrMethodMatcher()
            .or(new AndMethodMatcher()
                    .and(new NameMethodMatcher("poll"))
                    .and(new ParameterMethodMatcher(new String[]{"long"}, 0))
            )
            .or(new AndMethodMatcher()
                    .and(new NameMethodMatcher("poll"))
                    .and(new ParameterMethodMatcher(new String[]{"java.time.Duration"}, 0))
            );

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
