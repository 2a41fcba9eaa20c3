/*
 * Selects the calls to intercept: methods named send on BatchingRabbitTemplate, including its
 * subclasses, whose parameters are (String, String, Message, CorrelationData). Bootstrap classes
 * are excluded. The tracing handler reads the arguments by position, so changing this parameter
 * list would break its casts.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.rabbit.v15x.spring.producer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class BatchingRabbitTemplatePointcut implements Pointcut {

    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public BatchingRabbitTemplatePointcut() {
        this.classMatcher = new NameClassMatcher("org.springframework.amqp.rabbit.core.BatchingRabbitTemplate");
        // The method must match both the name and the exact parameter type list.
        this.methodMatcher = new AndMethodMatcher()
                .and(new NameMethodMatcher("send"))
                .and(new ParameterMethodMatcher(new String[]{
                        "java.lang.String", "java.lang.String", "org.springframework.amqp.core.Message",
                        "org.springframework.amqp.rabbit.connection.CorrelationData"
                }, 0));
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
        // Subclasses that inherit or override send are intercepted as well.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
