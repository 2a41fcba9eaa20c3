/*
 * Selects the point in the 4.x RocketMQ client where a producer sends a message. It matches the
 * sendMessage method with seven listed parameter types on MQClientAPIImpl and any of its
 * subclasses, and the agent's AOP bridge reads these matchers through the Pointcut getters.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.v4x.producer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class MQClientAPIImplPointcut implements Pointcut {

    /**
     * The class is matched by its fully qualified name, so the agent never has to load the
     * RocketMQ class itself to decide a match.
     */
    private final ClassMatcher classMatcher = new NameClassMatcher("org.apache.rocketmq.client.impl.MQClientAPIImpl");
    /**
     * Matches sendMessage by name and by the listed parameter types; subclasses of MQClientAPIImpl
     * are included, bootstrap classes are not.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
        .and(new NameMethodMatcher("sendMessage"))
        .and(new ParameterMethodMatcher(new String[]{"java.lang.String", "java.lang.String", "org.apache.rocketmq.common.message.Message", "org.apache.rocketmq.common.protocol.header.SendMessageRequestHeader", "long", "org.apache.rocketmq.client.impl.CommunicationMode", "org.apache.rocketmq.client.producer.SendCallback"}, 2));

    /**
     * The same matcher instance is returned on every call.
     */
    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Returning true also matches subclasses of MQClientAPIImpl that override sendMessage.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    /**
     * Returning false keeps classes loaded by the bootstrap loader out of the match.
     */
    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
