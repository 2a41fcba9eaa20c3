/*
 * Selects where the routing enhancer applies: methods named performRequest on
 * org.elasticsearch.client.RestHighLevelClient and on any of its subclasses. Classes loaded by the
 * bootstrap loader are skipped.
 */
package com.alibaba.csp.pts.plugin.router.elasticsearch.v6x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * @description 为 org.elasticsearch.client.RestHighLevelClient#performRequest
 * 以及subclasses的方法设置切点
 */
public class RestClientPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("org.elasticsearch.client.RestHighLevelClient");

    private final MethodMatcher methodMatcher = new NameMethodMatcher("performRequest");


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
        // Subclasses are matched too, so client types that extend RestHighLevelClient are
        // intercepted as well.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Classes loaded by the bootstrap loader are excluded from matching.
        return false;
    }
}
