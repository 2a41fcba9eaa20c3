/*
 * Tells the aspect bridge where the Druid initializer applies. The class matcher requires the
 * exact name com.alibaba.druid.pool.DruidDataSource, and the method matcher combines a match on
 * the name init with a parameter matcher.
 */
package com.alibaba.csp.pts.plugin.initializer.druid.v1x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class DruidDataSourcePointcut implements Pointcut {
    private final ClassMatcher classMatcher = new NameClassMatcher("com.alibaba.druid.pool.DruidDataSource");
    /**
     * The name matcher and the parameter matcher are chained onto one AndMethodMatcher, so a
     * method has to satisfy both of them.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
        .and(new NameMethodMatcher("init"))
        .and(new ParameterMethodMatcher(null, 0));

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
        // Both inclusion flags return false, so only the exactly named class is targeted.
        return false;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
