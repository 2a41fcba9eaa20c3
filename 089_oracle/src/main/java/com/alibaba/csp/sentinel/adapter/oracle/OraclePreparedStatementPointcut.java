/*
 * Selects the join points for the Oracle enhancer: the executeInternal method of
 * oracle.jdbc.driver.T4CPreparedStatement, with both the class and the method matched by name.
 */
package com.alibaba.csp.sentinel.adapter.oracle;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

/**
 * 拦截规则
 *
 */
public class OraclePreparedStatementPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("oracle.jdbc.driver.T4CPreparedStatement");
    private final MethodMatcher methodMatcher = new NameMethodMatcher("executeInternal");

    @Override
    public ClassMatcher getClassMatcher() {
        return classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return methodMatcher;
    }

    /**
     * Subclasses of the driver statement are not matched, so only that exact class is wrapped.
     * Bootstrap-loaded classes are excluded as well.
     */
    @Override
    public boolean isIncludeSubClasses() {
        return false;
    }

    public boolean isIncludeBootstrap() {
        return false;
    }

}
