/*
 * Selects the consumer methods wrapped for tracing: consume methods on MessageOrderListener whose
 * parameters are a Message followed by a ConsumeOrderContext. Subclasses of the named type are
 * included and bootstrap classes are excluded.
 */
package com.alibaba.csp.pts.plugin.tracer.rocketmq.aliyun.v12x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class MessageOrderListenerPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher(
            "com.aliyun.openservices.ons.api.order.MessageOrderListener");

    /**
     * Both the name and the parameter list must match, so a consume overload with any other
     * parameters is not intercepted.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher("consume"))
            .and(new ParameterMethodMatcher(new String[] {"com.aliyun.openservices.ons.api.Message", "com.aliyun.openservices.ons.api.order.ConsumeOrderContext"}, 0)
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
        // With true, application listener classes that extend or implement the named type are
        // woven too; with false only the named class itself would match.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
