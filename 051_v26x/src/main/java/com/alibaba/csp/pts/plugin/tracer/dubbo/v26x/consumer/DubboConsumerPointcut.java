/*
 * Chooses the methods the consumer tracer wraps: any method named invoke on Dubbo's protocol
 * invoker base class or cluster invoker base class, including subclasses, but not bootstrap-loaded
 * classes. A cluster invoker's invoke leads into a protocol invoker's invoke, so one call can
 * match at both levels. This is why the consumer handler uses a barrier.
 */
package com.alibaba.csp.pts.plugin.tracer.dubbo.v26x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.ArrayList;
import java.util.List;

public class DubboConsumerPointcut implements Pointcut {
    private final ClassMatcher classMatcher;
    private final MethodMatcher methodMatcher;

    public DubboConsumerPointcut() {
        List<String> classNames = new ArrayList<String>();
        classNames.add("com.alibaba.dubbo.rpc.protocol.AbstractInvoker");
        classNames.add("com.alibaba.dubbo.rpc.cluster.support.AbstractClusterInvoker");
        this.classMatcher = new NameClassMatcher(classNames);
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
        // Subclasses must be included, because both named classes are abstract and the concrete
        // invokers are subclasses of them.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
