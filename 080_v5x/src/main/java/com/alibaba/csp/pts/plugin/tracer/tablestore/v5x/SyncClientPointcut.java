/*
 * Selects what the tracer intercepts by class and method name: the Tablestore SyncClient class and
 * the method names listed in SyncClientMethodList.
 */
package com.alibaba.csp.pts.plugin.tracer.tablestore.v5x;

import com.alibaba.csp.pts.plugin.common.tablestore.SyncClientMethodList;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * Tablestore同步客户端插件切入点（SDK版本：5）
 *
 */
public class SyncClientPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("com.alicloud.openservices.tablestore.SyncClient");
    private final MethodMatcher methodMatcher = new NameMethodMatcher(SyncClientMethodList.getMethods());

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
        // Subclasses of SyncClient are matched too, so types that extend it are traced as well.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        // Classes loaded by the bootstrap loader are left out of matching.
        return false;
    }
}
