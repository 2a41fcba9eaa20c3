/*
 * Chooses the provider-side methods to trace: invoke on Dubbo's proxy invoker base class and its
 * subclasses, excluding bootstrap-loaded classes. The proxy invoker is where Dubbo passes a
 * received invocation to the service implementation.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v26x.provider;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class DubboProviderPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public DubboProviderPointcut() {
        this.classMatcher = new NameClassMatcher("com.alibaba.dubbo.rpc.proxy.AbstractProxyInvoker");
        this.methodMatcher = new NameMethodMatcher("invoke");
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
        // Subclasses must be included, because the concrete proxy invokers extend the named
        // abstract class.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
