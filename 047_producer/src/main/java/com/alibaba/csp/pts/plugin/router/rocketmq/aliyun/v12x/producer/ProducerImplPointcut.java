/*
 * Selects which producer calls are intercepted: send, sendOneway and sendAsync on the two ONS
 * producer implementation classes, each constrained by a parameter type list. Subclasses of those
 * classes are matched too, and bootstrap classes are not included.
 */
package com.alibaba.csp.pts.plugin.router.rocketmq.aliyun.v12x.producer;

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
     * A class matches when its name equals either ProducerImpl or OrderProducerImpl.
     */
    private final ClassMatcher classMatcher =
            new OrClassMatcher()
                    .or(new NameClassMatcher("com.aliyun.openservices.ons.api.impl.rocketmq.ProducerImpl"))
                    .or(new NameClassMatcher("com.aliyun.openservices.ons.api.impl.rocketmq.OrderProducerImpl"));

    /**
     * Four alternatives, each requiring both a method name and a parameter type list. send appears
     * twice: once with (Message) and once with (Message, String). sendAsync lists (Message,
     * SendCallback), which is what lets the response handler read argument 1 as the callback.
     * Every list starts with Message, which the mock handler relies on when it reads argument 0.
     */
    private final MethodMatcher methodMatcher =
            new OrMethodMatcher()
                    .or(new AndMethodMatcher().and(new NameMethodMatcher("send")).and(new ParameterMethodMatcher(new String[]{"com.aliyun.openservices.ons.api.Message"}, 0)))
                    .or(new AndMethodMatcher().and(new NameMethodMatcher("sendOneway")).and(new ParameterMethodMatcher(new String[]{"com.aliyun.openservices.ons.api.Message"}, 0)))
                    .or(new AndMethodMatcher().and(new NameMethodMatcher("sendAsync")).and(new ParameterMethodMatcher(new String[]{"com.aliyun.openservices.ons.api.Message", "com.aliyun.openservices.ons.api.SendCallback"}, 0)))
                    .or(new AndMethodMatcher().and(new NameMethodMatcher("send")).and(new ParameterMethodMatcher(new String[]{"com.aliyun.openservices.ons.api.Message", "java.lang.String"}, 0)))
            ;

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
        // Returning true extends the class match to subclasses of the two named implementations.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }

}
