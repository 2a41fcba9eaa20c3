/*
 * Selects the constructors of org.redisson.connection.MasterSlaveConnectionManager, and of its
 * subclasses because isIncludeSubClasses returns true, that also pass the Config parameter check.
 * Classes from the bootstrap loader are excluded. These constructor calls are where the endpoint
 * handler runs.
 */
package com.alibaba.csp.pts.plugin.initializer.redisson.v2x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class ConnectionManagerPointcut implements Pointcut {

    /**
     * The class is matched by its name as a string, so the pointcut matches nothing if no loaded
     * class has this exact name.
     */
    private final ClassMatcher classMatcher = new NameClassMatcher("org.redisson.connection.MasterSlaveConnectionManager");

    /**
     * Both conditions must hold: the method is a constructor (<init>), and ParameterMethodMatcher
     * accepts it for the Config type with the argument 2.
     */
    private final MethodMatcher methodMatcher = new AndMethodMatcher()
        .and(new NameMethodMatcher("<init>"))
        .and(new ParameterMethodMatcher(new String[]{"org.redisson.config.Config"}, 2));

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
