/*
 * Selects where the producer tracing handler is woven in: basicPublish on
 * com.rabbitmq.client.impl.ChannelN and its subclasses, limited to the six-parameter form listed,
 * with bootstrap-loaded classes excluded.
 */
package com.alibaba.csp.pts.plugin.tracer.rabbit.amqp.v4x.producer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class ChannelNPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("com.rabbitmq.client.impl.ChannelN");

    /**
     * The primitive flags are named through boolean.class.getName(), which yields "boolean". The
     * order of the list fixes the argument indexes the handler reads, with the properties at 4. A
     * basicPublish with any other parameter list is not matched.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher("basicPublish"))
            .and(new ParameterMethodMatcher(new String[]{
                    "java.lang.String",
                    "java.lang.String",
                    boolean.class.getName(),
                    boolean.class.getName(),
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

    /**
     * Returning true extends matching to classes derived from ChannelN.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
