/*
 * Aims provider tracing at invoke on Dubbo's AbstractProxyInvoker, the step that hands a request
 * to the service implementation, excluding bootstrap-loaded classes.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v27x.provider;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * org.apache.dubbo.rpc.proxy.AbstractProxyInvoker.invoke
 **/
public class DubboProviderPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("org.apache.dubbo.rpc.proxy.AbstractProxyInvoker");
    private final MethodMatcher methodMatcher = new NameMethodMatcher("invoke");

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
        // The concrete proxy invokers extend the abstract class, so without subclass matching this
        // pointcut would not reach the code that actually runs.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
