/*
 * Selects where the consumer tracing handler is woven in: handleDelivery on
 * com.rabbitmq.client.impl.ConsumerDispatcher and its subclasses, restricted to the five-parameter
 * form listed. The matchers are built once, and each call returns the same instances.
 */
package com.alibaba.csp.pts.plugin.tracer.rabbit.amqp.v4x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class ConsumerDispatcherPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("com.rabbitmq.client.impl.ConsumerDispatcher");

    /**
     * A method must match both the name and the parameter list. The order of the list fixes the
     * argument indexes the tracing handler reads, with the Consumer at 0, the Envelope at 2 and
     * the properties at 3. Nested classes are written with $ as in binary names, and the byte
     * array uses its canonical name byte[].
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher("handleDelivery"))
            .and(new ParameterMethodMatcher(new String[]{
                    "com.rabbitmq.client.Consumer",
                    "java.lang.String",
                    "com.rabbitmq.client.Envelope",
                    "com.rabbitmq.client.AMQP$BasicProperties",
                    byte[].class.getCanonicalName()
            }, 0));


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

    /**
     * Returning false keeps classes from the bootstrap loader out of matching.
     */
    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
