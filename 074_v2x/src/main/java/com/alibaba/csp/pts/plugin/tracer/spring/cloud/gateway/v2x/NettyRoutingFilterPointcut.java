/*
 * Targets the getHeadersFilters method, matched by name, on NettyRoutingFilter. Because subclasses
 * are included, a gateway subclass of that filter is hooked as well. Classes loaded by the
 * bootstrap loader are excluded from matching.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.cloud.gateway.v2x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class NettyRoutingFilterPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("org.springframework.cloud.gateway.filter.NettyRoutingFilter");

    private final MethodMatcher methodMatcher = new NameMethodMatcher("getHeadersFilters");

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
