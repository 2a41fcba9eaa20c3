/*
 * Tells the client plugin where to hook in: the method named build on the class named
 * io.grpc.internal.AbstractManagedChannelImplBuilder.
 */
package com.alibaba.csp.sentinel.adapter.grpc.client;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class AbstractManagedChannelImplBuilderPointcut implements Pointcut {

    /**
     * The enhancer reads a list field named interceptors from the target by reflection, so the
     * class matched here must carry that field or the advice fails.
     */
    private final ClassMatcher classMatcher = new NameClassMatcher("io.grpc.internal.AbstractManagedChannelImplBuilder");
    private final MethodMatcher methodMatcher = new NameMethodMatcher("build");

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
        // Both inclusion flags answer false on every call.
        return false;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
