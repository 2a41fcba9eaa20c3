/*
 * Selects the code to intercept: methods named in SyncClientMethodList on SyncClient and its
 * subclasses, excluding classes loaded by the bootstrap loader.
 */
package com.alibaba.csp.pts.plugin.router.tablestore.v5x;

import com.alibaba.csp.pts.plugin.common.tablestore.SyncClientMethodList;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class SyncClientPointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("com.alicloud.openservices.tablestore.SyncClient");
    /**
     * Both handlers cast the first argument of each matched method to Request, so any name in this
     * list must belong to methods whose first parameter is a Request.
     */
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
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
