/*
 * Selects the getConnection method of the Druid pool class, with parameter constraints, as the
 * call where the route handler runs. Subclasses of that class are included and bootstrap-loaded
 * classes are not.
 */
package com.alibaba.csp.pts.plugin.router.druid.v1x;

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
     * AndMethodMatcher requires every added matcher to accept. Besides the name getConnection, the
     * ParameterMethodMatcher built with null and 0 must also accept the method.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
            .and(new NameMethodMatcher("getConnection"))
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
        // Application classes that extend DruidDataSource are matched as well, so their
        // connections are rerouted too.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
