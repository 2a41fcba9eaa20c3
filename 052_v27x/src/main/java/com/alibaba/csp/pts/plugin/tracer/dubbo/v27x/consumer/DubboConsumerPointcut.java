/*
 * Aims consumer tracing at invoke on Dubbo's AbstractInvoker and AbstractClusterInvoker, including
 * subclasses but not bootstrap-loaded classes.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v27x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

/**
 * org.apache.dubbo.rpc.protocol.AbstractInvoker.invoke
 * org.apache.dubbo.rpc.cluster.support.AbstractClusterInvoker.invoke
 **/
public class DubboConsumerPointcut implements Pointcut {

    /**
     * Both the cluster-level and protocol-level invokers are matched, so a single remote call can
     * reach the consumer handler at both levels; the handler's barrier deals with that.
     */
    private final ClassMatcher classMatcher = new NameClassMatcher(Arrays.asList("org.apache.dubbo.rpc.protocol.AbstractInvoker",
        "org.apache.dubbo.rpc.cluster.support.AbstractClusterInvoker"));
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
        // Both matched classes are abstract, so only subclass matching reaches the concrete
        // invokers that actually run.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
