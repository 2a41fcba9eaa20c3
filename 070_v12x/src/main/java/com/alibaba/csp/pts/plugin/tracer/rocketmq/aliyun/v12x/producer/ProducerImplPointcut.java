/*
 * Chooses which producer methods are traced on ProducerImpl and OrderProducerImpl, including their
 * subclasses. Four method shapes are matched: send(Message), sendOneway(Message),
 * sendAsync(Message, SendCallback) and send(Message, String). Each OR branch pairs a method name
 * with its full parameter list, so overloads with other parameters are not intercepted. Every
 * branch has Message first, which the handler casts from argument 0. Only the sendAsync branch has
 * the SendCallback second argument that the handler swaps out.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.producer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.OrClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class ProducerImplPointcut implements Pointcut {

    /**
     * A class matches if its name equals either of the two producer implementations.
     */
    private final ClassMatcher classMatcher = new OrClassMatcher()
            .or(new NameClassMatcher("com.aliyun.openservices.ons.api.impl.rocketmq.ProducerImpl"))
            .or(new NameClassMatcher("com.aliyun.openservices.ons.api.impl.rocketmq.OrderProducerImpl"));

    private final MethodMatcher methodMatcher = new OrMethodMatcher()
            .or(new AndMethodMatcher()
                    .and(new NameMethodMatcher("send"))
                    .and(new ParameterMethodMatcher(new String[] {"com.aliyun.openservices.ons.api.Message"}, 0))
            ).or(new AndMethodMatcher()
                    .and(new NameMethodMatcher("sendOneway"))
                    .and(new ParameterMethodMatcher(new String[] {"com.aliyun.openservices.ons.api.Message"}, 0)))

            .or(new AndMethodMatcher()
                    .and(new NameMethodMatcher("sendAsync"))
                    .and(new ParameterMethodMatcher(new String[] {"com.aliyun.openservices.ons.api.Message",
                            "com.aliyun.openservices.ons.api.SendCallback"}, 0))
            ).or(new AndMethodMatcher()
                    .and(new NameMethodMatcher("send"))
                    .and(new ParameterMethodMatcher(new String[] {"com.aliyun.openservices.ons.api.Message", "java.lang.String"}
                            , 0)));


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
