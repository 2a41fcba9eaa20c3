/*
 * Selects methods named getConnection on HikariDataSource and its subclasses, applying no
 * parameter check, and leaves bootstrap classes out. Unlike the other pointcuts in this package,
 * it builds new matcher objects on every getter call instead of holding them in fields.
 */
package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

public class HikariDataSourcePointcut implements Pointcut {

    @Override
    public ClassMatcher getClassMatcher() {
        return new NameClassMatcher("com.zaxxer.hikari.HikariDataSource");
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return new NameMethodMatcher("getConnection");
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
