/*
 * Selects methods named getConnection on HikariDataSource and on its subclasses, and leaves
 * bootstrap-loaded classes out.
 */
package com.alibaba.csp.pts.plugin.router.hikaricp.v2x;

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
        // Matches by name only, so every getConnection overload is intercepted.
        return new NameMethodMatcher("getConnection");

    }

    @Override
    public boolean isIncludeSubClasses() {
        // Subclasses of HikariDataSource are matched as well, so extended pools are intercepted
        // too.
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
