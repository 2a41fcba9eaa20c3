/*
 * Tells the bridge where the enhancer runs: constructors of the MyBatis interceptor chain class,
 * matched by exact name. The after-advice therefore fires each time a chain is built.
 */
package com.alibaba.csp.sentinel.adapter.mybatis;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class MyBatisRegistryPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("org.apache.ibatis.plugin.InterceptorChain");

    /**
     * "<init>" is the JVM name for constructors, so every constructor of the chain matches.
     */
    private final MethodMatcher methodMatcher = new NameMethodMatcher("<init>");


    @Override
    public ClassMatcher getClassMatcher() {
        return this.classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return this.methodMatcher;
    }

    @Override
    public boolean isIncludeSubClasses() {
        // Only the exact named class matches, so a subclass of the chain is not advised.
        return false;   
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
