/*
 * Selects invoke(Object, Method, Object[]) on Dubbo's InvokerInvocationHandler, the handler that
 * consumer proxy method calls pass through. Subclasses are included and bootstrap-loaded classes
 * are excluded. The mock handler relies on this exact parameter order when it reads arguments 0, 1
 * and 2.
 */
package com.alibaba.csp.pts.plugin.router.dubbo.v26x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class DubboConsumerPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("com.alibaba.dubbo.rpc.proxy.InvokerInvocationHandler");
    /**
     * Both matchers must pass: the name alone would also pick up other invoke overloads.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher("invoke"))
            .and(new ParameterMethodMatcher(new String[]{"java.lang.Object", "java.lang.reflect.Method", "java.lang.Object[]"}, 0));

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
